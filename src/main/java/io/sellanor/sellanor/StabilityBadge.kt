package io.sellanor.sellanor

import androidx.compose.ui.graphics.Color

/**
 * Visible only within this file; holds a label, value and display color.
 */
private data class StabilityBadge(
    val label: String,
    val value: String,
    val color: Color,
)
