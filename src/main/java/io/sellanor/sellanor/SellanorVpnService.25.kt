package io.sellanor.sellanor

import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.VpnService
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SellanorVpnService : VpnService() {

    private fun resolveInstalledTelegramPackages(): List<String> {
        val pm = packageManager
        // If listing apps fails, the result is empty and no package is matched.
        val packages = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        return packages
            .mapNotNull { info ->
                val packageName = info.packageName
                val pkgLower = packageName.lowercase(Locale.getDefault())
                // If the label can't be read it becomes empty, so only the package name decides
                // the match.
                val label = runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault("")
                val labelLower = label.lowercase(Locale.getDefault())
                val hintMatch = TELEGRAM_PACKAGE_HINTS.any { hint ->
                    pkgLower == hint || pkgLower.startsWith("$hint.")
                } || pkgLower.contains("telegram") || labelLower.contains("telegram")
                if (hintMatch) packageName else null
            }
            .distinct()
    }

    private fun collectRuPackages(): List<String> {
        val pm = packageManager
        val packages = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        return packages
            .mapNotNull { info ->
                val label = pm.getApplicationLabel(info).toString()
                val labelLower = label.lowercase(Locale.getDefault())
                val pkgLower = info.packageName.lowercase(Locale.getDefault())
                // Matches a "ru." prefix, a ".ru" suffix or a ".ru." segment, so "ru.example.app"
                // and "com.shop.ru" both qualify.
                val ruToken = pkgLower.endsWith(".ru") ||
                    pkgLower.startsWith("ru.") ||
                    pkgLower.contains(".ru.")

                val ruLabel = labelLower.endsWith(".ru") || labelLower.startsWith("ru ")
                if (ruToken || ruLabel) info.packageName else null
            }
            .distinct()
    }

    private fun applyDisallowedApps(builder: Builder, packages: List<String>) {
        packages.forEach { packageName ->
            try {
                // A missing package is logged and skipped; the remaining packages are still
                // applied.
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                logThrottledError(
                    key = "app_not_found",
                    message = "App package not found for disallow list: $packageName",
                    error = e,
                    intervalMs = 60_000L
                )
            }
        }
    }

    private fun applyAllowedApps(builder: Builder, packages: List<String>) {
        // The service's own package is filtered out so it never lands on the allow list. Inside
        // filterNot, packageName still refers to the service, not the lambda parameter.
        packages
            .filterNot { it == packageName }
            .forEach { packageName ->
                try {
                    builder.addAllowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    logThrottledError(
                        key = "app_not_found",
                        message = "App package not found for allow list: $packageName",
                        error = e,
                        intervalMs = 60_000L
                    )
                }
            }
    }

    private fun updateNetworkProfile(capabilities: NetworkCapabilities?) {
        // Null capabilities fall back to probing the active network type.
        val newType = capabilities?.let { resolveNetworkType(it) } ?: detectActiveNetworkType()
        val baseNetwork = lastBaseNetwork ?: getConnectivity().activeNetwork
        val baseId = baseNetwork?.let { stableId(it) }
        handleNetworkChange(newType, baseId)
    }

    private fun handleNetworkChange(newType: ConnectionType?, baseNetworkId: Long?) {
        // Repeated callbacks for the same type and base network are ignored; null counts as a
        // value on both sides.
        if (newType == lastKnownNetworkType && baseNetworkId == lastKnownBaseNetworkId) return
        lastKnownNetworkType = newType
        lastKnownBaseNetworkId = baseNetworkId
        cachedDns = null
        syncActiveProfilePresetSnapshot()
        qualityMonitor.onNetworkChanged()
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Network changed: type=${newType?.label ?: "unknown"} base=${baseNetworkId ?: "none"}")
        serviceScope.launch {
            val current = lastSelectedServer ?: activeProfile.selectedServer ?: return@launch
            // Short pause before probing the current server.
            delay(320)
            val healthy = isServerReachableWithRetry(
                current,
                retries = 1,
                pauseMs = 260L,
                timeoutMs = 1700,
                logFailures = false
            )
            // An unhealthy server is not replaced here. A forced reconnect can still follow below.
            if (!healthy) {
                // Keep the current tunnel instead of switching servers.
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Current server ${current.name} looks unstable after network change; keeping tunnel to avoid disruptive switch"
                )
                scheduleMultipathBoost(reason = "network-change")
            }
            // Falls back to a fixed host when the endpoint can't be resolved or is blank.
            val targetHost = resolveServerEndpoint(current)?.first?.takeIf { it.isNotBlank() } ?: "8.8.8.8"
            scheduleAutoMtuOptimization(targetHost, newType, activeMtu, force = false)
            if (_isRunning.value && !stopSessionInProgress) {
                if (isStartupInProgress()) {
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Skip network-change reconnect: startup still in progress")
                    return@launch
                }
                val ageSinceStart = if (lastSuccessfulCoreStartAt > 0L) {
                    System.currentTimeMillis() - lastSuccessfulCoreStartAt
                } else {
                    0L
                }
                // A zero start time means no recorded start, so only a start under 5 s ago blocks
                // the reconnect.
                if (lastSuccessfulCoreStartAt > 0L && ageSinceStart < 5_000L) {
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Skip network-change reconnect: tunnel not armed yet (${ageSinceStart}ms)")
                    return@launch
                }
                val now = System.currentTimeMillis()
                if (now - lastNetworkChangeReconnectAt < 4_000L) {
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Skip network-change reconnect: throttled")
                    return@launch
                }
                // The timestamp is recorded before scheduling, so a second change within 4 s is
                // dropped even if this reconnect is itself skipped as a duplicate.
                lastNetworkChangeReconnectAt = now
                scheduleReconnect(
                    force = true,
                    preferRegularWhenOnLockdown = true,
                    reason = "network-change",
                    delayOverrideMs = 450
                )
            }
        }
    }

    private fun scheduleReconnect(
        force: Boolean = false,
        preferRegularWhenOnLockdown: Boolean = false,
        reason: String = "generic",
        delayOverrideMs: Long? = null,
        avoidServerId: String? = null
    ) {
        val waitMs: Long
        // The flag is checked and set under the lock, so concurrent callers can't start two
        // reconnects. Later requests are dropped while it stays set.
        synchronized(reconnectGuard) {
            if (reconnectInProgress) {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Reconnect already in progress; skip duplicate request ($reason)"
                )
                return
            }
            reconnectInProgress = true
            reconnectJob?.cancel()
            // The wait is taken before doubling, giving backoff waits of 1000, 2000, 4000, 8000,
            // then 9000 ms from a 1000 ms start. An override leaves the backoff unchanged.
            waitMs = (delayOverrideMs ?: reconnectDelayMs).coerceAtLeast(0L)
            if (delayOverrideMs == null) {
                reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(9_000L)
            }
        }
        reconnectJob = serviceScope.launch {
            performReconnect(waitMs, force, reason, preferRegularWhenOnLockdown, avoidServerId)
        }
    }

    private fun resolveReconnectTarget(
        current: Server?,
        currentReachable: Boolean,
        force: Boolean,
        preferRegularWhenOnLockdown: Boolean
    ): Server? {
        // The failure is recorded before any alternative is chosen.
        if (current != null && !currentReachable) {
            markServerFailure(current)
            notifyServerUnavailable(current)
        }

        if (preferRegularWhenOnLockdown && current != null && current.isLockdown()) {
            val regular = findReachableRegularServer()
            if (regular != null) {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Leaving lockdown after network change -> ${regular.displayName}"
                )
                return regular
            }
        }

        // The current server is kept only if it is reachable, the reconnect isn't forced, and it
        // wasn't auto-recommended.
        if (current != null && currentReachable && !force && !current.autoRecommended) {
            return current.also { clearRecentFailures() }
        }

        val lockdownPreferred = shouldEngageLockdown()
        val lockdown = findBestLockdownServer()
        val fallback = findFallbackServer()

        // Order is best available, then fallback, then a reachable manual current server, then
        // lockdown. The result can be null.
        return firstReachableCandidate(findBestAvailableServer(), fallback)
            ?: if (current != null && currentReachable && !current.autoRecommended) current
            else {
                if (lockdownPreferred && lockdown != null) notifyLockdownFallback(lockdown)
                lockdown
            }
    }

    private fun firstReachableCandidate(vararg candidates: Server?): Server? {
        val seen = HashSet<String>()
        for (candidate in candidates) {
            if (candidate == null) continue
            // Skips a server already probed under the same id.
            if (!seen.add(candidate.id)) continue
            if (isServerReachable(candidate)) return candidate
        }
        return null
    }

    private fun findReachableRegularServer(): Server? {
        val regularServers = resolveConnectionCandidatePool()
            .filter { it.isEnabled && !it.isLockdown() && it.vless != null }
        if (regularServers.isEmpty()) return null

        // Available servers sort first. A ping of zero or below sorts as unknown, after every
        // measured ping. The id keeps ties deterministic.
        val ranked = regularServers
            .sortedWith(
                compareBy<Server>(
                    { !it.isAvailable },
                    { if (it.ping > 0) it.ping else Int.MAX_VALUE },
                    { it.load },
                    { it.id }
                )
            )

        // The top 10 get one retry each; the next 24 get a single 1400 ms probe, so at most 34
        // servers are probed.
        ranked.take(10).firstOrNull {
            isServerReachableWithRetry(it, retries = 1, pauseMs = 220L, timeoutMs = 1700)
        }?.let { return it }

        return ranked.drop(10).take(24).firstOrNull {
            isServerReachable(it, 1400)
        }
    }

    private fun findReachableAlternativeServer(excludedId: String?): Server? {
        val servers = resolveConnectionCandidatePool()
            .filter { it.isEnabled && it.vless != null && it.id != excludedId }
        if (servers.isEmpty()) return null

        // Lockdown servers rank after regular ones, and only the first 8 are probed.
        val ranked = servers
            .sortedWith(
                compareBy<Server>(
                    { !it.isAvailable },
                    { it.isLockdown() },
                    { if (it.ping > 0) it.ping else Int.MAX_VALUE },
                    { it.load },
                    { it.id }
                )
            )

        return ranked.take(8).firstOrNull { isServerReachable(it) }
    }

}
