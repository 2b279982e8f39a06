/*
 * Resets the reconnect backoff once a session has stayed running and current for fifteen seconds.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.delay

internal suspend fun SellanorVpnService.resetStabilityWindow(sessionToken: Long) {
    delay(15_000)
    if (SellanorVpnService._isRunning.value && isCoreSessionCurrent(sessionToken)) {
        consecutiveFailures = 0
        reconnectDelayMs = 900L
    }
}
