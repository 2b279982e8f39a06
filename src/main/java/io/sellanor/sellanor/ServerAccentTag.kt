/*
 * Pairs a Compose border color with a text label as one immutable value.
 */
package io.sellanor.sellanor

import androidx.compose.ui.graphics.Color

internal data class ServerAccentTag(
    val borderColor: Color,
    val label: String,
)
