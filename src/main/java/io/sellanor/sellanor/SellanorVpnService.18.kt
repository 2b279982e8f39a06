package io.sellanor.sellanor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.sellanor.sellanor.vpn.service.ProxyHealthState
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request

class SellanorVpnService : VpnService() {
    companion object {
        private val _isRunning = MutableStateFlow(false)
    }

    @Volatile
    private var activeCoreSocksPort = 0
    private val proxyHealthState = ProxyHealthState()

    // Last selected server, used for latency measurement.
    private var lastSelectedServer: Server? = null

    private var lastBaseNetwork: Network? = null

// DUAL: выбранная пара серверов (вход/выход)
    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null

    private lateinit var activeProfile: Profile

    private fun runBypassHttpProbe(
        url: String,
        label: String,
        reporter: (CheckpointStatus, String, Throwable?) -> Unit,
        previewBody: Boolean
    ) {
        reporter(CheckpointStatus.STARTING, "$label: HTTP GET $url", null)
        // Prefer the stored base network over the currently active one. Network.openConnection
        // binds the request to that network.
        val network = lastBaseNetwork ?: connectivity.activeNetwork
        if (network == null) {
            reporter(CheckpointStatus.FAILURE, "$label: no base network available", null)
            return
        }
        // The elapsed time covers connect, response headers and, when previewBody is set, the body
        // read.
        val start = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            connection = network.openConnection(URL(url)) as? HttpURLConnection
            if (connection == null) {
                reporter(CheckpointStatus.FAILURE, "$label: unable to create connection", null)
                return
            }
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.connectTimeout = 9000
            connection.readTimeout = 9000
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Connection", "close")
            val code = connection.responseCode
            val bodySnippet = if (previewBody) {
                // Codes 200..399 read the normal stream; other codes read errorStream, which may
                // be null.
                val stream = if (code in 200..399) connection.inputStream else connection.errorStream
                readStreamPreview(stream)
            } else null
            val elapsed = System.currentTimeMillis() - start
            // Only 2xx counts as success, so a 3xx left after redirects is reported as a failure.
            val status = if (code in 200..299) CheckpointStatus.SUCCESS else CheckpointStatus.FAILURE
            val message = buildString {
                append("$label: HTTP $code in ${elapsed}ms")
                // A blank or absent body is left out of the message.
                bodySnippet?.takeIf { it.isNotBlank() }?.let { append(" body: ${it.take(200)}") }
            }
            reporter(status, message, null)
        } catch (t: Throwable) {
            reporter(CheckpointStatus.FAILURE, "$label: HTTP exception", t)
        } finally {
            // A failing disconnect must not replace the result already reported.
            runCatching { connection?.disconnect() }
        }
    }

    private fun probeProxyLatency(proxyPathOnly: Boolean = false): Int? {
        if (!_isRunning.value) return null
        // tryBeginProbe refuses while another probe is running, so overlapping callers get null
        // rather than a second probe. Every return after this point still reaches finishProbe in
        // the finally block.
        if (!proxyHealthState.tryBeginProbe()) return null
        return try {
            // Returning null here still runs the finally block, so the probe slot is released.
            if (!allowTraffic(2048)) return null

// baseline: сырой TCP до конечной точки сервера, если явно не просили proxy-only
            if (!proxyPathOnly) {
                val server = lastSelectedServer ?: activeProfile.selectedServer
                val endpoint = server?.let { resolveServerEndpoint(it) }
                if (endpoint != null) {
                    val directMs = tcpConnectLatency(endpoint.first, endpoint.second, 4000).toInt()
                    // Raw TCP connect time is used only when it is positive; otherwise fall
                    // through to the HTTP probe through the local SOCKS port.
                    if (directMs > 0) return directMs
                }
            }

            val client = proxyHttpClientForPort(activeCoreSocksPort)
            val targets = listOf(
                "https://www.gstatic.com/generate_204",
                "https://speed.cloudflare.com/cdn-cgi/trace"
            )
            for (url in targets) {
                val start = System.currentTimeMillis()
                val ok = FirebasePerfOkHttpClient.execute(
                    client.newCall(
                        Request.Builder()
                            .url(url)
                            .get()
                            .header("Cache-Control", "no-cache")
                            .header("Connection", "keep-alive")
                            .build()
                    )
                ).use { resp ->
                    if (resp.isSuccessful) (System.currentTimeMillis() - start).coerceAtLeast(1).toInt()
                    else null
                }
                // The first target that answers 2xx wins. A non-2xx answer tries the next URL, and
                // if none succeed the result is null.
                if (ok != null) return ok
            }
            null
        } catch (error: Throwable) {
            logThrottledError("proxy_probe", "Proxy probe failed", error, 30_000L)
            null
        } finally {
            proxyHealthState.finishProbe()
        }
    }

    private fun describeTransports(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "null"
        val parts = mutableListOf<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) parts += "WIFI"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) parts += "CELLULAR"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) parts += "VPN"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) parts += "ETHERNET"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) parts += "BT"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) parts += "LOWPAN"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) parts += "USB"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) parts += "WIFI_AWARE"
        // "null" means no capabilities object; "UNKNOWN" means none of the listed transports
        // matched.
        return if (parts.isEmpty()) "UNKNOWN" else parts.joinToString(",")
    }

    private fun describeCapabilities(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "null"
        val parts = mutableListOf<String>()
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) parts += "INTERNET"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) parts += "VALIDATED"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) parts += "NOT_METERED"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) parts += "NOT_VPN"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)) parts += "TRUSTED"
        // NOT_SUSPENDED is reported under the label ACTIVE.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) parts += "ACTIVE"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) parts += "FOREGROUND"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)) {
            parts += "TMP_NOT_METERED"
        }
        return if (parts.isEmpty()) "none" else parts.joinToString(",")
    }

    private fun describeLinkProperties(lp: LinkProperties?): String {
        if (lp == null) return "null"
        val addresses = lp.linkAddresses.joinToString { address ->
            val host = address.address?.hostAddress ?: address.address
            "$host/${address.prefixLength}"
        }
        val dnsServers = lp.dnsServers.joinToString { dns -> dns.hostAddress ?: dns.toString() }
        // The MTU is only read on Q and later. Both -1 and a non-positive value show as n/a.
        val mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) lp.mtu else -1
        val mtuText = if (mtu > 0) mtu.toString() else "n/a"
        return "addr=[$addresses] dns=[$dnsServers] mtu=$mtuText"
    }

    private fun readStreamPreview(stream: InputStream?, limitBytes: Int = 200): String? {
        if (stream == null) return null
        return try {
            stream.bufferedReader().use { reader ->
                val text = reader.readText()
                // A blank body yields null, the same as a missing stream. The limit counts
                // characters, not bytes.
                if (text.isBlank()) null else text.take(limitBytes)
            }
        } catch (error: Throwable) {
            // Read errors are logged at most about once a minute and give null, not an exception.
            logThrottledError("stream_preview", "Failed to read HTTP preview body", error, 60_000L)
            null
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel("vpn_channel_v2", "Sellanor VPN", NotificationManager.IMPORTANCE_LOW).apply {
            description = "VPN Connection Status"
            setSound(null, null)
            enableVibration(false)
        }
        val lockdownChannel = NotificationChannel("lockdown_alerts", "Lockdown alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Critical connection alerts"
            setSound(null, null)
            enableVibration(false)
        }
        // A failed delete must not stop the channels below from being created.
        runCatching { notificationManager.deleteNotificationChannel("server_events") }
        val eventsChannel = NotificationChannel("server_events", "Connection Events", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Events for VPN server connection state"
            setSound(null, null)
            enableVibration(false)
        }
        notificationManager.createNotificationChannel(channel)
        notificationManager.createNotificationChannel(lockdownChannel)
        notificationManager.createNotificationChannel(eventsChannel)
    }

    private fun startSingleConnection(profile: Profile, server: Server) {
        clearNotificationPauseState()
        setActiveProfileFromIntent(profile)
        selectSingleServer(server)
        // Selection is updated before the old session stops, so the startVpn builder sees the new
        // server. Whether the tun is kept across the restart follows the profile's kill switch.
        stopActiveSession(keepService = true, keepTun = profile.isKillSwitchEnabled)
        startVpn { buildConfigForServer(server) }
    }

    private fun startDualConnection(profile: Profile, entry: Server, exit: Server) {
        clearNotificationPauseState()
        setActiveProfileFromIntent(profile)
        selectDualServers(entry, exit)
        stopActiveSession(keepService = true, keepTun = profile.isKillSwitchEnabled)
        startVpn { createDualVlessConfig(entry, exit) }
    }


    private fun startDefaultConnection(profile: Profile) {
        clearNotificationPauseState()
        setActiveProfileFromIntent(profile)
        // Clear any dual pair so a default start does not keep a stale entry or exit server.
        lastDualEntryServer = null
        lastDualExitServer = null
        updateConnectedServer(null)
        stopActiveSession(keepService = true, keepTun = profile.isKillSwitchEnabled)
        startVpn { loadDefaultConfig() }
    }

    private fun handleWarmupAction(intent: Intent?, profile: Profile, startId: Int): Int {
        val server = intent.extractServer("io.sellanor.sellanor.SERVER")
        // Warmup only runs while the VPN is down.
        if (server != null && !_isRunning.value) {
            setActiveProfileFromIntent(profile)
            val reason = intent?.getStringExtra("io.sellanor.sellanor.WARM_REASON") ?: "ui"
            scheduleSmartWarmup(server, profile, reason, startId)
        } else if (!_isRunning.value) {
            // With no server and the VPN down, stop the service, but only if startId is still the
            // latest start. When the VPN is running nothing is done here.
            stopSelfResult(startId)
        }
        // The service is not recreated by the system after being killed for this start.
        return START_NOT_STICKY
    }
}
