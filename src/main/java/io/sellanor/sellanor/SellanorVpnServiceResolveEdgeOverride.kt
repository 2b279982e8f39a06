/*
 * Waits 2.5 seconds, then, unless the session stopped, is stopping or was replaced, resolves a CDN
 * edge override and discards any thrown error.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.delay

internal suspend fun SellanorVpnService.probeConnectedServer(
    sessionToken: Long,
    connectedServer: Server
) {
    delay(2_500)
    if (!SellanorVpnService._isRunning.value || stopSessionInProgress || !isCoreSessionCurrent(sessionToken)) return
    val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
    runCatching { resolveCdnEdgeOverride(connectedServer, networkType) }
}
