/*
 * Passes the target server to attemptConnection; if it returns false, the pending switch,
 * connection state and start timestamp are reset to null and zero.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

suspend fun onConnectClickAttempt(
    attemptConnection: (Server) -> Boolean,
    targetServer: Server,
    pendingServerSwitchId: MutableState<String?>,
    connectionState: MutableState<Int>,
    connectRequestStartedAt: MutableLongState
) {
    val queued = attemptConnection(targetServer)
    if (!queued) {
        pendingServerSwitchId.value = null
        connectionState.value = 0
        connectRequestStartedAt.longValue = 0L
    }
}
