package io.sellanor.sellanor

import android.content.Intent
import android.net.VpnService
import android.util.Log
import io.sellanor.sellanor.data.UserPreferences
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class SellanorVpnService : VpnService() {
    @Volatile
    internal var stopSessionInProgress: Boolean = false
    private var killSwitchEngaged = false
    private var pausedFromNotification = false
    internal var lastSelectedServer: Server? = null

    private lateinit var activeProfile: Profile
    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Handles a start with no intent, which is how the system restarts a START_STICKY service;
     * also reached from the RECOVER_STICKY alarm.
     */
    private fun handleStickyRestart(startId: Int): Int {
        // A session that is already up, stopping or starting owns the tunnel, so the restart
        // changes nothing.
        if (_isRunning.value || stopSessionInProgress || isStartupInProgress()) {
            return START_STICKY
        }
        // Without the running marker the user never left a connection active, so the service stops
        // instead of reconnecting.
        if (!UserPreferences.isWidgetConnectionRunning(applicationContext)) {
            DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Sticky restart without active marker, stopping service")
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        val profile = UserPreferences.getLastVpnRuntimeProfile(applicationContext) ?: activeProfile
        setActiveProfileFromIntent(profile)

        val lastServer = UserPreferences.getLastConnectedServer(applicationContext)
        if (lastServer?.autoRecommended == true) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart skipped AUTO server ${lastServer.displayName}; manual connect required")
        }
        // AUTO servers are never reconnected unattended, and a server without VLESS meta cannot be
        // configured.
        val safeLastServer = lastServer?.takeIf { it.vless != null && !it.autoRecommended }
        if (safeLastServer != null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart detected, restoring server ${safeLastServer.displayName}")
            startSingleConnection(profile, safeLastServer)
            return START_STICKY
        }

        val fallbackServer = resolveTargetServer()?.takeIf { it.vless != null && !it.autoRecommended }
        if (fallbackServer != null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart restoring non-AUTO fallback ${fallbackServer.displayName}")
            startSingleConnection(profile, fallbackServer)
            return START_STICKY
        }

        // Only checks that the asset can be opened; use closes the stream at once.
        val hasDefaultConfig = runCatching { assets.open("xray_default.json").use { true } }.getOrDefault(false)
        if (!hasDefaultConfig) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart requested but no saved server/default config, stopping service")
            // Clears the marker so later sticky restarts stop at the marker check instead of
            // retrying.
            UserPreferences.saveWidgetConnectionRunning(applicationContext, false)
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart detected, restoring default connection")
        startDefaultConnection(profile)
        return START_STICKY
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        // Any real command supersedes a pending recovery alarm; only the alarm's own action leaves
        // it scheduled.
        if (intent?.action != "io.sellanor.sellanor.RECOVER_STICKY") {
            cancelStickyRecoveryAlarm()
        }
        val profileFromIntent = extractProfile(intent)
        Log.e("SELLANOR_TRACE", "onStartCommand action=${intent?.action} startId=$startId flags=$flags")
        return handleStartAction(intent, profileFromIntent, startId)
    }

    private fun handleStartAction(intent: Intent?, profileFromIntent: Profile, startId: Int): Int {
        if (intent == null) {
            return handleStickyRestart(startId)
        }

        Log.e(
            "SELLANOR_TRACE",
            "handleStartAction action=${intent.action} running=${_isRunning.value} mode=${profileFromIntent.smartRoutingMode}"
        )

        when (intent.action) {
            "io.sellanor.sellanor.CONNECT" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT")
                val server = extractServer(intent, "io.sellanor.sellanor.SERVER")
                if (server != null) {
                    val activeServerId = lastSelectedServer?.id ?: activeProfile.selectedServer?.id
                    // A repeated CONNECT for the server already running is dropped so the tunnel
                    // is not torn down and rebuilt.
                    val isSameServerAlreadyRunning =
                        _isRunning.value &&
                            !stopSessionInProgress &&
                            !activeServerId.isNullOrBlank() &&
                            activeServerId == server.id

                    if (isSameServerAlreadyRunning) {
                        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Ignoring duplicate ACTION_CONNECT for active server ${server.displayName}")
                    } else {
                        startSingleConnection(profileFromIntent, server)
                    }
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.WARMUP" -> return handleWarmupAction(intent, profileFromIntent, startId)
            "io.sellanor.sellanor.CONNECT_DUAL" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_DUAL")
                val entry = extractServer(intent, "io.sellanor.sellanor.SERVER")
                val exit = extractServer(intent, "io.sellanor.sellanor.SECOND_SERVER")
                if (entry != null && exit != null) {
                    startDualConnection(profileFromIntent, entry, exit)
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.CONNECT_DEFAULT" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_DEFAULT")
                startDefaultConnection(profileFromIntent)
                return START_STICKY
            }
            "io.sellanor.sellanor.CONNECT_LOCKDOWN" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_LOCKDOWN")
                if (!shouldProcessNotificationAction("lockdown")) {
                    return START_STICKY
                }
                connectBestLockdownFromNotification(profileFromIntent)
                return START_STICKY
            }
            "io.sellanor.sellanor.CONNECT_REGULAR" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_REGULAR")
                if (!shouldProcessNotificationAction("lockdown")) {
                    return START_STICKY
                }
                connectBestRegularFromNotification(profileFromIntent)
                return START_STICKY
            }
            "io.sellanor.sellanor.TOGGLE_PAUSE" -> {
                Log.e("SELLANOR_TRACE", "ACTION_TOGGLE_PAUSE")
                if (!shouldProcessNotificationAction("toggle")) {
                    return START_STICKY
                }
                if (_isRunning.value) {
                    pauseVpnFromNotification()
                } else if (pausedFromNotification) {
                    resumeVpnFromNotification()
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.RECOVER_STICKY" -> return handleStickyRestart(startId)
            "io.sellanor.sellanor.UPDATE_PROFILE" -> {
                Log.e("SELLANOR_TRACE", "ACTION_UPDATE_PROFILE")
                val previousKillSwitchEnabled = activeProfile.isKillSwitchEnabled
                // Captured before setActiveProfileFromIntent replaces activeProfile, so the change
                // can be detected.
                val previousRoutingProfile = activeProfile
                val incomingProfile = applyRuntimeDpiState(profileFromIntent)
                val routingProfileChanged = hasDpiRoutingProfileChanged(previousRoutingProfile, incomingProfile)
                setActiveProfileFromIntent(incomingProfile)
                if (!incomingProfile.ruAppGuardEnabled) {
                    // A true result ends handling here; the rest of the update is skipped.
                    if (stopRuAppGuard(resumeIfPaused = true)) return START_STICKY
                } else if (_isRunning.value) {
                    startRuAppGuard()
                }
                if (routingProfileChanged) {
                    restartActiveTunnelForProfileUpdate(incomingProfile, reason = "dpi-routing")
                    return START_STICKY
                }
                // Kill switch was just turned off while it held a blocking tunnel with no session,
                // so that tunnel is released.
                if (previousKillSwitchEnabled && !incomingProfile.isKillSwitchEnabled && killSwitchEngaged && !_isRunning.value) {
                    stopActiveSession(keepService = true, keepTun = false)
                }
                // With no session, no kill switch and no pause, nothing needs the service to stay
                // alive.
                if (!_isRunning.value && !killSwitchEngaged && !pausedFromNotification) {
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.DISCONNECT" -> {
                Log.e("SELLANOR_TRACE", "ACTION_DISCONNECT")
                // Cleared first so a later TOGGLE_PAUSE cannot resume a session the user
                // disconnected.
                clearNotificationPauseState()
                stopVpn()
                return START_NOT_STICKY
            }
        }

        Log.e("SELLANOR_TRACE", "ACTION_OTHER action=${intent.action}")
        return START_STICKY
    }

    override fun onDestroy() {
        // Destroyed while a session runs and no stop was requested, so the connection is kept
        // recoverable.
        val servicePreservedForRecovery = _isRunning.value && !stopSessionInProgress
        if (servicePreservedForRecovery) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Service destroyed while VPN active; preserving state for sticky recovery")
            runCatching {
                stopRuAppGuard()
                stopActiveSession(
                    keepService = true,
                    keepTun = activeProfile.isKillSwitchEnabled
                )
                // Sets the marker handleStickyRestart checks before restoring.
                UserPreferences.saveWidgetConnectionRunning(applicationContext, true)
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to preserve sticky recovery state", error)
            }
            // Scheduled even if preserving state failed, since it is outside runCatching.
            scheduleStickyRecoveryAlarm()
        }
        serviceScope.cancel()
        // Only a deliberate or idle shutdown gets a full stop.
        if (!servicePreservedForRecovery) {
            stopVpn()
        }
        super.onDestroy()
    }

    /**
     * Returns null when the server cannot produce a usable config, a copy when the host had to be
     * replaced, or the same server otherwise.
     */
    private fun normalizeServerForConfig(server: Server, source: String): Server? {
        val vless = server.vless
        if (vless == null) {
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "VLESS meta missing for $source server ${server.displayName}")
            return null
        }

        // Null or blank protocol counts as "vless"; comparison is case-insensitive, so " HY2 "
        // becomes "hy2".
        val protocol = vless.protocol?.trim()?.lowercase(Locale.US)?.ifBlank { null } ?: "vless"
        val clientIdentity = if (protocol == "hysteria2" || protocol == "hy2") {
            // Hysteria2 authenticates with password, falling back to userId when the password is
            // blank.
            vless.password?.ifBlank { null } ?: vless.userId
        } else {
            vless.userId
        }

        if (clientIdentity.isNullOrBlank()) {
            val label = if (protocol == "hysteria2" || protocol == "hy2") "password" else "userId"
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "${protocol.uppercase(Locale.US)} $label missing for $source server ${server.displayName}")
            return null
        }

        if (vless.port !in 1..65535) {
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "${protocol.uppercase(Locale.US)} port invalid (${vless.port}) for $source server ${server.displayName}")
            return null
        }

        // A blank host falls back to ipAddress; if both are blank the server is rejected.
        val safeHost = vless.host.ifBlank { server.ipAddress }
        if (safeHost.isBlank()) {
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "${protocol.uppercase(Locale.US)} host missing for $source server ${server.displayName}")
            return null
        }

        if (safeHost != vless.host) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "${protocol.uppercase(Locale.US)} host missing, falling back to ip for $source server ${server.displayName}")
            return server.copy(vless = vless.copy(host = safeHost))
        }

        return server
    }
}
