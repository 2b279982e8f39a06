package io.sellanor.sellanor

import android.net.VpnService
import android.util.Log
import io.sellanor.sellanor.data.UserPreferences
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.math.min

class SellanorVpnService : VpnService() {
    lateinit var activeProfile: Profile
    private var lastSelectedServer: io.sellanor.sellanor.Server? = null
    private var currentPresetSnapshot: ConnectionPreset? = null

    /**
     * Picks the candidate with the lowest measured latency. Unreachable hosts are skipped, ties
     * keep the earlier entry, and the result is null if every probe fails.
     */
    private fun pickBestDnsPair(candidates: List<Pair<String, String>>): Pair<String, String>? {
        var best: Pair<String, String>? = null
        var bestLatency = Int.MAX_VALUE
        for ((host, label) in candidates) {
            val latency = measureDnsLatency(host, 53) ?: continue
            if (latency < bestLatency) {
                best = host to label
                bestLatency = latency
            }
        }
        return best
    }

    private fun measureDnsLatency(host: String, port: Int): Int? {
        if (host.isBlank()) return null
        return try {
            val startNs = System.currentTimeMillis()
            // Latency is the time to open a TCP connection to the host and port, not a DNS query
            // round trip. Connect and read are each bounded at 1.5 s.
            createBypassSocket().use { socket ->
                socket.soTimeout = 1_500
                socket.connect(InetSocketAddress(host, port), 1_500)
            }
            (System.currentTimeMillis() - startNs).coerceAtLeast(1L).toInt()
        } catch (throwable: Exception) {
            logThrottledError(
                key = "dns_latency",
                message = "DNS latency probe failed for $host:$port",
                error = throwable,
                intervalMs = 60_000L
            )
            null
        }
    }

    private fun resolveTargetServer(): Server? {
        // A server chosen earlier in this service wins over the profile's selection.
        val selected = lastSelectedServer ?: activeProfile.selectedServer
        if (selected == null) {
            return findBestAvailableServer() ?: findFallbackServer() ?: findBestLockdownServer()
        }

        // A server the user picked explicitly is used as-is. Only an auto-recommended one is
        // re-evaluated against the pool.
        if (!selected.autoRecommended) {
            return selected
        }

        val pool = resolveConnectionCandidatePool()
        // The currently selected server is excluded, so auto selection always moves to a different
        // server when one qualifies.
        val others = pool.filter { it.isEnabled && it.vless != null && it.id != selected.id }
        if (others.isEmpty()) {
            return findBestAvailableServer() ?: findFallbackServer() ?: findBestLockdownServer()
        }

        val strictPool = others.filter { !it.isLockdown && it.isAvailable }
        val relaxedPool = others.filter { !it.isLockdown }
        val strictPingPool = strictPool.filter { it.ping > 0 }
        // Tried in order: available servers with a ping, then available ones, then any
        // non-lockdown server with a ping, then quality ranking. Lockdown servers are reached only
        // through the final fallback chain.
        var resolved = pickBestByPing(strictPingPool)
            ?: pickBestByPing(strictPool)
            ?: pickBestByPing(relaxedPool.filter { it.ping > 0 })
            ?: selectBestByQualityPreferNonRu(relaxedPool)

        if (resolved != null && resolved.id != selected.id) {
            Log.e(
                "SELLANOR_TRACE",
                "autoSelector selected=${selected.id} resolved=${resolved.id}"
            )
        }

        if (resolved == null) {
            resolved = findBestAvailableServer() ?: findFallbackServer() ?: findBestLockdownServer()
        }
        return resolved
    }

    private fun resolveDnsServers(isWifi: Boolean, server: Server): List<String> {
        // Lockdown returns before the preset snapshot is computed or cached.
        if (server.isLockdownLike()) return listOf("1.1.1.1", "8.8.8.8")
        // The preset is resolved once and reused on later calls.
        val preset = currentPresetSnapshot ?: resolveEffectivePreset().also { currentPresetSnapshot = it }
        val targetServers = getTargetDnsServers(isWifi)
        val presetServers = resolveDnsServers(preset)
        // Order sets priority: with DPI rules the public resolvers go first, then preset servers,
        // then network servers. distinct keeps the first occurrence, and take(6) drops the tail.
        val resolved = buildList {
            if (hasDpiRules(activeProfile)) {
                addAll(listOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4"))
            }
            addAll(presetServers)
            addAll(targetServers)
        }
            .distinct()
            .let { filterRoutableDnsServers(it) }
            .let { filterDnsByPreference(it) }
            .takeIf { it.isNotEmpty() }
            ?: listOf("1.1.1.1", "8.8.8.8")
        val selected = resolved.take(6)
        Log.e(
            "SELLANOR_TRACE",
            "resolveDnsServers wifi=$isWifi selected=${selected.joinToString(",")}"
        )
        return selected
    }

    private fun filterRoutableDnsServers(entries: List<String>): List<String> {
        return entries.filter { raw ->
            val address = runCatching { InetAddress.getByName(raw) }.getOrNull() ?: return@filter false
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress
            ) {
                return@filter false
            }
            val bytes = address.address
            if (address is Inet4Address && bytes.size == 4) {
                // Carrier-grade NAT range 100.64.0.0/10
                val first = bytes[0].toInt() and 0xFF
                val second = bytes[1].toInt() and 0xFF
                if (first == 100 && second in 64..127) return@filter false
            } else if (bytes.size == 16) {
                // IPv6 unique local addresses fc00::/7
                val first = bytes[0].toInt() and 0xFF
                // Masking the low bit matches a first byte of 0xFC or 0xFD.
                if (first and 0xFE == 0xFC) return@filter false
            }
            true
        }
    }

    private fun resolveParallelServerPool(profile: Profile): List<Server> {
        val candidates = buildList {
            addAll(profile.savedServers)
            profile.selectedServer?.let { add(it) }
            addAll(ServerCatalog.featuredServers)
        }
        // distinctBy keeps the first copy, so a saved server wins over the selected or featured
        // entry with the same id.
        return candidates
            .distinctBy { it.id }
            .filter { it.isEnabled && it.vless != null }
    }

    private fun resolveParallelAppMappings(
        raw: Map<String, String>,
        pool: List<Server>
    ): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val serverById = pool.associateBy { it.id }
        val result = mutableMapOf<String, String>()
        raw.forEach { (packageName, value) ->
            val resolved = when {
                // Mapping values are "auto", "country:<code>", or a literal server id. Any result
                // not in the pool is dropped and logged.
                value == "auto" -> resolveAutoParallelServer(pool)?.id
                value.startsWith("country:") -> {
                    val countryCode = value.removePrefix("country:")
                    resolveBestServerForCountry(countryCode, pool)?.id
                }
                else -> value
            }
            if (resolved != null && serverById.containsKey(resolved)) {
                result[packageName] = resolved
            } else {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Parallel mapping dropped for $packageName -> $value (resolved=$resolved)"
                )
            }
        }
        return result
    }

    private fun resolveAutoParallelServer(pool: List<Server>): Server? {
        val primary = resolveTargetServer()
        // The primary target is reused only if it belongs to the parallel pool.
        if (primary != null && pool.any { it.id == primary.id }) {
            return primary
        }
        return pickBestServer(pool)
    }

    private fun resolveBestServerForCountry(countryCode: String, pool: List<Server>): Server? {
        val normalized = countryCode.uppercase(Locale.getDefault())
        val candidates = pool.filter { it.resolvedCountryCode.equals(normalized, ignoreCase = true) }
        return pickBestServer(candidates)
    }

    private fun pickBestServer(servers: List<Server>): Server? {
        if (servers.isEmpty()) return null
        // A ping of 0 or less counts as unmeasured. With no measured server, list order decides.
        val withPing = servers.filter { it.ping > 0 }
        return if (withPing.isNotEmpty()) {
            withPing.minBy { it.ping }
        } else {
            servers.firstOrNull()
        }
    }

    private fun resolveMtuDefaults(networkType: ConnectionType?): Pair<IntRange, Int> {
        return when (networkType) {
            ConnectionType.WIFI -> IntRange(1280, 1480) to 1420
            ConnectionType.CELLULAR -> IntRange(1280, 1440) to 1360
            ConnectionType.ETHERNET -> IntRange(1280, 1480) to 1420
            else -> IntRange(1280, 1460) to 1400
        }
    }

    private fun resolveMtuRange(networkType: ConnectionType?, server: Server?): IntRange {
        val defaults = resolveMtuDefaults(networkType)
        val base = defaults.first
        if (server == null || !server.isLockdownLike()) return base
        return when (server.lockdownLevel) {
            // Stricter lockdown levels pin the MTU to exactly 1280.
            io.sellanor.sellanor.LockdownLevel.AGGRESSIVE -> IntRange(1280, 1280)
            io.sellanor.sellanor.LockdownLevel.EXTREME -> IntRange(1280, 1280)
            io.sellanor.sellanor.LockdownLevel.SOFT -> IntRange(
                base.first,
                min(base.last, 1350)
            )
            else -> base
        }
    }

    private fun resolveMtu(server: Server?, networkType: ConnectionType?): Int {
        val defaults = resolveMtuDefaults(networkType)
        val fallback = defaults.second
        val range = resolveMtuRange(networkType, server)
        // A manual value outside 900..2000 is ignored, not clamped. For example, 1500 on cellular
        // becomes 1440.
        val manual = activeProfile.advancedMtu.takeIf { it in 900..2000 }
            ?.coerceIn(range)
        val auto = if (activeProfile.autoMtuEnabled) {
            UserPreferences.getAutoMtu(applicationContext, networkType)
        } else {
            null
        }
        val autoSafe = if (activeProfile.autoMtuEnabled) {
            fallback.coerceIn(range)
        } else {
            null
        }
        val ruMode = auto?.coerceIn(range)
        // With auto MTU on, manual is never used: the stored auto value wins, else the network
        // default. For example, cellular with SOFT lockdown gives 1360 clamped to 1350.
        val mtu = ruMode ?: autoSafe ?: manual ?: fallback.coerceIn(range)
        val legacyDpi = activeProfile.dpiEnabled &&
            activeProfile.dpiMode == DpiMode.LEGACY_SELECTED &&
            hasDpiRules(activeProfile)
        val hasYoutubeRules = buildRuntimeDpiDomainList(activeProfile).any { isYoutubeDpiRule(it) } ||
            resolvePackageIds(activeProfile.dpiSelectedApps).any { isYoutubePackage(it) }
        // Cap the MTU in legacy DPI mode; YouTube rules allow a higher ceiling
        if (legacyDpi && !activeProfile.gamingRoutingEnabled) {
            return mtu.coerceIn(1280, if (hasYoutubeRules) 1460 else 1380)
        }
        return mtu
    }

    private fun isLockdownActive(): Boolean = (lastSelectedServer ?: activeProfile.selectedServer).isLockdownLike()

    private fun buildExcludedDomainList(profile: Profile): List<String> {
        if (isLockdownActive()) return emptyList()
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            return emptyList()
        }
        val safeExcluded = sanitizeRuGuardExcludedApps(profile)
        val ruPackages = if (profile.ruAppGuardEnabled) {
            defaultExcludedApps + collectRuPackages()
        } else {
            emptyList()
        }
        val excluded = when (profile.smartRoutingMode) {
            SmartRoutingMode.AUTO -> ruPackages
            SmartRoutingMode.MANUAL -> safeExcluded
            SmartRoutingMode.COMBINED -> ruPackages + safeExcluded
            SmartRoutingMode.BYPASS -> safeExcluded
            SmartRoutingMode.FULL -> emptyList()
        }
        val prioritized = profile.prioritizedApps
            .map { normalizeServiceRuleKey(it) }
            .toSet()
        return excluded
            .distinct()
            .filter { normalizeServiceRuleKey(it) !in prioritized }
            .flatMap { resolveServiceDomainRules(it) }
            .distinct()
    }

    private fun buildPrioritizedDomainList(profile: Profile): List<String> {
        if (isLockdownActive()) return emptyList()
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            return emptyList()
        }
        val prioritized = when (profile.smartRoutingMode) {
            SmartRoutingMode.MANUAL,
            SmartRoutingMode.COMBINED -> profile.prioritizedApps
            else -> emptyList()
        }
        return prioritized
            .distinct()
            .flatMap { resolveServiceDomainRules(it) }
            .distinct()
    }
}
