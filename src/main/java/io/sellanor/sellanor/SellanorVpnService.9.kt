package io.sellanor.sellanor

import android.net.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class SellanorVpnService : VpnService() {
    companion object {
        internal val _isRunning = MutableStateFlow(false)
    }

    private lateinit var serviceScope: CoroutineScope
    @Volatile private var activeMtu: Int = TunEngine.DEFAULT_MTU
    private var lastWarmupAt: Long = 0L
    private var lastWarmupServerId: String? = null
    @Volatile private var warmupInFlight: Boolean = false
    private var warmupJob: Job? = null
    private var warmupStopId: Int? = null

    private suspend fun measureBaselineRtt(host: String): Double? {
        val samples = mutableListOf<Long>()
        repeat(2) {
            val value = icmpPingOnce(host, timeoutMs = 1200)
            delay(120)
            if (value >= 0) {
                samples += value
            }
        }
        // Averages only the successful pings; null when both fail.
        return if (samples.isEmpty()) null else samples.average()
    }

    private suspend fun discoverOptimalMtu(
        host: String,
        searchRange: IntRange,
        currentMtu: Int,
        baselineRtt: Double?,
        forceLower: Boolean,
    ): Int? {
        if (searchRange.isEmpty()) return null
        // Wider ranges use coarser steps, e.g. 1280..1500 (width 220) uses 40 and probes 1500,
        // 1460, ..., 1300.
        val step = when {
            searchRange.last - searchRange.first >= 200 -> 40
            searchRange.last - searchRange.first >= 120 -> 30
            else -> 20
        }
        // With forceLower the search starts one step below the current MTU, clamped into the
        // range.
        val start = if (forceLower) currentMtu - step else searchRange.last
        val seed = start.coerceIn(searchRange.first, searchRange.last)

        var candidate = seed
        while (candidate >= searchRange.first) {
            val probe = probeMtuCandidate(host, candidate)
            if (isMtuProbeAcceptable(probe, baselineRtt)) return candidate
            candidate -= step
        }

        return null
    }

    private suspend fun probeMtuCandidate(host: String, mtu: Int): MtuProbe {
        // Leave headroom below the MTU, but never probe with less than 256 bytes.
        val payloadSize = (mtu - 60).coerceAtLeast(256)
        val samples = mutableListOf<Long>()
        var failures = 0
        repeat(3) {
            val rtt = withContext(Dispatchers.IO) {
                probeRoundTrip(host = host, payloadSize = payloadSize)
            }
            delay(120)
            if (rtt >= 0) {
                samples += rtt
            } else {
                failures += 1
            }
        }
        val avg = if (samples.isEmpty()) null else samples.average()
        // Integer division gives 0, 33, 66 or 100 for 0 to 3 failures.
        val lossPct = failures * 100 / 3
        return MtuProbe(mtu = mtu, avgRttMs = avg, lossPct = lossPct)
    }

    private fun isMtuProbeAcceptable(probe: MtuProbe, baselineRtt: Double?): Boolean {
        val avg = probe.avgRttMs ?: return false
        // One lost probe out of three (33) still passes; two (66) rejects the candidate.
        if (probe.lossPct > 33) return false
        if (baselineRtt != null && avg - baselineRtt > 120.0) return false
        return true
    }

    private fun maybeRestartForMtu(currentMtu: Int, targetMtu: Int, server: Server?) {
        if (server == null) return
        if (!_isRunning.value) return
        // Changes under 20 bytes are ignored; larger ones only update activeMtu for the next
        // connect.
        if (abs(targetMtu - currentMtu) < 20) return
        activeMtu = targetMtu
        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "Auto MTU updated: $currentMtu -> $targetMtu (queued for next reconnect, no forced restart)",
        )
    }

    private suspend fun icmpPingOnce(
        host: String,
        timeoutMs: Int = 1000,
        payloadSize: Int? = null,
    ): Long = withContext(Dispatchers.IO) {
        pingOnce(host, timeoutMs, payloadSize, this@SellanorVpnService)
    }

    private fun scheduleSmartWarmup(server: Server, profile: Profile, reason: String, startId: Int) {
        if (!profile.smartWarmingEnabled) {
            if (!_isRunning.value) {
                stopSelfResult(startId)
            }
            return
        }
        if (_isRunning.value) {
            return
        }
        if (server.vless == null) {
            stopSelfResult(startId)
            return
        }
        if (warmupInFlight) {
            // stopSelfResult only stops the service for the latest start id, so the highest id
            // seen while a warmup runs is kept for the final stop.
            warmupStopId = maxOf(warmupStopId ?: startId, startId)
            return
        }

        val now = System.currentTimeMillis()
        if (lastWarmupServerId == server.id && now - lastWarmupAt < 15_000) {
            stopSelfResult(startId)
            return
        }

        warmupInFlight = true
        warmupStopId = startId
        warmupJob?.cancel()
        warmupJob = serviceScope.launch {
            val startedAt = System.currentTimeMillis()
            try {
                performSmartWarmup(server, profile, reason)
            } finally {
                warmupInFlight = false
                // The start time, not the end time, is recorded, so the 15-second cooldown counts
                // from when the warmup began.
                lastWarmupAt = startedAt
                lastWarmupServerId = server.id
                // While the tunnel is up, the service must keep running after warmup.
                if (!_isRunning.value) {
                    val stopId = warmupStopId ?: startId
                    warmupStopId = null
                    stopSelfResult(stopId)
                }
            }
        }
    }

}
