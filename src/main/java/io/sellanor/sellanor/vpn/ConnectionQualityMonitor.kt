package io.sellanor.sellanor.vpn

import io.sellanor.sellanor.Server

/**
 * Handles latency sampling and notifies the caller when connection quality
 * deteriorates.
 */
class ConnectionQualityMonitor(
    private val allowAutoSwitch: (Server) -> Boolean,
    private val onQualityDegraded: (server: Server, tracker: LatencyTracker) -> Unit,
    private val latencyThresholdMs: Int = 280,
    private val jitterThresholdMs: Int = 70,
    private val minDegradationSamples: Int = 6,
    private val cooldownMs: Long = 30000L
) {

    /**
     * 0 means no cooldown is active, because now minus 0 always exceeds cooldownMs.
     */
    private var lastQualitySwitchAt: Long = 0L
    private val latencyStats = mutableMapOf<String, LatencyTracker>()
    private val degradationStreak = mutableMapOf<String, Int>()

    /**
     * Record a latency sample for [server], keyed by its id (or its IP when
     * the id is blank), and evaluate its quality.
     */
    fun record(server: Server, latency: Int) {
        // Must match the key used by trackerFor(Server), so a server with a blank id shares its
        // tracker with its IP.
        val key = server.id.ifBlank { server.ipAddress }
        val tracker = latencyStats.getOrPut(key) { LatencyTracker() }
        tracker.record(latency)
        evaluate(server, tracker)
    }

    /**
     * Records a raw latency sample under [key] without evaluating quality.
     */
    fun recordRaw(key: String, latency: Int) {
        // Does not touch degradationStreak, so raw samples never trigger onQualityDegraded by
        // themselves.
        val tracker = latencyStats.getOrPut(key) { LatencyTracker() }
        tracker.record(latency)
    }

    fun trackerFor(key: String): LatencyTracker? = latencyStats[key]

    fun trackerFor(server: Server): LatencyTracker? {
        val key = server.id.ifBlank { server.ipAddress }
        return latencyStats[key]
    }

    fun clear() {
        latencyStats.clear()
        degradationStreak.clear()
        lastQualitySwitchAt = 0L
    }

    /** Reset the cooldown timer so the next degradation fires immediately. */
    fun onNetworkChanged() {
        // Reset cooldown so the next degradation can fire immediately
        lastQualitySwitchAt = 0L
    }

    /**
     * Evaluates whether [server] should be considered degraded and, if so,
     * notifies the caller via [onQualityDegraded].
     *
     * A per-server *consecutive-bad-reading* streak is tracked. The streak
     * advances on a bad reading (both thresholds exceeded, or the server
     * unavailable) and resets when a good reading arrives on an available
     * server.
     */
    private fun evaluate(server: Server, tracker: LatencyTracker) {
        val now = System.currentTimeMillis()

        // Keyed by the id, or the IP when the id is blank.
        val key = server.id.ifBlank { server.ipAddress }

        // The cooldown is shared by all servers. A switch for one suppresses evaluation, and
        // streak growth, for every server.
        if (now - lastQualitySwitchAt < cooldownMs) {
            // One switch per cooldown period — bail out.
            return
        }

        val currentLatency = tracker.rollingAverage
        val currentJitter = tracker.rollingJitter

        val latencyDegraded = currentLatency > latencyThresholdMs
        val jitterDegraded = currentJitter > jitterThresholdMs
        // Both must exceed their limits. Defaults: 300 ms average with 50 ms jitter is still good.
        val bothDegraded = latencyDegraded && jitterDegraded

        if (server.isAvailable && !bothDegraded) {
            // Good reading on an available server — reset the streak.
            degradationStreak[key] = 0
            return
        }

        // This is a bad reading; check it has enough samples and that the
        // caller will actually allow switching.
        if (tracker.samples.size < minDegradationSamples && server.isAvailable) {
            // Not enough evidence yet for a healthy server — don't penalise it.
            return
        }

        // Unavailable servers advance the streak even when allowAutoSwitch refuses. They also
        // skipped the sample minimum above.
        if (allowAutoSwitch(server) || !server.isAvailable) {
            // Increment consecutive-bad-reading counter.
            val streak = (degradationStreak[key] ?: 0) + 1
            degradationStreak[key] = streak

            // minDegradationSamples is reused as the streak length. Defaults need 6 consecutive
            // bad evaluations outside cooldown.
            if (streak >= minDegradationSamples) {
                lastQualitySwitchAt = now
                degradationStreak[key] = 0
                onQualityDegraded(server, tracker)
            }
        }
    }
}
