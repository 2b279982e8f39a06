/*
 * Runs the follow-up work once the VPN core has started: monitoring and periodic jobs first, then
 * optional warm-metrics sync and MTU checks for the current server, then mimicry and ghosting as
 * the profile enables them.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.delay

internal suspend fun SellanorVpnService.finishCoreStart(
    currentServer: Server?,
    profile: Profile,
    sessionToken: Long,
    pingHost: String,
    mtu: Int,
    networkType: ConnectionType?
) {
    startReachabilityMonitor()
    scheduleSubscriptionWork()
    scheduleLatencyWork()
    schedulePingWork()
    currentServer?.let { server ->
        if (!powerManager.isPowerSaveMode && profile.smartWarmingEnabled) {
            scheduleWarmMetricsSync(server)
        }
        if (profile.autoMtuEnabled && profile.smartWarmingEnabled && !powerManager.isPowerSaveMode && !isLowEndDevice) {
            // This suspends the call for 45 seconds, so mimicry and ghosting start only after the
            // wait, and not at all if the session went stale.
            delay(45_000)
            // The service may stop or restart during the wait; skip the remaining start work for a stale session.
            if (SellanorVpnService._isRunning.value && isCoreSessionCurrent(sessionToken)) {
                runMtuSelfCheck(pingHost, mtu, networkType)
                scheduleAutoMtuOptimization(pingHost, networkType, mtu, force = false)
            } else return
        }
    }
    if (profile.dynamicMimicryEnabled) startDynamicMimicry(profile)
    if (profile.trafficGhostingEnabled) startTrafficGhosting(profile)
}
