/*
 * Runs ForcedUpdateGate.check and turns its result into a UI state: Required or Optional keep
 * their info, and anything else becomes Ready. Shared MutableState flags block overlapping runs
 * and record that a check has finished. The Checking state is shown only until the first check
 * completes.
 */
package io.sellanor.sellanor

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun checkForcedUpdateGate(
    context: Context,
    forcedUpdateCheckInFlight: MutableState<Boolean>,
    forcedUpdateGateState: MutableState<ForcedUpdateGateUiState>,
    forcedUpdateCheckedOnce: MutableState<Boolean>
) {
    runForcedUpdateGateCheck(
        context = context,
        forcedUpdateCheckInFlight = forcedUpdateCheckInFlight,
        forcedUpdateGateState = forcedUpdateGateState,
        forcedUpdateCheckedOnce = forcedUpdateCheckedOnce,
        showLoadingOverlay = !forcedUpdateCheckedOnce.value
    )
}

private suspend fun runForcedUpdateGateCheck(
    context: Context,
    forcedUpdateCheckInFlight: MutableState<Boolean>,
    forcedUpdateGateState: MutableState<ForcedUpdateGateUiState>,
    forcedUpdateCheckedOnce: MutableState<Boolean>,
    showLoadingOverlay: Boolean
) {
    // If a check is already running, this call returns without touching any state.
    if (forcedUpdateCheckInFlight.value) return
    forcedUpdateCheckInFlight.value = true
    if (showLoadingOverlay) forcedUpdateGateState.value = ForcedUpdateGateUiState.Checking
    try {
        forcedUpdateGateState.value = when (val result = ForcedUpdateGate.check(context)) {
            is ForcedUpdateCheckResult.Required -> ForcedUpdateGateUiState.Required(result.info)
            is ForcedUpdateCheckResult.Optional -> ForcedUpdateGateUiState.Optional(result.info)
            else -> ForcedUpdateGateUiState.Ready
        }
    } finally {
        // These resets sit in finally so they still run if the check throws, which keeps later
        // calls from being blocked.
        forcedUpdateCheckedOnce.value = true
        forcedUpdateCheckInFlight.value = false
    }
}
