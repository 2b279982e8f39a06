/*
 * Runs a background check of the last connected server that has VLESS settings: first whether any
 * probe URL answers through a local SOCKS proxy, then the round-trip time to the server itself.
 * doWork decides whether to go on, probeAvailabilityViaProxy gives the yes/no answer, and
 * measureIcmpPing gives the latency, which is only measured once the probe has succeeded. The
 * outcome is only written to DiagnosticsLogger.
 */
package io.sellanor.sellanor.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.github.callefen.icmp4a.Icmp4a
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import io.sellanor.sellanor.Server
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.util.PingUtils
import io.sellanor.sellanor.vpn.TrafficShaper
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class PingSweepWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val shaper = TrafficShaper(500L, 65536L)
    private val icmp = Icmp4a()

    private val proxyClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxy(java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)))
            .callTimeout(1800, TimeUnit.MILLISECONDS)
            .connectTimeout(1800, TimeUnit.MILLISECONDS)
            .readTimeout(1800, TimeUnit.MILLISECONDS)
            .writeTimeout(1800, TimeUnit.MILLISECONDS)
            .build()
    }

    override suspend fun doWork(): Result {
        // Without a saved server, or with one whose vless is null, there is nothing to check and
        // the run ends at once.
        val server = UserPreferences.getLastConnectedServer(applicationContext)
            ?.takeIf { it.vless != null }
            ?: return Result.success()

        // The shaper is asked about a 1024-byte budget; if it says to throttle, the run ends
        // before any network traffic.
        if (shaper.shouldThrottle(1024L)) {
            return Result.success()
        }

        // Without a working proxy path, the ping is skipped and only a warning is logged.
        val isAvailable = probeAvailabilityViaProxy()
        if (!isAvailable) {
            DiagnosticsLogger.log(
                level = LogLevel.WARN,
                tag = "PingSweepWorker",
                message = "Proxy path unavailable for ${server.displayName}",
            )
            return Result.success()
        }

        val pingMs = measureIcmpPing(server)
        if (pingMs != null) {
            DiagnosticsLogger.log(
                level = LogLevel.INFO,
                tag = "PingSweepWorker",
                message = "Availability=ok, ping=${pingMs}ms for ${server.displayName}",
            )
        } else {
            DiagnosticsLogger.log(
                level = LogLevel.INFO,
                tag = "PingSweepWorker",
                message = "Availability=ok, ping unavailable for ${server.displayName}",
            )
        }
        // Every exit of doWork returns success, so a failed probe or ping never asks WorkManager
        // for a retry.
        return Result.success()
    }

    /**
     * Tries the URLs in order and stops at the first 2xx response; the no-cache headers ask for a
     * fresh response rather than a cached one.
     */
    private fun probeAvailabilityViaProxy(): Boolean {
        val probeUrls = listOf(
            PROXY_PROBE_URL,
            PROXY_PROBE_FALLBACK_URL,
        )
        probeUrls.forEach { url ->
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .build()
                // use closes the response on both paths, and a non-2xx answer falls through to the
                // next URL just like an exception.
                FirebasePerfOkHttpClient.execute(proxyClient.newCall(request)).use { response ->
                    if (response.isSuccessful) {
                        return true
                    }
                }
            } catch (_: Exception) {
                // Try next probe endpoint.
            }
        }
        return false
    }

    /**
     * Takes the VLESS host when it is non-blank, otherwise ipAddress; if sanitizing gives null, no
     * ping is tried. Icmp4a is tried first with 1200 as the timeout, and a thrown error or a
     * non-Success result falls back to PingUtils.systemPing. A result of 0 is raised to 1 and -1
     * becomes null.
     */
    private fun measureIcmpPing(server: Server): Int? {
        val host = PingUtils.sanitizeHostToken(
            server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        ) ?: return null

        val icmp4aResult = runCatching { icmp.ping(host, 1200) }
            .getOrNull()
            ?.let { status ->
                when (val result = status.result) {
                    is Icmp4a.PingResult.Success -> result.ms.toLong()
                    else -> null
                }
            }

        // Negative values from the system ping mean no reply.
        return (icmp4aResult ?: PingUtils.systemPing(host, 1200))
            .takeIf { it >= 0L }
            ?.coerceAtLeast(1L)
            ?.toInt()
    }

    private companion object {
        const val TAG = "PingSweepWorker"
        const val PROXY_PROBE_URL = "https://www.gstatic.com/generate_204"
        const val PROXY_PROBE_FALLBACK_URL = "https://speed.cloudflare.com/cdn-cgi/trace"
    }
}
