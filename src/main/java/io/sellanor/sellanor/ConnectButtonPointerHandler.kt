/*
 * Builds a pointer handler whose presses go to connectButtonPress, with the disabled and busy
 * flags captured when the handler is created.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

fun connectButtonPointerHandler(
    isDisabled: Boolean,
    isBusy: Boolean,
    onPress: () -> Unit
): PointerInputEventHandler {
    return PointerInputEventHandler {
        detectTapGestures(
            onPress = { offset -> connectButtonPress(isDisabled, isBusy, onPress, offset) }
        )
    }
}
