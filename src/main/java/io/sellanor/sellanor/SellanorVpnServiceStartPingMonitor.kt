/*
 * Loops while the service runs, refreshing the connected server's ping and the status notification
 * on each pass. Each pass prefers a fresh proxy probe, then a recent cached proxy latency, then a
 * direct ping, smooths the chosen value against the previous ping, and stores a changed result in
 * lastSelectedServer. The loop ends once a different server is selected.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.delay

internal suspend fun SellanorVpnService.startPingMonitor(
    server: Server,
    host: String,
    port: Int,
    timeout: Int,
    profile: Profile
) {
    var fallbackMisses = 0
    var backgroundCheckCounter = 0
    while (SellanorVpnService._isRunning.value) {
        val currentServer = lastSelectedServer ?: activeProfile.selectedServer
        // Returns once another server is selected, so this loop stops writing pings for the old
        // one.
        if (currentServer?.id != server.id) return

        val now = System.currentTimeMillis()
        val isBackground = isBackgroundThrottled()
        backgroundCheckCounter = if (isBackground) backgroundCheckCounter + 1 else 0
        // In the background only every third pass pings: counter values 1 and 2 skip, and 3
        // measures.
        val shouldMeasurePing = !isBackground || backgroundCheckCounter % 3 == 0

        val raw = if (shouldMeasurePing) {
            measureStablePingOnce(server, host, port, timeout)
        } else {
            null
        }

        val proxyProbeInterval = if (isBackground) 300_000L else 60_000L
        val shouldProbeProxy = !isBackground && !isSingBoxCoreActive() && allowTraffic(2048) && proxyHealthState.shouldProbe(now, proxyProbeInterval)
        val proxyLatency = if (shouldProbeProxy) {
            probeProxyLatency()?.coerceAtMost(2200)
        } else {
            null
        }

        if (shouldProbeProxy) {
            updateProxyAvailability(server, proxyLatency ?: raw)
        }

        val stableProxyLatency = proxyHealthState.fallbackLatency(now, proxyProbeInterval * 2)
            ?.coerceAtMost(2200)

        val baseline = lastSelectedServer ?: server
        val previousPing = baseline.ping.takeIf { it > 0 }
        // A raw ping is used only when no proxy value exists and either there is no previous ping
        // or a ping was just measured.
        val chosen = proxyLatency
            ?: stableProxyLatency
            ?: if (previousPing == null || shouldMeasurePing) raw else null

        val measured = chosen?.coerceAtMost(2500)?.let { smoothLatency(previousPing, it) }
        if (measured == null || measured < 0) {
            fallbackMisses++
            val pingDisplay = previousPing?.takeIf { fallbackMisses < 3 }
            val nextPing = pingDisplay ?: -1
            val serverForUpdate = lastSelectedServer ?: server
            if (serverForUpdate.ping != nextPing) {
                lastSelectedServer = serverForUpdate.copy(ping = nextPing)
                updateConnectedServer(lastSelectedServer)
            }
            updateStatusNotification(profile, lastSelectedServer, pingDisplay)
        } else {
            fallbackMisses = 0
            val serverForUpdate = lastSelectedServer ?: server
            if (serverForUpdate.ping != measured) {
                lastSelectedServer = serverForUpdate.copy(ping = measured)
                updateConnectedServer(lastSelectedServer)
            }
            updateStatusNotification(profile, lastSelectedServer, measured)
        }
        // Power saving is checked first, so a background pass in power-save mode waits 20 s rather
        // than 90 s.
        val delayMs = when {
            powerManager.isPowerSaveMode -> 20_000L
            isBackground -> 90_000L
            else -> 12_000L
        }
        delay(delayMs)
    }
}
