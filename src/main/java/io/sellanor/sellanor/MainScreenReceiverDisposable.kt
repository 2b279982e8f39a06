/*
 * Unregisters the config receiver when the Compose effect is disposed.
 */
package io.sellanor.sellanor

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class MainScreenReceiverDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val context: Context,
    private val receiver: MainScreenConfigReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs the exception Android throws if the receiver was never registered or
        // is already unregistered.
        disposableEffectScope.runCatching {
            context.unregisterReceiver(receiver)
        }
    }
}
