/*
 * Pairs an opaque and a transparent image URI, recording which one is selected.
 */
package io.sellanor.sellanor

internal data class AvatarTransparencyPair(
    val opaqueUri: String,
    val transparentUri: String,
    val isTransparentSelected: Boolean,
)
