/*
 * Waits 2.2 s, then re-checks the last chosen or active server while the service runs and no stop
 * is in progress.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.delay

private suspend fun SellanorVpnService.scheduleReconnectAfterDelay() {
    delay(2200L)
    if (SellanorVpnService._isRunning.value && !stopSessionInProgress) {
        val server = lastSelectedServer ?: activeProfile.selectedServer
        if (server != null) {
            val reachable = isServerReachableWithRetry(server, 1, 280L, 1800)
            // A reconnect is scheduled under lockdown, or when the server is both unreachable and
            // marked unavailable.
            if (isLockdown(server) || (!reachable && !server.isAvailable)) {
                scheduleReconnect(
                    true,
                    true,
                    "network-change-post",
                    300L,
                    server.id
                )
            }
        }
    }
}
