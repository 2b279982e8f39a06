package io.sellanor.sellanor

import androidx.compose.ui.graphics.Color

/**
 * Holds a label, value and display color.
 */
internal data class StabilityBadge(
    val label: String,
    val value: String,
    val color: Color,
)
