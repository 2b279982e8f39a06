/*
 * Sets the tutorial coach overlay flag to visible.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState

internal suspend fun showTutorialCoachOverlay(
    overlayVisible: MutableState<Boolean>
) {
    overlayVisible.value = true
}
