package io.sellanor.sellanor

import android.net.TrafficStats
import android.net.VpnService
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.util.PingUtils
import io.sellanor.sellanor.vpn.service.ProxyHealthState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file holds part 8 of 30 of the SellanorVpnService class.
// Members used here and declared in other parts:
//   val powerManager: PowerManager
//   fun isLowEndDevice(): Boolean
//   private val singBoxAvailable: Boolean
//   fun updateConnectedServer(server: Server)
//   private fun recordLatencyRaw(serverId: String, latency: Int)
//   private fun resolveServerEndpoint(server: Server): Pair<String, Int>?
//   private suspend fun measureBaselineRtt(host: String): Double?
//   private suspend fun discoverOptimalMtu(host: String, range: IntRange, currentMtu: Int, baselineRtt: Double?, forceLower: Boolean): Int?
//   private fun maybeRestartForMtu(currentMtu: Int, targetMtu: Int, server: Server)
//   private suspend fun icmpPingOnce(host: String, timeoutMs: Int, payloadSize: Int? = null): Long
//   private fun scheduleMultipathBoost(reason: String)
//   private fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long
//   fun allowTraffic(bytes: Long): Boolean
//   private fun createBypassSocket(): Socket
//   private fun resolveMtuRange(networkType: ConnectionType, server: Server): IntRange
class SellanorVpnService : VpnService() {

    internal var lastSelectedServer: Server? = null
    internal lateinit var activeProfile: Profile
    internal val proxyHealthState = ProxyHealthState()
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var mtuDiagnosticsJob: Job? = null

    @Volatile
    private var lastSmoothTrafficRx: Long = 0L

    @Volatile
    private var lastSmoothTrafficTx: Long = 0L

    private fun normalizeMatchToken(value: String?): String {
        val lowered = (value ?: "").trim().lowercase(Locale.getDefault())
        // Runs of whitespace collapse to one space. Example: "  Foo\tBar " becomes "foo bar", and
        // null becomes "".
        return Regex("\\s+").replace(lowered, " ")
    }

    // Guesses the core from the config's JSON keys: Xray uses "routing"/"protocol", sing-box uses "route" with typed outbounds.
    private fun detectCoreTypeFromConfig(config: String): CoreType? {
        val lowered = config.lowercase(Locale.getDefault())
        if (lowered.contains("\"routing\"".lowercase(Locale.getDefault())) && lowered.contains("\"protocol\"")) {
            return CoreType.XRAY
        }
        // Only spaces are stripped before the match, so a tab or newline between the colon and the
        // value prevents a match. XRAY is checked first, so a config that matches both rules is
        // reported as XRAY.
        if (lowered.contains("\"route\"".lowercase(Locale.getDefault())) &&
            (lowered.replace(" ", "").contains("\"type\":\"vless\"") ||
                lowered.replace(" ", "").contains("\"type\":\"hysteria2\""))
        ) {
            return CoreType.SINGBOX
        }
        return null
    }

    private fun checkSingBoxAvailable(): Boolean {
        return try {
            // The catch is for Throwable because a failed native load raises UnsatisfiedLinkError,
            // which is an Error rather than an Exception.
            System.loadLibrary("singbox")
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun isSingBoxEnabled(): Boolean {
        return singBoxAvailable
    }

    // Resolves the server and opens a short TCP connection within a 900 ms budget.
    private fun warmupServer(server: Server) {
        val (host, port) = resolveServerEndpoint(server) ?: return
        if (!allowTraffic(1024L)) return
        // Every failure is swallowed, because the warm-up is best effort.
        runCatching {
            val deadline = System.currentTimeMillis() + 900
            InetAddress.getByName(host)
            // If DNS resolution used up the budget, the connect is skipped. return@runCatching
            // leaves only the lambda.
            if (System.currentTimeMillis() >= deadline) return@runCatching
            createBypassSocket().use { socket ->
                socket.tcpNoDelay = true
                // The remaining budget is used, but never less than 200 ms. Because of that floor,
                // the total time can exceed 900 ms.
                socket.soTimeout = (deadline - System.currentTimeMillis()).coerceIn(200L, 900L).toInt()
                socket.connect(InetSocketAddress(host, port), socket.soTimeout)
            }
        }
    }

    private fun startPingMonitor(profile: Profile, server: Server) {
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "SellanorVpnService",
            "PING_TRACE startPingMonitor skipped (disabled): server=${server.id}"
        )
    }

    internal fun smoothLatency(previous: Int?, measured: Int): Int {
        if (previous == null || previous <= 0) return measured
        val uid = android.os.Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
        val delta = (rx - lastSmoothTrafficRx) + (tx - lastSmoothTrafficTx)
        lastSmoothTrafficRx = rx
        lastSmoothTrafficTx = tx
        // Under heavy traffic the measured RTT is unreliable, so keep the previous value.
        val isBulk = delta > 200_000L
        if (isBulk) {
            return previous
        }
        val (weightPrev, maxStep) = if (delta > 50_000L) {
            80 to 30
        } else {
            70 to 55
        }
        // Example with light traffic (weight 70, step 55): previous 100 and measured 400 give
        // (7000 + 12000) / 100 = 190, which is clamped to 155. Under moderate traffic (weight 80,
        // step 30), the same inputs give 160, clamped to 130.
        val smoothed = ((previous * weightPrev + measured * (100 - weightPrev)) / 100)
        // The floor of 1 keeps the result positive, so the next call does not take the "previous
        // <= 0" reset path.
        return smoothed.coerceIn(previous - maxStep, previous + maxStep).coerceAtLeast(1)
    }

    internal suspend fun measureStablePingOnce(
        server: Server,
        host: String,
        port: Int,
        timeoutMs: Int
    ): Int? {
        val safeTimeout = timeoutMs.coerceIn(400, 2500)
        // Any ICMP reply slower than 92% of the timeout is treated as a miss. Example: timeout
        // 1000 gives 920, and timeout 400 gives 368. The result is always kept within 320..2500.
        val maxPlausibleRtt = (safeTimeout * 0.92f)
            .roundToLong()
            .toInt()
            .coerceAtLeast(320)
            .coerceAtMost(2500)
        val samples = ArrayList<Int>()
        // Two probes are sent 60 ms apart, and the lower one is kept. This makes a single slow
        // reply less likely to be reported.
        repeat(2) { index ->
            val icmp = icmpPingOnce(host, timeoutMs = safeTimeout).toInt()
            if (icmp in 1..maxPlausibleRtt) {
                samples.add(icmp.coerceAtMost(2500))
            }
            if (index == 0) {
                delay(60)
            }
        }

        if (samples.isNotEmpty()) {
            val best = samples.min()
            // A blank id falls back to the host as the key, so the second record is skipped rather
            // than written twice under the host.
            val serverKey = server.id.ifBlank { host }
            recordLatencyRaw(serverKey, best)
            if (serverKey != host) recordLatencyRaw(host, best)
            return best
        }

        // ICMP gave no usable sample, fall back to TCP connect time.
        val tcpLatency = tcpConnectLatency(host, port, safeTimeout).toInt()
        // The TCP result is checked against the fixed 2500 ms ceiling, not against
        // maxPlausibleRtt.
        if (tcpLatency in 1..2500) {
            val serverKey = server.id.ifBlank { host }
            recordLatencyRaw(serverKey, tcpLatency)
            if (serverKey != host) recordLatencyRaw(host, tcpLatency)
            return tcpLatency
        }
        return null
    }

    internal fun updateProxyAvailability(server: Server, proxyLatency: Int?): Boolean {
        // A missed probe does not mark the server down. It stays available, only a multipath boost
        // is scheduled, and the call returns true.
        if (proxyLatency == null) {
            scheduleMultipathBoost("proxy-probe-miss")
            // Copying from lastSelectedServer keeps whatever was last stored for the server and
            // changes only the availability flag.
            val updated = (lastSelectedServer ?: server).copy(available = true)
            lastSelectedServer = updated
            updateConnectedServer(updated)
            return true
        }
        val result = proxyHealthState.recordProbe(
            nowMs = System.currentTimeMillis(),
            latencyMs = proxyLatency
        )
        if (result.shouldScheduleBoost) {
            scheduleMultipathBoost("proxy-fail")
        }
        val updated = (lastSelectedServer ?: server).copy(
            available = result.isAvailable
        )
        lastSelectedServer = updated
        updateConnectedServer(updated)
        return result.isAvailable
    }

    internal fun runMtuSelfCheck(host: String, mtu: Int, networkType: ConnectionType) {
        val allowPerformanceTests = !powerManager.isPowerSaveMode && !isLowEndDevice()
        if (!allowPerformanceTests) return
        if (!PingUtils.isHostTokenValid(host)) return
        // Any earlier self-check is cancelled, so only the latest one saves or restarts.
        mtuDiagnosticsJob?.cancel()
        mtuDiagnosticsJob = serviceScope.launch {
            val server = lastSelectedServer ?: activeProfile.selectedServer.also {
                lastSelectedServer = it
            }
            val targetMtu = discoverOptimalMtu(
                host = host,
                range = resolveMtuRange(networkType, server),
                currentMtu = mtu,
                baselineRtt = null,
                forceLower = false
            )
            if (targetMtu != null) {
                UserPreferences.saveAutoMtu(applicationContext, networkType, targetMtu)
                maybeRestartForMtu(mtu, targetMtu, server)
            }
        }
    }

    @Volatile
    private var autoMtuInFlight: Boolean = false
    private var autoMtuJob: Job? = null

    internal fun scheduleAutoMtuOptimization(
        host: String,
        networkType: ConnectionType,
        currentMtu: Int,
        force: Boolean
    ) {
        if (!activeProfile.autoMtuEnabled) return
        // force bypasses the power-save and low-end checks and the 6-hour throttle, and it is also
        // passed on as forceLower.
        val allowPerformanceTests = (!powerManager.isPowerSaveMode && !isLowEndDevice()) || force
        if (!allowPerformanceTests) return
        if (!PingUtils.isHostTokenValid(host)) return
        if (autoMtuInFlight) return
        val now = System.currentTimeMillis()
        val lastUpdated = UserPreferences.getAutoMtuUpdatedAt(applicationContext, networkType)
        // Re-run at most every 6 hours unless forced.
        if (!force && now - lastUpdated < 6 * 60 * 60 * 1000L) return
        autoMtuInFlight = true
        autoMtuJob?.cancel()
        autoMtuJob = serviceScope.launch {
            try {
                val server = lastSelectedServer ?: activeProfile.selectedServer
                val range = resolveMtuRange(networkType, server)
                val baseline = measureBaselineRtt(host)
                val targetMtu = discoverOptimalMtu(
                    host = host,
                    range = range,
                    currentMtu = currentMtu,
                    baselineRtt = baseline,
                    forceLower = force
                )
                if (targetMtu != null) {
                    UserPreferences.saveAutoMtu(applicationContext, networkType, targetMtu)
                    maybeRestartForMtu(currentMtu, targetMtu, server)
                }
            } finally {
                // This runs on cancellation too, so the guard never stays stuck at true.
                autoMtuInFlight = false
            }
        }
    }
}
