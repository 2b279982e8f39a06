/*
 * Tracks proxy health under one lock: the last probe time and latency, a consecutive failure
 * streak, availability, and whether a probe is running. Callers should gate on `shouldProbe` and
 * `tryBeginProbe`, report with `recordProbe`, and always call `finishProbe`. `recordProbe`'s
 * result says when availability has just been lost.
 */
package io.sellanor.sellanor.vpn.service

import kotlin.ranges.coerceAtMost

class ProxyHealthState(
    private val failureThreshold: Int
) {
    data class UpdateResult(
        val isAvailable: Boolean,
        val shouldScheduleBoost: Boolean
    )

    private val lock = Any()
    private var lastProbeAtMs: Long = 0L
    private var lastLatencyMs: Int? = null
    private var failureStreak: Int = 0
    /**
     * Starts as available, so a fresh or reset state is treated as healthy until enough failures
     * arrive.
     */
    private var isAvailable: Boolean = true
    private var probeInFlight: Boolean = false

    fun reset() {
        synchronized(lock) {
            lastProbeAtMs = 0L
            lastLatencyMs = null
            failureStreak = 0
            isAvailable = true
            probeInFlight = false
        }
    }

    fun shouldProbe(nowMs: Long, probeIntervalMs: Long): Boolean {
        synchronized(lock) {
            return nowMs - lastProbeAtMs >= probeIntervalMs
        }
    }

    fun hasRecentHealthyProbe(nowMs: Long, probeIntervalMs: Long): Boolean {
        synchronized(lock) {
            return isAvailable && (nowMs - lastProbeAtMs < probeIntervalMs)
        }
    }

    fun fallbackLatency(nowMs: Long, freshnessWindowMs: Long): Int? {
        synchronized(lock) {
            // The last latency is returned only while available and within the window. Otherwise
            // the result is null, even if an older value is kept.
            return lastLatencyMs.takeIf { isAvailable && (nowMs - lastProbeAtMs < freshnessWindowMs) }
        }
    }

    fun tryBeginProbe(): Boolean {
        synchronized(lock) {
            // Only one probe at a time. If `finishProbe` is skipped, every later call returns
            // false until `finishProbe` or `reset`.
            if (probeInFlight) return false
            probeInFlight = true
            return true
        }
    }

    fun finishProbe() {
        synchronized(lock) {
            probeInFlight = false
        }
    }

    fun recordProbe(nowMs: Long, latencyMs: Int?): UpdateResult {
        synchronized(lock) {
            lastProbeAtMs = nowMs
            var shouldScheduleBoost = false
            if (latencyMs != null) {
                failureStreak = 0
                isAvailable = true
                lastLatencyMs = latencyMs
            } else {
                // The streak is capped at threshold+1 so it cannot overflow during a long outage,
                // while staying at or above the threshold.
                failureStreak = (failureStreak + 1).coerceAtMost(failureThreshold + 1)
                if (failureStreak >= failureThreshold) {
                    // The boost is signalled only on the available-to-unavailable change. With
                    // threshold 3, failures 1 and 2 change nothing, failure 3 returns boost=true,
                    // and failure 4 returns false.
                    shouldScheduleBoost = isAvailable
                    isAvailable = false
                }
            }
            return UpdateResult(
                isAvailable = isAvailable,
                shouldScheduleBoost = shouldScheduleBoost
            )
        }
    }
}
