/*
 * Carries one banner message and whether it reports an error.
 */
package io.sellanor.sellanor

internal data class AvatarUpdateBannerState(
    val message: String,
    val isError: Boolean,
    val token: Long = System.nanoTime(),
)
