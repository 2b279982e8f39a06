package io.sellanor.sellanor

import android.net.VpnService
import android.system.OsConstants
import kotlinx.coroutines.Job
import okhttp3.Request
import java.lang.reflect.Field
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

// This excerpt is one part of SellanorVpnService. It covers the connectivity probes
// (network snapshot, local SOCKS checks, server diagnostics and HTTP probes), the
// reflection helper for socket options and the checkpoint status enums.
class SellanorVpnService : VpnService() {

    enum class StartupCheckpoint(val label: String) {
        PROFILE("PROFILE"),
        NETWORK_MONITOR("NETWORK_MONITOR"),
        VPN_INTERFACE("VPN_INTERFACE"),
        DPI_PROXY("DPI_PROXY"),
        XRAY_CONFIG("XRAY_CONFIG"),
        TUN2SOCKS("TUN2SOCKS"),
        XRAY_CORE("XRAY_CORE"),
        CONNECTIVITY("CONNECTIVITY")
    }

    private enum class CheckpointStatus(val prefix: String, val level: LogLevel) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    internal var reconnectJob: Job? = null

    @Volatile
    internal var reconnectInProgress: Boolean = false
    internal var consecutiveFailures: Int = 0
    internal var lastSelectedServer: Server? = null
    private var coreStableResetJob: Job? = null

    @Volatile
    private var activeCoreSocksPort: Int = 0

    private var killSwitchEngaged = false

    private fun setTrafficClass(socket: Socket) {
        // Wrapped because some sockets reject setting the traffic class; a failure just leaves the
        // socket unchanged.
        runCatching { socket.trafficClass = 0x10 } // IPTOS_LOWDELAY
    }

    /**
     * Looked up reflectively by name, so a platform without this constant yields -1 instead of
     * throwing; callers must treat -1 as "no mark option".
     */
    private fun socketMarkOption(): Int {
        return runCatching {
            OsConstants::class.java.getField("SO_MARK").getInt(null)
        }.getOrDefault(-1)
    }

    /**
     * getDeclaredField only sees fields declared on that exact class, so superclasses are walked
     * too. Returns null when no class in the chain declares the name, or when type is null.
     */
    private fun findDeclaredFieldInHierarchy(type: Class<*>?, name: String): Field? {
        var current = type
        while (current != null) {
            val field = runCatching { current.getDeclaredField(name) }.getOrNull()
            if (field != null) {
                return field
            }
            current = current.superclass
        }
        return null
    }

    internal fun stopVpn(clearSelection: Boolean = true, disarmKillSwitch: Boolean = true) {
        if (disarmKillSwitch) {
            killSwitchEngaged = false
        }
        cancelStickyRecoveryAlarm()
        stopRuAppGuard()
        clearNotificationPauseState()
        coreStableResetJob?.cancel()
        coreStableResetJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectInProgress = false
        if (clearSelection) {
            resetSelectedServers()
        }
        updateConnectedServer(null)
        consecutiveFailures = 0
        clearRecentFailures()
        stopActiveSession(false)
    }

    /**
     * Every probe below blocks on socket connects, HTTP calls or sleeps, so the whole sequence
     * runs on its own thread.
     */
    private fun probeConnectivity() {
        Thread {
            val reporter = { status: CheckpointStatus, detail: String, error: Throwable? ->
                logCheckpoint(StartupCheckpoint.CONNECTIVITY, status, detail, error, "ConnectivityProbe")
            }
            reporter(CheckpointStatus.STARTING, "Starting connectivity probe...", null)
            logNetworkSnapshot(reporter)
            checkLocalSocksPort(reporter)
            // The elvis branch runs only when no server is selected, because diagnoseVpnServer
            // returns Unit, not null.
            lastSelectedServer?.let { diagnoseVpnServer(it, reporter) }
                ?: reporter(CheckpointStatus.STARTING, "No target server selected, skipping VPN check", null)
            runBypassHttpProbe("https://www.google.com/generate_204", "Google 204 (bypass)", reporter, previewBody = false)
            runBypassHttpProbe("https://1.1.1.1/cdn-cgi/trace", "Cloudflare trace (bypass)", reporter, previewBody = true)
            runHttpProbe("https://www.google.com/generate_204", "Google 204", reporter, previewBody = false)
            runHttpProbe("https://1.1.1.1/cdn-cgi/trace", "Cloudflare trace", reporter, previewBody = true)
            reporter(CheckpointStatus.SUCCESS, "Connectivity probe finished", null)
        }.start()
    }

    private fun logNetworkSnapshot(reporter: (CheckpointStatus, String, Throwable?) -> Unit) {
        reporter(CheckpointStatus.STARTING, "Network snapshot:", null)
        val activeNetwork = connectivity.activeNetwork
        if (activeNetwork == null) {
            reporter(CheckpointStatus.FAILURE, "No active network found", null)
            return
        }
        val caps = connectivity.getNetworkCapabilities(activeNetwork)
        val linkProperties = connectivity.getLinkProperties(activeNetwork)
        reporter(
            CheckpointStatus.SUCCESS,
            "Network #${activeNetwork.stableId()} -> " +
                "transports=${describeTransports(caps)} " +
                "caps=${describeCapabilities(caps)} " +
                describeLinkProperties(linkProperties),
            null
        )
    }

    /**
     * Any failure, whether refused, timed out or not permitted, counts as unreachable. The port
     * default is read at call time.
     */
    private fun isLocalSocksPortReachable(
        connectTimeoutMs: Int = 500,
        port: Int = activeCoreSocksPort
    ): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), connectTimeoutMs)
            }
            true
        }.getOrDefault(false)
    }

    internal fun waitForLocalSocksReleased(timeoutMs: Long, port: Int = activeCoreSocksPort): Boolean {
        // A negative timeout is clamped to 0, so there is still at least one check. Each pass
        // costs up to 180 ms of connect plus an 80 ms sleep.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        while (System.currentTimeMillis() <= deadline) {
            if (!isLocalSocksPortReachable(connectTimeoutMs = 180, port = port)) {
                return true
            }
            try {
                Thread.sleep(80)
            } catch (_: InterruptedException) {
                // An interrupted wait reports the port as not released.
                return false
            }
        }
        // One last check after the deadline, because the loop can expire between checks.
        return !isLocalSocksPortReachable(connectTimeoutMs = 180, port = port)
    }

    private fun waitForLocalSocksReady(timeoutMs: Long, port: Int = activeCoreSocksPort): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        while (System.currentTimeMillis() <= deadline) {
            if (isLocalSocksPortReachable(connectTimeoutMs = 220, port = port)) {
                return true
            }
            try {
                Thread.sleep(80)
            } catch (_: InterruptedException) {
                // An interrupted wait reports the port as not ready.
                return false
            }
        }
        return isLocalSocksPortReachable(connectTimeoutMs = 220, port = port)
    }

    private fun checkLocalSocksPort(reporter: (CheckpointStatus, String, Throwable?) -> Unit) {
        val port = activeCoreSocksPort
        reporter(CheckpointStatus.STARTING, "SOCKS localhost:$port", null)
        var lastError: Throwable? = null
        // Worst case is 3 × 1200 ms connects plus 2 × 80 ms pauses, about 3.8 s.
        repeat(3) { attempt ->
            val result = runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 1200)
                }
            }
            result.onSuccess {
                reporter(CheckpointStatus.SUCCESS, "SOCKS connected (attempt ${attempt + 1})", null)
                // Non-local return: repeat and onSuccess are inline, so this leaves
                // checkLocalSocksPort.
                return
            }
            lastError = result.exceptionOrNull()
            if (attempt < 2) {
                Thread.sleep(80)
            }
        }
        reporter(CheckpointStatus.FAILURE, "SOCKS failed", lastError)
    }

    private fun diagnoseVpnServer(server: Server, reporter: (CheckpointStatus, String, Throwable?) -> Unit) {
        // A null or blank vless host falls back to ipAddress, and a missing or non-positive port
        // falls back to 443.
        val host = server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isBlank()) {
            reporter(CheckpointStatus.FAILURE, "Invalid target server ${server.name}", null)
            return
        }
        diagnoseEndpoint("${server.displayName} ($host:$port)", host, port, reporter)
    }

    private fun diagnoseEndpoint(
        label: String,
        host: String,
        port: Int,
        reporter: (CheckpointStatus, String, Throwable?) -> Unit
    ) {
        reporter(CheckpointStatus.STARTING, "$label: DNS", null)
        val resolved = runCatching { InetAddress.getAllByName(host).toList() }
            .onFailure {
                reporter(CheckpointStatus.FAILURE, "$label: DNS lookup failed", it)
                // Returns from diagnoseEndpoint, so the getOrThrow below never throws.
                return
            }
            .getOrThrow()

        if (resolved.isEmpty()) {
            reporter(CheckpointStatus.FAILURE, "$label: DNS returned 0 IPs", null)
            return
        }

        reporter(CheckpointStatus.SUCCESS, "$label: DNS -> ${resolved.joinToString { it.hostAddress ?: it.toString() }}", null)

        val socket = Socket()
        try {
            // Only the first resolved address is tried, even when DNS returns several.
            val address = InetSocketAddress(resolved.first(), port)
            reporter(CheckpointStatus.STARTING, "$label: TCP attempt ${address.address.hostAddress}:$port", null)
            socket.connect(address, 5000)
            reporter(CheckpointStatus.SUCCESS, "$label: TCP connected ${address.address.hostAddress}", null)
        } catch (e: Throwable) {
            reporter(CheckpointStatus.FAILURE, "$label: TCP failed", e)
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun runHttpProbe(
        url: String,
        label: String,
        reporter: (CheckpointStatus, String, Throwable?) -> Unit,
        previewBody: Boolean = false
    ) {
        val started = System.currentTimeMillis()
        reporter(CheckpointStatus.STARTING, "$label: HTTP GET $url", null)
        // The outer catch covers failures outside the per-attempt catch, such as an invalid URL
        // rejected by Request.Builder or an interrupted sleep.
        runCatching {
            // When allowTraffic refuses the 2048-byte budget, no request is sent at all.
            if (!allowTraffic(2_048L)) {
                reporter(CheckpointStatus.FAILURE, "$label: shaping skip", null)
                return
            }
            // newBuilder keeps the base client's settings and shares its connection pool. Only the
            // timeouts are overridden, 9 s each.
            val localHttpClient = httpClient.newBuilder()
                .callTimeout(9_000, TimeUnit.MILLISECONDS)
                .connectTimeout(9_000, TimeUnit.MILLISECONDS)
                .readTimeout(9_000, TimeUnit.MILLISECONDS)
                .build()
            var lastError: Throwable? = null
            // Only exceptions lead to a retry. Any HTTP response, including a non-2xx one, is
            // reported once and ends the probe.
            repeat(2) { attempt ->
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .header("Connection", "close")
                    .build()
                runCatching {
                    localHttpClient.newCall(request).execute().use { response ->
                        val code = response.code()
                        val bodyPreview = if (previewBody) {
                            readStreamPreview(response.body()?.byteStream())
                        } else {
                            null
                        }
                        // Measured from before the first attempt, so a second attempt's time
                        // includes the failed first call and the 350 ms pause.
                        val elapsed = System.currentTimeMillis() - started
                        val status = if (code in 200..299) CheckpointStatus.SUCCESS else CheckpointStatus.FAILURE
                        val detail = buildString {
                            append("$label: HTTP $code in ${elapsed}ms")
                            append(" (attempt ${attempt + 1}/2)")
                            if (!bodyPreview.isNullOrBlank()) {
                                append(" body: ${bodyPreview.take(200)}")
                            }
                        }
                        reporter(status, detail, null)
                        // Leaves runHttpProbe, since use, runCatching and repeat are all inline.
                        return
                    }
                }.onFailure {
                    lastError = it
                }
                if (attempt < 1) {
                    reporter(CheckpointStatus.STARTING, "$label: retrying HTTP probe (${attempt + 1}/2)", lastError)
                    Thread.sleep(350)
                }
            }
            // Reached only when both attempts threw. lastError is the second attempt's exception.
            reporter(CheckpointStatus.FAILURE, "$label: HTTP exception", lastError)
        }.onFailure { reporter(CheckpointStatus.FAILURE, "$label: HTTP exception", it) }
    }
}
