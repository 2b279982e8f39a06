package io.sellanor.sellanor

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun checkForcedUpdateGate(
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
