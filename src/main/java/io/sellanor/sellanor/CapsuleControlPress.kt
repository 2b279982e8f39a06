/*
 * Runs the latest press callback the moment a press starts, then suspends until the pointer is
 * released or the gesture is cancelled.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.capsuleControlPress(
    currentOnPress: State<() -> Unit>,
    offset: Offset
) {
    currentOnPress.value()
    tryAwaitRelease()
}
