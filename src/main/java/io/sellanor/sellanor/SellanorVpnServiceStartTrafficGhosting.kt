/*
 * Sends ghosting bursts while the service runs and the active profile keeps ghosting enabled,
 * starting after a random 2–8 second delay. Power-save and background states only wait longer
 * without sending. Otherwise the mode is resolved from the current traffic rate, and its plan sets
 * both the burst and the random pause after it.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SellanorVpnService.startTrafficGhosting(scope: CoroutineScope, profile: Profile) {
    DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Traffic ghosting started (${profile.trafficGhostingMode.name})")
    delay(randomDelay(2000, 8000))
    while (scope.isActive && SellanorVpnService._isRunning.value) {
        val currentProfile = activeProfile
        // Reads activeProfile again on each pass, so turning ghosting off ends the loop.
        if (!currentProfile.trafficGhostingEnabled) break
        if (powerManager.isPowerSaveMode) {
            delay(randomDelay(12_000, 24_000))
            continue
        }
        if (isBackgroundThrottled()) {
            delay(randomDelay(180_000, 300_000))
            continue
        }
        val bytesPerSecond = currentTrafficKbps()
        val mode = resolveGhostingMode(currentProfile.trafficGhostingMode, bytesPerSecond)
        val plan = ghostingPlan(mode)
        performGhostingBurst(plan)
        delay(randomDelay(plan.minDelayMs, plan.maxDelayMs))
    }
    DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Traffic ghosting stopped")
}
