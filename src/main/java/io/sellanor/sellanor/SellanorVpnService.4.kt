package io.sellanor.sellanor

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.vpn.Tun2SocksProcess
import java.net.Inet4Address
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SellanorVpnService : VpnService() {
    companion object {
        internal val _isRunning = MutableStateFlow(false)
        private val _connectedServer = MutableStateFlow<Server?>(null)
    }
    internal lateinit var activeProfile: Profile
    internal val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pausedFromNotification: Boolean = false
    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null
    private var tun2SocksProcess: Tun2SocksProcess? = null
    @Volatile private var pendingTun2SocksProcess: Tun2SocksProcess? = null
    @Volatile internal var stopSessionInProgress: Boolean = false
    @Volatile private var lastSuccessfulCoreStartAt: Long = 0L
    private var startupTimeoutJob: Job? = null
    internal var lastSelectedServer: Server? = null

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

    // Fails the session if the core has not reported a successful start within 14 seconds.
    private fun armStartupTimeout(sessionToken: Long, serverLabel: String) {
        // Only one startup timer runs at a time, so arming again replaces the previous countdown.
        startupTimeoutJob?.cancel()
        startupTimeoutJob = serviceScope.launch {
            delay(14_000L)
            // A timer left from an earlier session returns here and does not stop a newer session
            // that replaced its token.
            if (!_isRunning.value || stopSessionInProgress || !isCoreSessionCurrent(sessionToken)) {
                return@launch
            }
            // Zero means the core has not reported a start in this session, so the timeout fires
            // only in that case.
            if (lastSuccessfulCoreStartAt > 0L) return@launch
            val details = "Core startup timeout after 14000ms (server=$serverLabel)"
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", details)
            failAndStop(StartupCheckpoint.XRAY_CORE, details)
        }
    }

    /**
     * Polls every 20 ms until the stop finishes or the deadline passes (the 8000 ms default is
     * about 400 polls). A false result means startup should not continue.
     */
    private suspend fun waitForStopSessionCompletion(timeoutMs: Long = 8_000L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (stopSessionInProgress && System.currentTimeMillis() < deadline) {
            delay(20)
        }
        if (stopSessionInProgress) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Aborting startup: stopActiveSession is still in progress"
            )
            return false
        }
        return true
    }

    /**
     * True once a stop has begun or a newer session has replaced this token.
     */
    private fun shouldAbortStartup(sessionToken: Long): Boolean =
        stopSessionInProgress || !isCoreSessionCurrent(sessionToken)

    // Clears both process slots; the pending one is returned only if it differs from the active one.
    private fun takeTun2SocksProcessesForShutdown(): Pair<Tun2SocksProcess?, Tun2SocksProcess?> {
        val active = tun2SocksProcess
        val pending = pendingTun2SocksProcess
        tun2SocksProcess = null
        pendingTun2SocksProcess = null
        // Identity check: if the pending process was promoted to active, it is returned once so it
        // is not shut down twice.
        val fallbackPending = if (pending !== active) pending else null
        return active to fallbackPending
    }

    internal fun updateConnectedServer(server: Server?) {
        _connectedServer.value = server
        // A null server clears the flow but keeps the last saved server in preferences.
        server?.let { UserPreferences.saveLastConnectedServer(applicationContext, it) }
    }

    private fun selectSingleServer(server: Server) {
        lastSelectedServer = server
        lastDualEntryServer = null
        lastDualExitServer = null
    }

    private fun selectDualServers(entry: Server, exit: Server) {
        // In dual mode the exit server counts as the selected one for display and fallback.
        lastSelectedServer = exit
        lastDualEntryServer = entry
        lastDualExitServer = exit
    }

    private fun resetSelectedServers() {
        lastSelectedServer = null
        lastDualEntryServer = null
        lastDualExitServer = null
    }

    private fun getTargetDnsServers(isWifi: Boolean): List<String> {
        val raw = if (isWifi) getDnsSettings().wifiDns else getDnsSettings().mobileDns
        // "AUTO" is matched without regard to case and uses the resolvers of the active network.
        if (raw.equals("AUTO", ignoreCase = true)) {
            return getSystemDnsServers()
        }
        val servers = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return if (servers.isNotEmpty()) servers else listOf("1.1.1.1", "8.8.8.8")
    }

    private fun getSystemDnsServers(): List<String> {
        val activeNetwork = connectivity.activeNetwork
        val lp = connectivity.getLinkProperties(activeNetwork)
        // Only IPv4 resolvers are kept. If none remain, or link properties are null, the fixed
        // fallback pair is used.
        val dns = lp?.dnsServers?.filterIsInstance<Inet4Address>()?.mapNotNull { it.hostAddress }?.filter { it.isNotBlank() }
        return if (dns.isNullOrEmpty()) listOf("8.8.8.8", "8.8.4.4") else dns
    }
    internal fun isBackgroundThrottled(): Boolean {
        val inPowerSave = powerManager.isPowerSaveMode
        val screenOff = !powerManager.isInteractive
        val uiBackground = !AppForegroundState.isForeground
        // Any one condition is enough to count as throttled.
        return inPowerSave || screenOff || uiBackground
    }

    private val defaultNetworkRequest by lazy {
        // With two transport types, a network with either Wi-Fi or cellular matches.
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }

    private val cellularNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }

    private fun notificationActionLabels(languageCode: String?): NotificationActionLabels {
        // A null code becomes "" and gets English. Prefix matching lets "ru-RU" select Russian.
        val normalized = languageCode?.lowercase(Locale.ROOT).orEmpty()
        return when {
            normalized.startsWith("ru") -> NotificationActionLabels(
                pause = "Пауза",
                resume = "Продолжить",
                paused = "На паузе",
                lockdown = "Lockdown",
                returnToRegular = "Вернуть"
            )
            normalized.startsWith("es") -> NotificationActionLabels(
                pause = "Pausa",
                resume = "Continuar",
                paused = "En pausa",
                lockdown = "Bloqueo",
                returnToRegular = "Volver"
            )
            normalized.startsWith("de") -> NotificationActionLabels(
                pause = "Pause",
                resume = "Fortsetzen",
                paused = "Pausiert",
                lockdown = "Sperrmodus",
                returnToRegular = "Zuruck"
            )
            else -> NotificationActionLabels(
                pause = "Pause",
                resume = "Resume",
                paused = "Paused",
                lockdown = "Lockdown",
                returnToRegular = "Return"
            )
        }
    }

    /**
     * PendingIntent needs an explicit mutability flag on Android 12 and later.
     */
    private fun mainActivityPendingIntent(requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            this,
            requestCode,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

    private fun resolveProfileAvatarBitmap(uri: String): Bitmap? {
        // If a preset resource matches, its decode result is final, even when null. The app-icon
        // lookup runs only for URIs with no preset.
        AvatarPresets.drawableFromUri(uri)?.let { resId ->
            return runCatching {
                BitmapFactory.decodeResource(resources, resId)
            }.getOrNull()
        }

        val packageName = AvatarPresets.packageFromUri(uri) ?: return null
        val drawable = runCatching { packageManager.getApplicationIcon(packageName) }.getOrNull() ?: return null
        return runCatching { drawable.toBitmap(128, 128) }.getOrNull()
    }

    private fun buildStatusNotification(
        profile: Profile,
        server: Server?,
        isConnected: Boolean,
        pingOverride: Int? = null
    ): Notification {
        val openAppIntent = mainActivityPendingIntent(requestCode = 0)
        val mainStrings = stringsForLanguage(profile.languageCode).main
        val labels = notificationActionLabels(profile.languageCode)
        val baseNetworkLabel = resolveNetworkLabel(mainStrings)
        // Falls back from the argument to the last selection, the profile's server, then the saved
        // server. activeProfile must be initialised first, or this throws.
        val targetServer = server ?: lastSelectedServer ?: activeProfile.selectedServer ?: UserPreferences.getLastConnectedServer(applicationContext)
        val serverName = targetServer?.let {
            val cleanName = it.cleanName()
            // Uses the clean name if it is not blank, otherwise the raw name without its leading
            // flag. If the result is blank, the country code is shown.
            stripFlagEmoji(cleanName?.takeIf { n -> n.isNotBlank() } ?: stripLeadingFlag(it.name)).ifBlank { it.resolvedCountryCode }
        }

        // The override is shown as given. A stored ping is shown only when it is positive and the
        // server is available.
        val safePing = pingOverride ?: targetServer?.ping?.takeIf { it > 0 && targetServer.isAvailable }
        val pingLabel = safePing?.let { "$it ms" } ?: mainStrings.pingUnknown
        val pingText = "${mainStrings.notificationPingLabel}: $pingLabel"

        // The paused state applies only while disconnected.
        val paused = pausedFromNotification && !isConnected
        val statusText = when {
            isConnected -> "${mainStrings.statusConnected}:"
            paused -> "${labels.paused}:"
            else -> "${mainStrings.statusDisconnected}:"
        }
        val serverDisplay = serverName?.takeIf { it.isNotBlank() } ?: statusText
        // Connected or paused shows "server • ping"; otherwise only the status text is shown.
        val networkText = if (isConnected || paused) "$serverDisplay • $pingLabel" else statusText
        val emojiFlag = targetServer?.let { flagEmoji(it) }?.takeIf { it.isNotBlank() } ?: "🌐"
        val notificationTitle = "$emojiFlag Sellanor"
        val toggleLabel = when {
            paused -> labels.resume
            isConnected -> labels.pause
            else -> mainStrings.connect
        }
        // The lockdown button switches between modes, so its label and intent follow the current
        // server's mode.
        val lockdownLabel = if (targetServer?.let { isLockdown(it) } == true) labels.returnToRegular else labels.lockdown
        val toggleIntent = buildToggleIntent(isConnected, profile, server)
        val lockdownIntent = if (targetServer?.let { isLockdown(it) } == true) {
            buildRegularIntent(profile)
        } else {
            buildLockdownIntent(profile)
        }

        val remoteViews = RemoteViews(packageName, R.layout.notification_vpn_status).apply {
            setTextViewText(R.id.textStatus, statusText)
            setTextViewText(R.id.textServer, serverName ?: baseNetworkLabel)
            setTextViewText(R.id.textPing, pingText)
            setTextViewText(R.id.buttonToggle, toggleLabel)
            setTextViewText(R.id.buttonLockdown, lockdownLabel)
            setImageViewResource(R.id.imageFlag, targetServer?.let { serverFlagRes(it) } ?: R.drawable.qs_tile_earth)
            setOnClickPendingIntent(R.id.buttonToggle, toggleIntent)
            setOnClickPendingIntent(R.id.buttonLockdown, lockdownIntent)
        }

        // Silent and alert-once let ping and status updates refresh the notification without
        // sound. It is ongoing only while connected or paused, so a disconnected one can be
        // dismissed.
        return NotificationCompat.Builder(this, "vpn_channel_v2")
            .setContentTitle(notificationTitle)
            .setContentText(networkText)
            .setSmallIcon(R.drawable.ic_tile_saturn)
            .setContentIntent(openAppIntent)
            .setColor(Color.parseColor("#3D8BFF"))
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setCustomHeadsUpContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(isConnected || paused)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setAutoCancel(false)
            .build()
    }
}
