/*
 * Calls onPress only when the button is neither disabled nor busy, then waits for release either
 * way.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.connectButtonPress(
    isDisabled: Boolean,
    isBusy: Boolean,
    onPress: () -> Unit,
    offset: Offset
) {
    if (!isDisabled && !isBusy) {
        onPress()
    }
    tryAwaitRelease()
}
