package io.sellanor.sellanor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.system.Os
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.sellanor.sellanor.vpn.ConnectionQualityMonitor
import io.sellanor.sellanor.vpn.core.IVpnCore
import io.sellanor.sellanor.vpn.core.SingBoxCoreAdapter
import kotlin.math.abs
import kotlinx.coroutines.Job

class SellanorVpnService : VpnService() {

    @Volatile
    internal var activeCore: IVpnCore? = null
    internal var consecutiveFailures = 0
    private var killSwitchEngaged = false
    private var lastGogcValue: String? = null
    internal var lastKnownNetworkType: ConnectionType? = null
    @Volatile
    private var lastNotificationLockdownActionAt = 0L
    @Volatile
    private var lastNotificationToggleActionAt = 0L
    internal var lastSelectedServer: Server? = null
    @Volatile
    private var lastStatusNotifyAt = 0L
    @Volatile
    private var lastStatusNotifyPing: Int? = null
    @Volatile
    private var lastStatusNotifyServerId: String? = null
    private var pausedFromNotification = false
    private var startupTimeoutJob: Job? = null
    private var stealthForced = false
    internal var activeProfile: Profile = Profile()
    private val qualityMonitor = ConnectionQualityMonitor()
    private val throttledErrorLogAt = mutableMapOf<String, Long>()

    internal enum class StartupCheckpoint(val label: String) {
        PROFILE("PROFILE"),
        NETWORK_MONITOR("NETWORK_MONITOR"),
        VPN_INTERFACE("VPN_INTERFACE"),
        DPI_PROXY("DPI_PROXY"),
        XRAY_CONFIG("XRAY_CONFIG"),
        TUN2SOCKS("TUN2SOCKS"),
        XRAY_CORE("XRAY_CORE"),
        CONNECTIVITY("CONNECTIVITY")
    }

    private fun shouldPostEventNotifications(): Boolean {
        // Either notification setting alone is enough to allow event notifications.
        if (!activeProfile.notificationsEnabled && !activeProfile.pushNotificationsEnabled) {
            return false
        }
        // From API 33, posting requires the POST_NOTIFICATIONS runtime permission, so without it
        // nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    private fun postEventNotification(spec: EventNotificationSpec) {
        if (!shouldPostEventNotifications()) return
        val openIntent = mainActivityPendingIntent(spec.requestCode)
        val builder = NotificationCompat.Builder(this, "server_events")
            .setSmallIcon(R.drawable.ic_tile_saturn)
            .setContentTitle(spec.title)
            .setContentText(spec.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(spec.message))
            .setAutoCancel(true)
            .setPriority(spec.priority)
            .setContentIntent(openIntent)
            .setSilent(spec.silent)
        // The vibration pattern is set only when the spec provides one.
        if (spec.vibratePattern != null) {
            builder.setVibrate(spec.vibratePattern)
        }
        getNotificationManager().notify(spec.notificationId, builder.build())
    }

    private fun resolveNetworkLabel(strings: MainStrings): String {
        // The cached network type takes priority, and detection runs only when nothing is cached.
        // Bluetooth shares the ethernet label.
        val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
        return when (networkType) {
            ConnectionType.WIFI -> strings.networkWifi
            ConnectionType.MOBILE -> strings.networkMobile
            ConnectionType.ETHERNET, ConnectionType.BLUETOOTH -> strings.networkEthernet
            null -> strings.networkUnknown
        }
    }

    // Drops regional indicator symbols (flag emoji) and trims the result.
    private fun stripFlagEmoji(value: String): String {
        // Blank input is returned untrimmed.
        if (value.isBlank()) return value
        val builder = StringBuilder()
        var index = 0
        while (index < value.length) {
            // The loop walks code points rather than chars, so each surrogate pair is handled as
            // one unit. 0x1F1E6..0x1F1FF is the regional indicator range.
            val codePoint = Character.codePointAt(value, index)
            val isFlag = codePoint in 0x1F1E6..0x1F1FF
            if (!isFlag) {
                builder.appendCodePoint(codePoint)
            }
            index += Character.charCount(codePoint)
        }
        return builder.toString().trim()
    }

    private fun logCheckpoint(
        step: StartupCheckpoint,
        status: CheckpointStatus,
        detail: String?,
        error: Throwable? = null,
        tagOverride: String? = null
    ) {
        // A null detail is rendered as the text "null".
        val message = "[${step.label}] ${status.prefix}: $detail"
        DiagnosticsLogger.log(
            level = status.level,
            tag = tagOverride ?: "SellanorVpnService",
            message = message,
            throwable = error
        )
    }

    // Logs at most once per interval for each key; the map keeps only the 256 most recent keys.
    internal fun logThrottledError(
        key: String,
        message: String,
        error: Throwable?,
        intervalMs: Long = 60_000L
    ) {
        val now = System.currentTimeMillis()
        // The check and the timestamp write share one lock, so two concurrent callers with the
        // same key cannot both log. A key never seen before reads as 0 and always logs.
        val shouldLog = synchronized(throttledErrorLogAt) {
            val previous = throttledErrorLogAt[key] ?: 0L
            if (now - previous < intervalMs) {
                false
            } else {
                throttledErrorLogAt[key] = now
                // Evicts the entries with the oldest timestamps until 256 remain. Normally that is
                // one entry, the oldest, when the 257th key arrives.
                if (throttledErrorLogAt.size > 256) {
                    val staleKeys = throttledErrorLogAt.entries
                        .sortedBy { it.value }
                        .take(throttledErrorLogAt.size - 256)
                        .map { it.key }
                    staleKeys.forEach { throttledErrorLogAt.remove(it) }
                }
                true
            }
        }
        if (shouldLog) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                message,
                error
            )
        }
    }

    private enum class CheckpointStatus(val prefix: String, val level: LogLevel) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    /**
     * A local SOCKS port conflict is not blamed on the server: the failure streak resets to 0,
     * server health is left alone, and a reconnect is forced after 1200 ms. Any other failure adds
     * to the streak.
     */
    internal fun failAndStop(step: StartupCheckpoint, reason: String?, error: Throwable? = null) {
        startupTimeoutJob?.cancel()
        startupTimeoutJob = null
        logCheckpoint(step, CheckpointStatus.FAILURE, reason, error)
        val localSocksBusy = isLocalSocksBusyFailure(reason, error)
        consecutiveFailures = if (localSocksBusy) 0 else consecutiveFailures + 1
        if (activeProfile.autoStealthOnFailure) {
            stealthForced = true
        }
        killSwitchEngaged = activeProfile.isKillSwitchEnabled
        val failedServer = lastSelectedServer
        if (localSocksBusy) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Local SOCKS conflict detected; keeping current server health unchanged"
            )
        }
        // Retries continue through the third consecutive failure. The fourth failure, or having no
        // selected server, stops the VPN. With the kill switch on, the tun stays up between
        // retries.
        if (consecutiveFailures <= 3 && failedServer != null) {
            if (!localSocksBusy) {
                markServerFailure(failedServer)
                notifyServerUnavailable(failedServer)
            }
            stopActiveSession(
                keepService = true,
                keepTun = activeProfile.isKillSwitchEnabled
            )
            if (localSocksBusy) {
                scheduleReconnect(
                    forcedOverrideId = "local-socks-conflict",
                    delayOverrideMs = 1200L
                )
            } else {
                scheduleReconnect()
            }
        } else {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Stopping VPN: exceeded retries or no fallback server"
            )
            stopVpn(false, false)
        }
    }

    private fun buildToggleIntent(
        isConnected: Boolean,
        profile: Profile,
        server: Server?
    ): PendingIntent {
        // While paused from the notification, or while connected, the button toggles pause.
        // Otherwise it connects, to the given server if there is one, or to the default.
        val action = if (!isConnected && !pausedFromNotification) {
            if (server != null) "io.sellanor.sellanor.CONNECT" else "io.sellanor.sellanor.CONNECT_DEFAULT"
        } else {
            "io.sellanor.sellanor.TOGGLE_PAUSE"
        }
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            this.action = action
            putExtra("io.sellanor.sellanor.PROFILE", profile)
            if (action == "io.sellanor.sellanor.CONNECT" && server != null) {
                putExtra("io.sellanor.sellanor.SERVER", server)
            }
        }
        // Request codes 1, 2 and 3 keep the three notification actions from replacing one another.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same code.
        return buildServicePendingIntent(1, intent)
    }

    private fun buildLockdownIntent(profile: Profile): PendingIntent {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT_LOCKDOWN"
            putExtra("io.sellanor.sellanor.PROFILE", profile)
        }
        return buildServicePendingIntent(2, intent)
    }

    private fun buildRegularIntent(profile: Profile): PendingIntent {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT_REGULAR"
            putExtra("io.sellanor.sellanor.PROFILE", profile)
        }
        return buildServicePendingIntent(3, intent)
    }

    private fun buildServicePendingIntent(requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getForegroundService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Schedules a delayed self-restart through AlarmManager.
     */
    private fun scheduleStickyRecoveryAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The schedule and cancel paths both use request code 9901 and the same action, so cancel
        // matches this alarm.
        val pendingIntent = stickyRecoveryPendingIntent(
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        // Fires 2 s from now on the elapsed-realtime clock. The wakeup type, together with
        // setAndAllowWhileIdle, lets it fire during Doze.
        val triggerAt = SystemClock.elapsedRealtime() + 2000L
        runCatching {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent
            )
        }.onFailure { error ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Failed to schedule sticky recovery alarm",
                error
            )
        }
    }

    private fun cancelStickyRecoveryAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // FLAG_NO_CREATE yields null when no alarm intent exists, so there is nothing to cancel.
        val pendingIntent = stickyRecoveryPendingIntent(
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        runCatching { alarmManager.cancel(pendingIntent) }
            .onFailure { error ->
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Failed to cancel sticky recovery alarm",
                    error
                )
            }
        runCatching { pendingIntent.cancel() }
    }

    private fun stickyRecoveryPendingIntent(flags: Int): PendingIntent? {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.RECOVER_STICKY"
        }
        return PendingIntent.getForegroundService(this, 9901, intent, flags)
    }

    /**
     * Each kind has its own 900 ms window on the elapsed-realtime clock, so wall-clock changes do
     * not affect it. Unrecognised kinds are never throttled.
     */
    private fun shouldProcessNotificationAction(kind: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        return when (kind) {
            "toggle" -> {
                val elapsed = now - lastNotificationToggleActionAt
                if (elapsed < 900L) {
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Notification action throttled: toggle (${elapsed}ms)"
                    )
                    return false
                }
                lastNotificationToggleActionAt = now
                true
            }

            "lockdown" -> {
                val elapsed = now - lastNotificationLockdownActionAt
                if (elapsed < 900L) {
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Notification action throttled: lockdown (${elapsed}ms)"
                    )
                    return false
                }
                lastNotificationLockdownActionAt = now
                true
            }

            else -> true
        }
    }

    internal fun updateStatusNotification(
        profile: Profile,
        server: Server?,
        pingOverride: Int? = null
    ) {
        if (!_isRunning.value && !pausedFromNotification) {
            return
        }
        val now = System.currentTimeMillis()
        val isThrottled = isBackgroundThrottled()
        // The pause state is part of the key, so pausing or resuming always redraws, even on the
        // same server.
        val effectiveServerId = if (pausedFromNotification) {
            "${server?.id ?: "none"}:paused"
        } else {
            "${server?.id ?: "none"}:active"
        }
        // A non-positive server ping is treated as unknown. An explicit override is used as given.
        val effectivePing = pingOverride ?: server?.ping.takeIf { it != null && it > 0 }
        // Both pings missing counts as no change, and exactly one missing counts as a change.
        // Otherwise only a shift of 8 ms or more counts: 40 to 47 is skipped, 40 to 48 redraws.
        // The earlier branches guarantee the last ping is non-null here.
        val pingDelta = when {
            effectivePing == null && lastStatusNotifyPing == null -> false
            effectivePing == null || lastStatusNotifyPing == null -> true
            else -> abs(effectivePing - lastStatusNotifyPing!!) >= 8
        }
        val minInterval = if (isThrottled) 120_000L else 15_000L
        val elapsedSinceLastUpdate = now - lastStatusNotifyAt
        // Redraws are skipped only when the key is unchanged, the ping has not moved, and fewer
        // than 15 s have passed (120 s when background-throttled).
        if (lastStatusNotifyServerId == effectiveServerId && !pingDelta &&
            elapsedSinceLastUpdate < minInterval
        ) {
            return
        }
        val notification = buildStatusNotification(
            profile,
            server,
            _isRunning.value,
            pingOverride
        )
        // The status notification always uses id 1, so each update replaces the previous one.
        getNotificationManager().notify(
            1,
            notification
        )
        lastStatusNotifyAt = now
        lastStatusNotifyServerId = effectiveServerId
        lastStatusNotifyPing = effectivePing
    }

    private fun recordLatencyRaw(serverId: String, latency: Int) {
        qualityMonitor.recordRaw(serverId, latency)
    }

    private fun resolveServerEndpoint(server: Server): Pair<String, Int>? {
        // A blank vless host falls back to ipAddress. A missing or non-positive port becomes 443.
        // The result is null only when neither host is usable.
        val host = server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isNullOrBlank()) {
            return null
        }
        return host to port
    }

    internal fun isSingBoxCoreActive(): Boolean = activeCore is SingBoxCoreAdapter

    private fun applyGoGcTuning() {
        val power = getPowerManager()
        val desired = if (power.isPowerSaveMode) "500" else "400"
        val last = lastGogcValue
        if (last != desired) {
            // lastGogcValue is set only after setenv succeeds, so a failed attempt is retried on
            // the next call. GOGC 500 in power-save mode means fewer Go garbage collections than
            // 400.
            runCatching {
                Os.setenv("GOGC", desired, true)
                lastGogcValue = desired
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "GOGC tuned to $desired"
                )
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to set GOGC", error)
            }
        }
    }

    private fun isParallelRoutingEnabled(profile: Profile = activeProfile): Boolean {
        return profile.parallelTunnelingEnabled ||
            profile.parallelAppMappings.isNotEmpty()
    }

    private fun hasDpiAppRules(profile: Profile = activeProfile): Boolean {
        if (!isDpiEnabledForRuntime(profile)) return false
        // DPI_THEN_VPN_ALL covers all traffic rather than per-app rules, so it reports no app
        // rules here but counts as DPI rules below.
        if (profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL) {
            return false
        }
        val packages = resolvePackageIds(profile.dpiSelectedApps)
        return packages.isNotEmpty()
    }

    private fun hasDpiRules(profile: Profile = activeProfile): Boolean {
        if (!isDpiEnabledForRuntime(profile)) return false
        if (profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL) {
            return true
        }
        if (hasDpiAppRules(profile)) return true
        return buildRuntimeDpiDomainList(profile).isNotEmpty()
    }

    private fun isDpiEnabledForRuntime(profile: Profile = activeProfile): Boolean {
        return profile.dpiEnabled
    }

}
