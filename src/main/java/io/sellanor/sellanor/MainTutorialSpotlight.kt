/*
 * Holds a tutorial spotlight's center and size as fractions, plus a corner radius defaulting to
 * 22dp.
 */
package io.sellanor.sellanor

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal data class MainTutorialSpotlight(
    val centerXFraction: Float,
    val centerYFraction: Float,
    val widthFraction: Float,
    val heightFraction: Float,
    val cornerRadius: Dp = 22.dp
)
