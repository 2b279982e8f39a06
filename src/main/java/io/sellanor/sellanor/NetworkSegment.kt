/*
 * Pairs a connection type with the label and icon shown for it.
 */
package io.sellanor.sellanor

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NetworkSegment(
    val type: ConnectionType,
    val label: String,
    val icon: ImageVector
)
