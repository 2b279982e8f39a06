package io.sellanor.sellanor

import android.net.VpnService
import io.sellanor.sellanor.vpn.ConnectionQualityMonitor
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SellanorVpnService : VpnService() {

    companion object {
        private val _isRunning = MutableStateFlow(false)
    }

    private var trafficMonitorJob: Job? = null
    private var ghostingJob: Job? = null
    private var metricsJob: Job? = null
    private lateinit var activeProfile: Profile
    private lateinit var trafficSnapshot: TrafficSnapshot
    private lateinit var serviceScope: CoroutineScope
    private lateinit var qualityMonitor: ConnectionQualityMonitor

    /**
     * Returns null when the host is blank, an IP literal, unresolvable, or when every probe fails.
     */
    private fun pickBestDialAddress(meta: VlessMeta): String? {
        val host = meta.host.trim()
        if (host.isBlank()) return null
        // IP literals need no probing
        if (isIpLiteral(host)) return null
        // At most four addresses are probed, each with a 900 ms limit.
        val addresses = resolveHostAddresses(host, shouldEnableIpv6()).take(4)
        if (addresses.isEmpty()) return null
        return addresses
            .mapNotNull { addr ->
                val ms = probeHostLatency(addr, meta.port, timeoutMs = 900)
                // Keeps only successful probes; a failed probe returns -1 and falls outside this
                // range.
                if (ms in 1..<Long.MAX_VALUE) addr to ms else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    private fun resolveHostAddresses(host: String, allowIpv6: Boolean): List<String> {
        return runCatching {
            val all = InetAddress.getAllByName(host).toList()
            val filtered = if (allowIpv6) all else all.filterIsInstance<Inet4Address>()
            filtered.mapNotNull { it.hostAddress }.filter { it.isNotBlank() }.distinct()
        }.getOrElse { emptyList() }
    }

    private fun probeHostLatency(host: String, port: Int, timeoutMs: Int): Long {
        return tcpConnectLatency(host, port, timeoutMs)
    }

    private fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long {
        val startNs = System.nanoTime()
        return runCatching {
            createBypassSocket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // Clamped to at least 1 ms so a very fast connect is never mistaken for a failure,
            // which returns -1.
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs).coerceAtLeast(1L)
        }.getOrElse {
            logThrottledError("tcp_latency", "TCP latency probe failed for $host:$port", it, 180_000L)
            -1L
        }
    }

    private fun isIpLiteral(host: String): Boolean {
        // Any colon is taken as an IPv6 literal; otherwise only a dotted quad of 0..255 values
        // counts.
        if (host.contains(':')) return true
        val parts = host.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            val value = part.toIntOrNull() ?: return false
            value in 0..255
        }
    }

    private fun isRealityMeta(meta: VlessMeta): Boolean {
        // Any one of these fields is enough to treat the link as REALITY.
        return meta.security?.lowercase(Locale.getDefault()) == "reality" || !meta.publicKey.isNullOrBlank() || !meta.shortId.isNullOrBlank()

    }

    /**
     * Mean absolute change between consecutive samples, truncated: [10, 30, 20] gives (20 + 10) /
     * 2 = 15. Fewer than two samples give 0.
     */
    internal fun computeJitterMillis(samples: List<Long>): Long {
        if (samples.size < 2) return 0L
        var total = 0L
        for (i in 1 until samples.size) {
            total += abs(samples[i] - samples[i - 1])
        }
        return (total / (samples.size - 1)).coerceAtLeast(0L)
    }

    internal fun scheduleWarmMetricsSync(server: Server) {
        if (isLowEndDevice() || !activeProfile.smartWarmingEnabled) return
        // Cancels any earlier loop so only one metrics loop runs per service.
        metricsJob?.cancel()
        metricsJob = serviceScope.launch {
            while (_isRunning.value) {
                // Power saving is checked first, so it wins over background throttling.
                val interval = if (powerManager.isPowerSaveMode) {
                    120_000L
                } else if (isBackgroundThrottled()) {
                    15 * 60_000L
                } else {
                    60_000L
                }
                delay(interval)
                // Checked again after the delay so a stopped service logs no more metrics.
                if (!_isRunning.value) break

                runCatching {
                    if (isBackgroundThrottled()) return@runCatching
                    val tracker = qualityMonitor.trackerFor(server) ?: return@runCatching
                    val avg = tracker.rollingAverage
                    val jitter = tracker.rollingJitter
                    val name = server.displayName
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Metrics: $name avg=${String.format("%.1f", avg)}ms jitter=${String.format("%.1f", jitter)}ms"
                    )
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "SellanorVpnService",
                        "Warm metrics sync iteration failed",
                        error
                    )
                }
            }
        }
    }

    private fun scheduleTrafficShapingMonitor() {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
    }

    internal fun startTrafficGhosting(profile: Profile) {
        ghostingJob?.cancel()
        ghostingJob = null
        // The snapshot is reset even when ghosting ends up disabled or skipped.
        trafficSnapshot = TrafficSnapshot()
        if (!profile.trafficGhostingEnabled) return
        if (isLowEndDevice()) {
            DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Traffic ghosting skipped on low RAM device")
            return
        }
        ghostingJob = serviceScope.launch {
            trafficGhostingWork(profile)
        }
    }

    internal fun resolveGhostingMode(mode: TrafficGhostingMode, kbps: Long): TrafficGhostingMode {
        // Explicit modes pass through; only AUTO is mapped by throughput.
        if (mode != TrafficGhostingMode.AUTO) return mode
        // 3000 kbps gives VIDEO, 300 gives CHAT, 1000 gives BALANCED.
        return when {
            kbps >= 2500L -> TrafficGhostingMode.VIDEO
            kbps <= 400L -> TrafficGhostingMode.CHAT
            else -> TrafficGhostingMode.BALANCED
        }
    }

    internal fun ghostingPlan(mode: TrafficGhostingMode): GhostingPlan {
        return when (mode) {
            TrafficGhostingMode.VIDEO -> GhostingPlan(
                minDelayMs = 15_000L,
                maxDelayMs = 30_000L,
                minBytes = 512,
                maxBytes = 2048,
                minBursts = 0,
                maxBursts = 1
            )
            TrafficGhostingMode.CHAT -> GhostingPlan(
                minDelayMs = 1_500L,
                maxDelayMs = 4_500L,
                minBytes = 1000,
                maxBytes = 12_000,
                minBursts = 1,
                maxBursts = 3
            )
            TrafficGhostingMode.BALANCED -> GhostingPlan(
                minDelayMs = 4_000L,
                maxDelayMs = 10_000L,
                minBytes = 1200,
                maxBytes = 8000,
                minBursts = 1,
                maxBursts = 2
            )
            TrafficGhostingMode.AUTO -> GhostingPlan(
                minDelayMs = 4_000L,
                maxDelayMs = 10_000L,
                minBytes = 800,
                maxBytes = 9000,
                minBursts = 1,
                maxBursts = 2
            )
        }
    }

    private suspend fun runTrafficGhostingPrestart(profile: Profile) {
        val durationMs = randomDelay(5_000L, 12_000L)
        val endAt = System.currentTimeMillis() + durationMs
        // With 0 kbps, AUTO always resolves to CHAT (0 <= 400), so prestart uses the CHAT plan.
        val mode = resolveGhostingMode(profile.trafficGhostingMode, 0L)
        val plan = ghostingPlan(mode)
        DiagnosticsLogger.log(
            LogLevel.INFO,
            "SellanorVpnService",
            "Traffic ghosting prestart warmup ${durationMs}ms (${mode.name})"
        )
        if (!coroutineContext.isActive || System.currentTimeMillis() >= endAt) return
        // The first burst is sent at once, before any delay.
        performGhostingBurst(plan, requireRunning = false)
        while (true) {
            val remaining = endAt - System.currentTimeMillis()
            if (remaining <= 0L) break
            // Clamped to the remaining time so the last wait never runs past endAt.
            val delayMs = randomDelay(plan.minDelayMs, plan.maxDelayMs).coerceAtMost(remaining)
            delay(delayMs)
            // Checked again after waking so no burst is sent once the window has closed or the job
            // was cancelled.
            if (!coroutineContext.isActive || System.currentTimeMillis() >= endAt) break
            performGhostingBurst(plan, requireRunning = false)
        }
    }

    private fun runTrafficGhostingTailBlocking(profile: Profile) {
        if (!profile.trafficGhostingEnabled || powerManager.isPowerSaveMode) return
        val durationMs = randomDelay(4_000L, 9_000L)
        // As in prestart, AUTO resolves to CHAT here.
        val mode = resolveGhostingMode(profile.trafficGhostingMode, 0L)
        val plan = ghostingPlan(mode)
        DiagnosticsLogger.log(
            LogLevel.INFO,
            "SellanorVpnService",
            "Traffic ghosting tail ${durationMs}ms (${mode.name})"
        )
        runCatching {
            // Blocks the calling thread for the whole tail, about 4 to 9 seconds.
            runBlocking(Dispatchers.IO) {
                trafficGhostingTailWork(durationMs, plan)
            }
        }.onFailure { logThrottledError("ghost_tail", "Ghost tail failed", it, 60_000L) }
    }

}
