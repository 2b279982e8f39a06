package io.sellanor.sellanor

import android.net.VpnService
import io.sellanor.sellanor.vpn.RealityEdgeOverride
import java.net.InetSocketAddress
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SellanorVpnService : VpnService() {

    /**
     * SupervisorJob keeps one failing child from cancelling the rest.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var activeProfile: Profile = Profile()
    private var lastKnownNetworkType: ConnectionType? = null
    private var cachedEdgeServerId: String? = null
    private var cachedEdgeNetwork: ConnectionType? = null
    private var cachedEdgeOverride: RealityEdgeOverride? = null
    private var cachedEdgeAt: Long = 0L
    private var multipathBoostJob: Job? = null
    private var multipathBoostUntil: Long = 0L
private suspend fun performSmartWarmup(server: Server, profile: Profile, reason: String) {
        val vless = server.vless ?: return
        val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
        // resolveCdnEdgeOverride checks activeProfile again, so both the given profile and the
        // active one must allow the override.
        val edgeOverride = if (profile.cdnEdgeEnabled && profile.encryptionLevel != EncryptionLevel.FAST) {
            resolveCdnEdgeOverride(server, networkType)
        } else {
            null
        }
        val dialHost = orNullIfBlank(edgeOverride?.dialAddress) ?: vless.host
        if (dialHost.isBlank()) return
        // The SNI falls back from the override name to the server's SNI, then to the dial host.
        val sniName = orNullIfBlank(edgeOverride?.serverName)
            ?: vless.sni
            ?: vless.host
        val security = vless.security?.lowercase(Locale.getDefault())
        // The TLS probe runs only for plain TLS. Reality metadata is excluded even when security
        // is "tls".
        val isTls = security == "tls" && !isRealityMeta(vless)
        val port = vless.port

        val tcpOk = warmupTcp(dialHost, port, timeoutMs = 1200)
        // A TLS probe is attempted only after TCP succeeds.
        val tlsOk = if (tcpOk && isTls) {
            warmupTls(dialHost, port, serverName = sniName, timeoutMs = 1200)
        } else {
            false
        }

        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "Smart warmup[$reason] server=${server.displayName} tcp=$tcpOk tls=$tlsOk dial=$dialHost sni=${sniName.ifBlank { "default" }}"
        )
    }

private suspend fun warmupTcp(host: String, port: Int, timeoutMs: Int): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                createBypassSocket().use { socket ->
                    socket.soTimeout = timeoutMs
                    socket.connect(InetSocketAddress(host, port), timeoutMs)
                }
                true
            } catch (t: Throwable) {
                // Failures are logged at most once per 15 s for each key.
                logThrottledError("warmup_tcp", "Warmup TCP failed for $host:$port", t, intervalMs = 15_000L)
                false
            }
        }
    }

private suspend fun warmupTls(host: String, port: Int, serverName: String, timeoutMs: Int): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val raw = createBypassSocket().also { s ->
                    s.soTimeout = timeoutMs
                    s.connect(InetSocketAddress(host, port), timeoutMs)
                }
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // autoClose is true, so closing the SSL socket also closes the raw socket.
                val ssl = factory.createSocket(raw, host, port, true) as SSLSocket
                ssl.soTimeout = timeoutMs
                // IP literals are not valid SNI host names, so the default server name is left in
                // place for them.
                if (!serverName.isBlank() && !isIpLiteral(serverName)) {
                    val params = ssl.sslParameters
                    params.serverNames = listOf(SNIHostName(serverName))
                    ssl.sslParameters = params
                }
                ssl.startHandshake()
                ssl.close()
                true
            } catch (t: Throwable) {
                logThrottledError("warmup_tls", "Warmup TLS failed for $host:$port (sni=${serverName.ifBlank { "default" }})", t, intervalMs = 15_000L)
                false
            }
        }
    }

    private fun scheduleMultipathBoost(reason: String) {
        val p = activeProfile
        if (!p.multiPathEnabled || !p.batterySaveMultipathEnabled) return
        val until = System.currentTimeMillis() + 90_000L
        // Each call moves the end of the boost to 90 s from now. The earlier timer is cancelled,
        // so only the latest one ends the boost.
        if (until <= multipathBoostUntil) return
        multipathBoostUntil = until
        updateCellularRequest()
        refreshUnderlyingNetworks()
        multipathBoostJob?.cancel()
        multipathBoostJob = serviceScope.launch {
            delay(90_000L)
            // This re-check keeps a timer from ending a boost that was extended in the meantime.
            if (System.currentTimeMillis() >= multipathBoostUntil) {
                multipathBoostUntil = 0L
                updateCellularRequest()
                refreshUnderlyingNetworks()
            }
        }
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Battery-save multipath boost: $reason")
    }

    private fun resolveCdnEdgeOverride(server: Server, networkType: ConnectionType?): RealityEdgeOverride? {
        val profile = activeProfile
        if (!profile.cdnEdgeEnabled) return null
        if (profile.encryptionLevel == EncryptionLevel.FAST) return null
        val meta = server.vless ?: return null
        if (!isRealityMeta(meta)) return null

        val now = System.currentTimeMillis()
        val cached = cachedEdgeOverride
        // A cached override is reused only for the same server id and network type, and only
        // within 15 minutes.
        if (cached != null &&
            cachedEdgeServerId == server.id &&
            cachedEdgeNetwork == networkType &&
            now - cachedEdgeAt < 15 * 60 * 1000L
        ) {
            return cached
        }

        // During startup nothing is probed: only the first SNI candidate is used and the dial
        // address stays default. This unprobed result is cached like a probed one for the full 15
        // minutes.
        if (isStartupInProgress()) {
            val fallbackSni = resolveCdnSniCandidates(profile, meta).firstOrNull()
            val fallback = RealityEdgeOverride(serverName = fallbackSni, dialAddress = null)
            val hasOverride = !fallback.serverName.isNullOrBlank()
            if (hasOverride) {
                cachedEdgeOverride = fallback
                cachedEdgeServerId = server.id
                cachedEdgeNetwork = networkType
                cachedEdgeAt = now
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "CDN edge startup fast-path: probe postponed (sni=${fallback.serverName})")
                return fallback
            }
            // A null override is not served from the cache, so the next call resolves again.
            cachedEdgeOverride = null
            cachedEdgeServerId = null
            cachedEdgeNetwork = null
            cachedEdgeAt = now
            return null
        }

        val sniCandidates = resolveCdnSniCandidates(profile, meta)
        val selectedSni = pickBestSniCandidate(sniCandidates)
        val selectedDial = pickBestDialAddress(meta)
        val override = RealityEdgeOverride(serverName = selectedSni, dialAddress = selectedDial)
        val hasOverride = !override.serverName.isNullOrBlank() || !override.dialAddress.isNullOrBlank()
        if (!hasOverride) {
            cachedEdgeOverride = null
            cachedEdgeServerId = null
            cachedEdgeNetwork = null
            cachedEdgeAt = now
            return null
        }
        cachedEdgeOverride = override
        cachedEdgeServerId = server.id
        cachedEdgeNetwork = networkType
        cachedEdgeAt = now
        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "CDN edge selected: sni=${override.serverName ?: "default"} dial=${override.dialAddress ?: "default"}"
        )
        return override
    }

    private fun resolveCdnSniCandidates(profile: Profile, meta: VlessMeta): List<String> {
        // A blank candidate list falls back to the server's SNI, then to its host.
        val raw = profile.cdnEdgeSniCandidates.trim().ifBlank {
            (meta.sni?.takeIf { it.isNotBlank() } ?: meta.host)
        }
        return raw.split(',', ';', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { isIpLiteral(it) }
            .distinct()
            .take(4)
    }

    private fun pickBestSniCandidate(candidates: List<String>): String? {
        if (candidates.isEmpty()) return null
        // A single candidate is returned without probing.
        if (candidates.size == 1) return candidates.first()
        var bestHost: String? = null
        var bestLatency = Long.MAX_VALUE
        for (host in candidates) {
            val latency = probeHostLatency(host = host, port = 443, timeoutMs = 900)
            // A latency below 1 is never chosen, and on a tie the earlier candidate stays. If no
            // probe gives a usable value, the first candidate is returned.
            if (latency in 1 until bestLatency) {
                bestLatency = latency
                bestHost = host
            }
        }
        return bestHost ?: candidates.first()
    }
}
