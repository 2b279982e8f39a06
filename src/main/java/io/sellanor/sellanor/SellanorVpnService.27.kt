package io.sellanor.sellanor

import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.sellanor.sellanor.util.PingUtils
import io.sellanor.sellanor.vpn.SingBoxConfigBuilder
import io.sellanor.sellanor.work.LatencySyncWorker
import io.sellanor.sellanor.work.PingSweepWorker
import io.sellanor.sellanor.work.SubscriptionSyncWorker
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SellanorVpnService : VpnService() {

    /**
     * Watchdog loop that exits once _isRunning turns false. A missing server counts as a failed
     * check. Three failed checks in a row are needed before acting. Even then, it notifies and
     * schedules a multipath boost but leaves the tunnel up.
     */
    fun startReachabilityMonitor() {
        reachabilityJob?.cancel()
        reachabilityFailureStreak = 0
        reachabilityJob = serviceScope.launch {
            while (_isRunning.value) {
                // Checks every 6 minutes, or every 12 in power-save mode, so three failures take
                // at least 18 or 36 minutes.
                delay(if (powerManager.isPowerSaveMode) 12 * 60_000L else 6 * 60_000L)
                val server = lastSelectedServer ?: activeProfile.selectedServer
                val ok = server != null && isServerReachable(server)
                if (ok) {
                    reachabilityFailureStreak = 0
                    continue
                }

                reachabilityFailureStreak += 1
                if (reachabilityFailureStreak < 3) {
                    continue
                }

                val now = System.currentTimeMillis()
                // At most one action per 15 minutes. The streak is not reset here, so once
                // throttling lifts, the next failure can act straight away.
                val throttled = now - lastReachabilityRestartAt < 15 * 60_000L
                if (throttled) {
                    continue
                }

                reachabilityFailureStreak = 0
                lastReachabilityRestartAt = now
                if (server != null) {
                    notifyServerUnavailable(server, "Reachability degraded (auto-restart disabled for stability)")
                }
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Reachability degraded; keeping current tunnel to avoid disruptive restart"
                )
                scheduleMultipathBoost("reachability")
            }
        }
    }

    /**
     * Runs every 45 minutes, 60 on low-end devices, or 120 in power-save mode. It runs only on
     * unmetered networks with the battery not low.
     */
    private fun scheduleLatencyWork() {
        val interval = if (powerManager.isPowerSaveMode) {
            120L
        } else if (isLowEndDevice) {
            60L
        } else {
            45L
        }
        val request = PeriodicWorkRequestBuilder<LatencySyncWorker>(interval, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        // UPDATE changes the existing "latency_sync" work in place instead of queueing a second
        // copy.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "latency_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancelLatencyWork() {
        // The name must match the one used when scheduling, or nothing is cancelled.
        WorkManager.getInstance(applicationContext).cancelUniqueWork("latency_sync")
    }

    /**
     * Runs every 90 minutes, 120 on low-end devices, or 240 in power-save mode, on any connected
     * network.
     */
    private fun schedulePingWork() {
        val interval = if (powerManager.isPowerSaveMode) {
            240L
        } else if (isLowEndDevice) {
            120L
        } else {
            90L
        }
        val request = PeriodicWorkRequestBuilder<PingSweepWorker>(interval, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "ping_sweep",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancelPingWork() {
        WorkManager.getInstance(applicationContext).cancelUniqueWork("ping_sweep")
    }

    /**
     * Runs every 8 hours, 12 on low-end devices, or 24 in power-save mode.
     */
    fun scheduleSubscriptionWork() {
        val interval = if (powerManager.isPowerSaveMode) {
            24L
        } else if (isLowEndDevice) {
            12L
        } else {
            8L
        }
        val request = PeriodicWorkRequestBuilder<SubscriptionSyncWorker>(interval, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "subscription_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancelSubscriptionWork() {
        WorkManager.getInstance(applicationContext).cancelUniqueWork("subscription_sync")
    }

    private fun measureLockdownLatency(server: Server): Int? {
        // Uses the vless host when it is non-blank, otherwise the server IP. A missing or
        // non-positive port falls back to 443.
        val host = server.vless?.host?.ifBlank { server.ipAddress } ?: server.ipAddress
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isBlank()) return null

        var tcpError: Exception? = null
        val start = System.currentTimeMillis()
        try {
            createBypassSocket().use { socket ->
                socket.soTimeout = 2500
                socket.connect(InetSocketAddress(host, port), 2500)
            }
            // Connect time is clamped to at least 1 ms, so a successful probe never returns 0.
            return (System.currentTimeMillis() - start).coerceAtLeast(1L).toInt()
        } catch (error: Exception) {
            tcpError = error
        }

        // TCP probe failed; fall back to a system ping
        val pingMs = PingUtils.systemPing(host, 1800)
        if (pingMs >= 0L) {
            return pingMs.toInt()
        }

        // Logs the TCP failure, not the ping failure, at most once per minute under this key.
        logThrottledError(
            key = "lockdown_latency",
            message = "Lockdown latency probe failed for $host:$port",
            error = tcpError,
            intervalMs = 60_000L
        )
        return null
    }

    private fun serverQualityScore(server: Server): Int? {
        val endpointReachable = resolveServerEndpoint(server) != null
        if (!endpointReachable) return null

        val tracker = qualityMonitor.trackerFor(server)
        // A tracked server uses its rolling average. A live probe runs only when no tracker
        // exists, and a failed probe yields null.
        val measuredLatency = if (tracker != null) {
            tracker.rollingAverage.toInt()
        } else {
            measureLockdownLatency(server) ?: return null
        }
        val jitter = tracker?.rollingJitter?.toInt() ?: 0
        val loadPenalty = server.load.coerceAtLeast(0) / 2
        // Score is latency plus jitter plus half the load. For example, 80 + 10 + 30/2 = 105.
        // Negative load counts as 0, and the floor keeps a negative jitter from pulling the score
        // below the latency.
        return (measuredLatency + jitter + loadPenalty).coerceAtLeast(measuredLatency)
    }

    private fun notifyLockdownFallback(server: Server) {
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Lockdown fallback -> ${server.name}")
    }

    private fun notifyServerUnavailable(server: Server, reason: String? = null) {
        val strings = stringsForLanguage(activeProfile.languageCode).main
        val message = String.format(strings.serverUnavailableMessage, server.displayName)
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", reason ?: message)
        postEventNotification(
            EventNotificationSpec(
                2,
                3,
                strings.serverUnavailableTitle,
                message,
                1,
                false,
                EVENT_SERVER_UNAVAILABLE_VIBRATION
            )
        )
    }

    fun notifyServerFound(server: Server) {
        val strings = stringsForLanguage(activeProfile.languageCode).main
        // A missing or non-positive ping is shown as the localized unknown text.
        val pingText = server.ping?.takeIf { it > 0 }?.let { "$it ms" } ?: strings.pingUnknown
        val message = String.format(strings.serverFoundMessage, server.displayName, pingText)
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = message)
        postEventNotification(
            EventNotificationSpec(
                3,
                4,
                strings.serverFoundTitle,
                message,
                -1,
                true
            )
        )
    }

    /**
     * IDs 2 and 3 are the first values passed in the server-unavailable and server-found
     * notification specs.
     */
    private fun clearEventNotifications() {
        val manager = notificationManager
        manager.cancel(2)
        manager.cancel(3)
        manager.cancel(42)
    }

    fun detectActiveNetworkType(): ConnectionType? {
        val activeNetwork = connectivity.activeNetwork ?: return null
        val caps = connectivity.getNetworkCapabilities(activeNetwork) ?: return null
        // Inside our tunnel, the VPN network rarely names a Wi-Fi or cellular transport. So the
        // last base network is used when it still has internet, and otherwise the last known type.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // While our own tunnel is active, prefer the underlying base network's capabilities
            val underlying = lastBaseNetwork?.let { baseNetwork ->
                connectivity.getNetworkCapabilities(baseNetwork)?.takeIf { base ->
                    base.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            } ?: caps
            return resolveNetworkType(underlying) ?: lastKnownNetworkType
        }
        return resolveNetworkType(caps) ?: lastKnownNetworkType
    }

    private fun resolveNetworkType(capabilities: NetworkCapabilities): ConnectionType? = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
        // Ethernet is reported as WORK.
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.WORK
        else -> null
    }

    private fun createSingBoxConfig(server: Server): String {
        // An empty string means no usable config, because the primary server could not be
        // normalized.
        val primary = normalizeServerForConfig(server, "primary") ?: return ""
        var profile = applyRuntimeDpiState(effectiveProfile())
        val pool = resolveParallelServerPool(profile)
        val rawMappings = if (isParallelRoutingEnabled(profile)) profile.parallelAppMappings else emptyMap()
        // Mappings are resolved against the current pool. The profile is copied only when they
        // differ, so the config builder sees only mappings it can satisfy.
        val mappings = resolveParallelAppMappings(rawMappings, pool)
        if (mappings != profile.parallelAppMappings) {
            profile = profile.copy(parallelAppMappings = mappings)
        }
        val parallelServers = if (mappings.isNotEmpty()) {
            val neededIds = mappings.values.distinct()
            // Only servers referenced by some mapping are included. Servers that fail
            // normalization are dropped without a log entry.
            pool.filter { it.id in neededIds }.mapNotNull { normalizeServerForConfig(it, "parallel") }
        } else {
            emptyList()
        }
        if (rawMappings.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Parallel routing: raw=${rawMappings.size} resolved=${mappings.size} servers=${parallelServers.size}"
            )
        }
        logDpiRoutingPlan(profile, core = "singbox")

        return SingBoxConfigBuilder(
            context = applicationContext,
            profile = profile,
            dpiLocalSocksPort = activeDpiSocksPort
        ).build(
            primary = primary,
            parallel = parallelServers,
            activeMtu = activeMtu,
            enableIpv6 = shouldCaptureIpv6()
        )
    }

    private fun logDpiRoutingPlan(profile: Profile, core: String) {
        if (!isDpiEnabledForRuntime(profile)) {
            return
        }

        val includePackages = resolvePackageIds(profile.dpiSelectedApps)
        val fullDomainList = buildRuntimeDpiDomainList(profile)
        // In LEGACY_SELECTED mode, media rules are listed separately and removed from the domain
        // count.
        val mediaDirectRules = if (profile.dpiMode == DpiMode.LEGACY_SELECTED) {
            fullDomainList.filter { isYoutubeMediaDpiRule(it) }
        } else {
            emptyList()
        }
        val includeDomains = if (mediaDirectRules.isNotEmpty()) {
            fullDomainList.filterNot { it in mediaDirectRules }
        } else {
            fullDomainList
        }
        // With no apps, domains or media rules there is nothing to report, except in
        // DPI_THEN_VPN_ALL mode.
        if (includePackages.isEmpty() && includeDomains.isEmpty() && mediaDirectRules.isEmpty() &&
            profile.dpiMode != DpiMode.DPI_THEN_VPN_ALL
        ) {
            return
        }

        val dpiActive = activeDpiSocksPort != null
        // TCP is labelled as going through the DPI socks outbound only while a local socks port is
        // active.
        val tcpOutbound = if (dpiActive) "dpi-socks" else "proxy-fallback"
        val mediaDirectLabel = mediaDirectRules
            .takeIf { it.isNotEmpty() }
            ?.let { " media-direct=${it.size}[${previewEntries(it)}]" }
            .orEmpty()
        val summary = "DPI route[$core]: mode=${profile.dpiMode} socks=${activeDpiSocksPort ?: "none"} " +
            "tcp->$tcpOutbound apps=${includePackages.size}[${previewEntries(includePackages)}] " +
            "domains=${includeDomains.size}[${previewEntries(includeDomains)}]$mediaDirectLabel"
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = summary)
        Log.e("SELLANOR_TRACE", summary)
    }

    /**
     * Shows at most maxItems entries and a count of the rest. Six entries give "a,b,c,d,+2"; an
     * empty list gives "-".
     */
    private fun previewEntries(entries: List<String>, maxItems: Int = 4): String {
        if (entries.isEmpty()) return "-"
        val preview = entries.take(maxItems).joinToString(",")
        val remaining = entries.size - maxItems
        return if (remaining > 0) "$preview,+$remaining" else preview
    }
}
