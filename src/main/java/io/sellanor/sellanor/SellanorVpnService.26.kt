package io.sellanor.sellanor

import android.net.VpnService
import java.net.InetSocketAddress
import java.util.ArrayDeque
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Server selection, reconnect candidate checks, reachability probing and VPN restart handling.
// Members used here but declared elsewhere in the class:
//   private fun selectSingleServer(server: Server)
//   private fun selectDualServers(entry: Server, exit: Server)
//   fun logThrottledError(key: String, message: String, error: Throwable?, intervalMs: Long)
//   private fun buildConfigForServer(server: Server): String
//   private fun startVpn(configBuilder: () -> String)
//   private fun stopActiveSession(keepService: Boolean, keepTun: Boolean)
//   private fun createBypassSocket(): java.net.Socket
//   fun stopVpn(clearSelection: Boolean, disarmKillSwitch: Boolean)
//   private fun createDualVlessConfig(entry: Server, exit: Server): String
//   private fun measureLockdownLatency(server: Server): Int?
//   private fun serverQualityScore(server: Server): Int?
//   companion object
class SellanorVpnService : VpnService() {
    private var activeProfile: Profile = ProfileRepository.loadProfile(this)
    private val recentFailedServers = ArrayDeque<String>()

    fun normalizeReconnectCandidate(server: Server?): Server? {
        if (server == null) return null
        if (!server.isEnabled || server.id.isBlank()) return null
        val vless = server.vless ?: return null
        // An empty or blank vless host falls back to the server's ipAddress.
        val host = vless.host.orEmpty().ifBlank { server.ipAddress.orEmpty() }
        if (host.isBlank()) return null
        if (vless.port !in 1..65535) return null
        val protocol = vless.protocol?.trim()?.lowercase(Locale.US)
        val credential = when {
            // These protocols authenticate by password only; others use userId and fall back to
            // password.
            protocol in setOf("shadowsocks", "trojan", "hysteria2", "ss", "hy2") -> vless.password.orEmpty()
            else -> (vless.userId?.takeIf { it.isNotBlank() } ?: vless.password).orEmpty()
        }
        if (credential.isBlank()) return null
        // Returns the same instance when the host needs no substitution; otherwise a copy carries
        // the fallback host.
        if (host == vless.host) return server
        return server.copy(vless = vless.copy(host = host))
    }

    fun restartVpnWith(server: Server) {
        val target = normalizeReconnectCandidate(server)
        if (target == null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Skip restart: invalid server target ${server.id}")
            return
        }
        val result = runCatching {
            selectSingleServer(target)
            stopActiveSession(
                keepService = true,
                keepTun = activeProfile.isKillSwitchEnabled
            )
            // Failures are cleared before the new session starts, so a restart resets the lockdown
            // counter.
            clearRecentFailures()
            startVpn { buildConfigForServer(target) }
        }
        result.onFailure { throwable ->
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "Auto server switch failed for ${target.displayName}", throwable)
            // Keeps the selection and leaves the kill switch armed after a failed switch.
            stopVpn(clearSelection = false, disarmKillSwitch = false)
        }
    }

    private fun restartDualVpnWith(entry: Server, exit: Server) {
        selectDualServers(entry, exit)
        stopActiveSession(
            keepService = true,
            keepTun = activeProfile.isKillSwitchEnabled
        )
        clearRecentFailures()
        startVpn { createDualVlessConfig(entry, exit) }
    }

    private fun isServerReachable(
        server: Server,
        timeoutMs: Int = 2500,
        logFailure: Boolean = true
    ): Boolean {
        val host = server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        // A missing or non-positive port falls back to 443.
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isBlank()) return false
        // Caller timeouts are clamped to 600..3500 ms, e.g. 5000 becomes 3500; the defaults 2500,
        // 1800 and 1700 pass unchanged.
        val safeTimeout = timeoutMs.coerceIn(600, 3500)
        return runCatching {
            createBypassSocket().use { socket ->
                socket.soTimeout = safeTimeout
                socket.connect(InetSocketAddress(host, port), safeTimeout)
            }
            true
        }.onFailure {
            if (logFailure) {
                // The shared key limits these log entries to one per 120 seconds for all hosts.
                logThrottledError("server_reachability", "Reachability check failed for $host:$port", it, 120_000L)
            }
        }.getOrDefault(false)
    }

    private fun isServerReachableWithRetry(
        server: Server,
        attempts: Int = 1,
        intervalMs: Long = 240L,
        timeoutMs: Int = 1800,
        logFailure: Boolean = true
    ): Boolean {
        // attempts counts retries after the first probe, so attempts = 1 gives 2 probes; the floor
        // keeps at least one probe for zero or negative input.
        val maxAttempts = (attempts + 1).coerceAtLeast(1)
        repeat(maxAttempts) { index ->
            if (isServerReachable(server, timeoutMs = timeoutMs, logFailure = logFailure)) return true
            // Sleeps only between probes, never after the last one.
            if (index < maxAttempts - 1 && intervalMs > 0) {
                try {
                    Thread.sleep(intervalMs)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag for callers and gives up rather than probing
                    // again.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        return false
    }

    private fun isRussian(server: Server): Boolean {
        return server.resolvedCountryCode.equals("RU", ignoreCase = true)
    }

    private fun isLockdownLike(server: Server?): Boolean = server != null && isLockdown(server)

    fun selectBestByQuality(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        return pool
            .mapNotNull { server ->
                val score = serverQualityScore(server) ?: return@mapNotNull null
                server to score
            }
            .minByOrNull { it.second }
            ?.first
    }

    fun selectBestByQualityPreferNonRu(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        val nonRu = pool.filterNot { isRussian(it) }
        // Non-RU servers are tried first; the RU pool is built only when the pool holds any RU
        // server.
        val ru = if (nonRu.size == pool.size) emptyList() else pool.filter { isRussian(it) }
        for (candidatePool in listOf(nonRu, ru)) {
            val selected = selectBestByQuality(candidatePool)
            if (selected != null) return selected
        }
        return null
    }

    fun resolveConnectionCandidatePool(): List<Server> {
        val saved = activeProfile.savedServers.filter { it.isEnabled && !it.autoRecommended }
        val selected = listOfNotNull(activeProfile.selectedServer).filter { it.isEnabled && !it.autoRecommended }
        // On duplicate ids the saved entry wins over the selected one.
        val merged = (saved + selected).distinctBy { it.id }
        if (merged.isNotEmpty()) return merged
        return ServerCatalog.getFeaturedServers().filter { it.isEnabled && !it.autoRecommended }
    }

    private fun findFallbackServer(): Server? {
        val saved = activeProfile.savedServers
            .filter { it.vless != null && it.isEnabled && !it.autoRecommended }
        val selected = listOfNotNull(activeProfile.selectedServer)
            .filter { it.vless != null && it.isEnabled && !it.autoRecommended }
        // The selected server is considered only when no saved server qualifies.
        val candidates = if (saved.isNotEmpty()) saved else selected
        if (candidates.isEmpty()) return null

        // Order of preference: regular, then restricted non-lockdown, then lockdown servers.
        val regular = candidates.filterNot { isLockdown(it) || isRestrictedNetwork(it) }
        val restricted = candidates.filter { !isLockdown(it) && isRestrictedNetwork(it) }
        selectBestByQualityPreferNonRu(regular)?.let { return it }
        selectBestByQualityPreferNonRu(restricted)?.let { return it }
        return selectBestByQuality(candidates.filter { isLockdown(it) })
    }

    fun pickBestByPing(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        return pool.minWithOrNull(
            compareBy<Server> { if (it.ping > 0) it.ping else Int.MAX_VALUE }
                .thenBy { !it.isAvailable }
                .thenBy { it.load }
                .thenBy { it.id }
        )
    }

    private fun findBestAvailableServer(): Server? {
        val availablePool = resolveConnectionCandidatePool().filter { it.isAvailable && it.ping > 0 }
        val nonLockdown = availablePool.filterNot { isLockdown(it) }
        return pickBestByPing(if (nonLockdown.isNotEmpty()) nonLockdown else availablePool)
    }

    private fun markServerFailure(server: Server) {
        if (server.id.isBlank()) return
        synchronized(recentFailedServers) {
            recentFailedServers.addLast(server.id)
            // Keeps only the five most recent failure ids; repeated failures of one server each
            // count, so one server can fill the window.
            if (recentFailedServers.size > 5) {
                recentFailedServers.removeFirst()
            }
        }
    }

    private fun clearRecentFailures() {
        synchronized(recentFailedServers) {
            recentFailedServers.clear()
        }
    }

    private fun shouldEngageLockdown(): Boolean {
        synchronized(recentFailedServers) {
            // Lockdown engages once the window is full, i.e. after five failures with no clearing
            // restart in between.
            return recentFailedServers.size >= 5
        }
    }

    private fun findBestLockdownServer(): Server? {
        val pool = resolveConnectionCandidatePool()
            .filter { isLockdown(it) && !it.autoRecommended }
        val featuredPool = ServerCatalog.getFeaturedServers()
            .filter { it.isEnabled && isLockdown(it) && !it.autoRecommended }
        val merged = (pool + featuredPool).distinctBy { it.id }
        if (merged.isEmpty()) return null

        val measured = merged.map { server ->
            val storedPing = server.ping.takeIf { it > 0 }
            // Stored ping is used when positive; otherwise latency is measured, and an
            // unmeasurable server sorts last.
            val latency = storedPing ?: measureLockdownLatency(server) ?: Int.MAX_VALUE
            server to latency
        }.sortedBy { it.second }

        // Try a short list of low-latency candidates and pick the first one that actually connects.
        val connectCandidate = measured
            .take(8)
            .firstOrNull { (server, _) ->
                isServerReachableWithRetry(server, attempts = 1, intervalMs = 160L, timeoutMs = 1700, logFailure = false)
            }
        if (connectCandidate != null) return connectCandidate.first

        // If none of the nearest candidates responded, fall back to the measured minimum.
        val fallback = measured.firstOrNull { it.second < Int.MAX_VALUE }?.first ?: measured.firstOrNull()?.first
        if (fallback != null) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "No reachable lockdown server from probe; using best fallback ${fallback.displayName}"
            )
        }
        return fallback
    }

    private suspend fun pickLowestLatencyServer(
        usageTypeHint: ConnectionType? = null,
        current: Server? = null
    ): Server? = withContext(Dispatchers.IO) {
        // With no current server every candidate is kept.
        pickBestByPing(resolveConnectionCandidatePool().filter { it.id != current?.id })
    }

}
