package io.sellanor.sellanor

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.Os
import android.system.OsConstants
import io.sellanor.sellanor.vpn.core.IVpnCore
import java.io.FileDescriptor
import java.net.Socket
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SellanorVpnService : VpnService() {

    internal lateinit var activeProfile: Profile
    internal lateinit var serviceScope: kotlinx.coroutines.CoroutineScope

    @Volatile
    internal var activeCore: IVpnCore? = null
    internal var lastSelectedServer: Server? = null
    private var lastBaseNetwork: Network? = null
    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var ruAppGuardJob: Job? = null
    private var pausedForRuApp: Boolean = false
    private var pausedFromNotification: Boolean = false
    private var pausedSnapshot: RuPauseSnapshot? = null
    private var pausedNotificationSnapshot: NotificationPauseSnapshot? = null
    private var ruPackagesCache: Pair<List<String>, Long>? = null
    private var ruGuardDeniedLogged: Boolean = false
    private var ruGuardEnterStreak: Int = 0
    private var ruGuardExitStreak: Int = 0

    private fun startRuAppGuard() {
        if (!activeProfile.ruAppGuardEnabled) {
            return
        }
        if (ruAppGuardJob?.isActive == true) {
            return
        }
        // Both streaks need two polls in a row before acting, so one stray sample can't flip the
        // VPN. At 2,500 ms per poll, pausing or resuming takes about 5 s.
        ruAppGuardJob = serviceScope.launch {
            while (isActive) {
                // Slow down checks when we are not actively watching.
                val pollDelayMs = when {
                    // Only the states the guard acts on get fast polling. When idle it polls every
                    // 30 s and only checks whether it has become relevant.
                    pausedForRuApp || _isRunning.value -> {
                        if (isBackgroundThrottled()) 15_000L else 2_500L
                    }
                    else -> 30_000L
                }
                delay(pollDelayMs)

                if (!(pausedForRuApp || _isRunning.value)) {
                    continue
                }

                // Reset streaks while the screen is off; back off for five minutes without Usage Access.
                if (!powerManager.isInteractive) {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak = 0
                    continue
                }
                if (!hasUsageStatsPermission()) {
                    if (!ruGuardDeniedLogged) {
                        ruGuardDeniedLogged = true
                        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Usage access missing; RU app guard disabled")
                    }
                    delay(300_000L)
                    continue
                }
                // Cleared so the missing-permission message is logged again if access is revoked
                // later.
                ruGuardDeniedLogged = false
                val pkg = getForegroundPackageName()
                if (pkg.isNullOrBlank()) {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak = 0
                    continue
                }
                // Returning to this app counts toward resuming, the same as any non-RU app.
                if (pkg == packageName) {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak++
                    if (pausedForRuApp && ruGuardExitStreak >= 2) {
                        resumeVpnAfterRu()
                    }
                    continue
                }
                if (isRussianApp(pkg)) {
                    ruGuardExitStreak = 0
                    ruGuardEnterStreak++
                    if (!pausedForRuApp && _isRunning.value && activeCore != null && vpnInterface != null && ruGuardEnterStreak >= 2) {
                        pauseVpnForRuApp(pkg)
                    }
                } else {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak++
                    if (pausedForRuApp && ruGuardExitStreak >= 2) {
                        resumeVpnAfterRu()
                    }
                }
            }
        }
    }

    private fun stopRuAppGuard(resumeIfPaused: Boolean = false): Boolean {
        ruAppGuardJob?.cancel()
        ruAppGuardJob = null
        // A restart happens only if the caller asks for one, the guard had paused the VPN, and
        // nothing is running now. A true result means a new connection was started.
        val snapshot = if (resumeIfPaused && pausedForRuApp && !_isRunning.value) pausedSnapshot else null
        pausedForRuApp = false
        pausedSnapshot = null
        ruGuardEnterStreak = 0
        ruGuardExitStreak = 0
        if (snapshot != null) {
            DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "RU app guard disabled while paused; restoring VPN session")
            when {
                snapshot.entry != null && snapshot.exit != null -> {
                    startDualConnection(snapshot.profile, snapshot.entry, snapshot.exit)
                }
                snapshot.server != null -> {
                    startSingleConnection(snapshot.profile, snapshot.server)
                }
                else -> {
                    startDefaultConnection(snapshot.profile)
                }
            }
            return true
        }
        return false
    }

    private fun pauseVpnFromNotification() {
        if (pausedFromNotification) return
        pausedFromNotification = true
        pausedNotificationSnapshot = NotificationPauseSnapshot(
            profile = activeProfile,
            server = lastSelectedServer ?: activeProfile.selectedServer,
            entry = lastDualEntryServer,
            exit = lastDualExitServer,
        )
        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification pause requested")
        updateConnectedServer(null)
        stopActiveSession(keepService = true, keepTun = false)
        updateStatusNotification(activeProfile, pausedNotificationSnapshot?.server ?: lastSelectedServer ?: activeProfile.selectedServer)
    }

    private fun resumeVpnFromNotification() {
        // Without a snapshot there is nothing to resume. Pause state is cleared before
        // reconnecting so the restarted session is not treated as paused.
        val snapshot = pausedNotificationSnapshot ?: return
        clearNotificationPauseState()
        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification resume requested")
        // A dual route is used only when both entry and exit were recorded. Otherwise the single
        // server is used, and the profile default is the last resort.
        when {
            snapshot.entry != null && snapshot.exit != null -> {
                startDualConnection(snapshot.profile, snapshot.entry, snapshot.exit)
            }
            snapshot.server != null -> {
                startSingleConnection(snapshot.profile, snapshot.server)
            }
            else -> {
                startDefaultConnection(snapshot.profile)
            }
        }
    }

    private fun connectBestLockdownFromNotification(profile: Profile) {
        setActiveProfileFromIntent(profile)
        val lockdownServer = findBestLockdownServer()
        if (lockdownServer == null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Notification lockdown requested but no lockdown server available")
            updateStatusNotification(activeProfile, lastSelectedServer ?: activeProfile.selectedServer)
            return
        }
        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification lockdown requested -> ${lockdownServer.displayName}")
        startSingleConnection(profile, lockdownServer)
    }

    private fun connectBestRegularFromNotification(profile: Profile) {
        setActiveProfileFromIntent(profile)
        // Candidates in order: a reachable regular server, then the best available one if it is
        // not lockdown, then the best by quality from this filtered pool.
        val regularPool = resolveConnectionCandidatePool()
            .filter { it.isEnabled && !it.autoRecommended && !it.isLockdown && it.vless != null }
        val target = findReachableRegularServer()
            ?: findBestAvailableServer()?.takeIf { !it.isLockdown }
            ?: selectBestByQualityPreferNonRu(regularPool)

        if (target == null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Notification regular-return requested but no regular server available")
            updateStatusNotification(activeProfile, lastSelectedServer ?: activeProfile.selectedServer)
            return
        }
        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification return-to-regular requested -> ${target.displayName}")
        startSingleConnection(profile, target)
    }

    private fun pauseVpnForRuApp(packageName: String) {
        // Repeated triggers are ignored, so the first snapshot is never overwritten by a
        // half-stopped state.
        if (pausedForRuApp) return
        pausedForRuApp = true
        pausedSnapshot = RuPauseSnapshot(
            profile = activeProfile,
            server = lastSelectedServer ?: activeProfile.selectedServer,
            entry = lastDualEntryServer,
            exit = lastDualExitServer,
        )
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "RU app foreground ($packageName); pausing VPN")
        updateConnectedServer(null)
        stopActiveSession(keepService = true, keepTun = false)
    }

    private fun resumeVpnAfterRu() {
        if (!pausedForRuApp) return
        // If the flag is set but the snapshot is missing, the guard stays paused and the streaks
        // keep counting.
        val snapshot = pausedSnapshot ?: return
        pausedForRuApp = false
        pausedSnapshot = null
        ruGuardEnterStreak = 0
        ruGuardExitStreak = 0
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "RU app closed; resuming VPN")
        when {
            snapshot.entry != null && snapshot.exit != null -> {
                startDualConnection(snapshot.profile, snapshot.entry, snapshot.exit)
            }
            snapshot.server != null -> {
                startSingleConnection(snapshot.profile, snapshot.server)
            }
            else -> {
                startDefaultConnection(snapshot.profile)
            }
        }
    }

    private fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Q onward unsafeCheckOpNoThrow is used, and older releases use the deprecated
        // checkOpNoThrow. Only MODE_ALLOWED counts as granted.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                packageName
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                packageName
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun getForegroundPackageName(): String? {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        // Only switches within the last 15 s are seen. If an app stays in front longer with no new
        // events, this returns null, the streaks reset and the current paused or running state
        // holds.
        val begin = end - 15_000L
        val events = usm.queryEvents(begin, end)
        val event = UsageEvents.Event()
        var latestTs = 0L
        var latestPkg: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val isForeground = event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && event.eventType == UsageEvents.Event.ACTIVITY_RESUMED)
            // With >=, a later event that has the same timestamp still replaces the earlier one.
            if (isForeground && event.timeStamp >= latestTs) {
                latestTs = event.timeStamp
                latestPkg = event.packageName
            }
        }
        return latestPkg
    }

    private fun isRussianApp(packageName: String): Boolean {
        if (packageName.equals(this.packageName, ignoreCase = true)) return false
        val lower = packageName.lowercase(Locale.getDefault())
        // Package-name patterns are checked first. For example, "ru.app", "com.app.ru" and
        // "com.app.ru.lite" all match without building the package list.
        if (lower.startsWith("ru.") || lower.endsWith(".ru") || lower.contains(".ru.")) {
            return true
        }
        val ruPackages = getCachedRuPackages()
        // This is an exact, case-sensitive match against the collected list.
        return ruPackages.contains(packageName)
    }

    private fun getCachedRuPackages(): List<String> {
        val now = System.currentTimeMillis()
        val cached = ruPackagesCache
        // The list is rebuilt at most once an hour (3,600,000 ms).
        if (cached != null && now - cached.second < 60 * 60 * 1000L) {
            return cached.first
        }
        val fresh = collectRuPackages()
        ruPackagesCache = fresh to now
        return fresh
    }

    private fun createBypassSocket(): Socket {
        // The base network recorded last is preferred over whatever network is active now.
        val network = lastBaseNetwork ?: connectivity.activeNetwork
        // If there is no network or the factory throws, a plain Socket is used instead.
        val socket = runCatching { network?.socketFactory?.createSocket() ?: Socket() }
            .onFailure { logThrottledError("bypass_socket", "Failed to create bypass socket via network factory", it, 60_000L) }
            .getOrElse { Socket() }
        configureBypassSocket(socket)
        return socket
    }

    /**
     * Creates a socket on the underlying network and excludes it from the VPN via [VpnService.protect].
     * A failed protect is only logged; the socket is returned either way.
     */
    internal fun createProtectedBypassSocket(): Socket {
        val socket = createBypassSocket()
        // An exception from protect() is treated the same as a false return.
        val ok = runCatching { protect(socket) }
            .onFailure { logThrottledError("ghost_protect_socket_throw", "Failed to protect ghost socket", it, 60_000L) }
            .getOrDefault(false)
        if (!ok) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Ghost socket protect() returned false; using underlying network factory socket")
        }
        return socket
    }

    private fun configureBypassSocket(socket: Socket) {
        // The first setter that throws skips all later ones, including the mark and traffic class,
        // and nothing is logged.
        runCatching {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            // Reads that block for more than 2 s throw SocketTimeoutException.
            socket.soTimeout = 2_000
            // 512 * 1024 = 524,288 bytes for each buffer.
            socket.receiveBufferSize = 512 * 1024
            socket.sendBufferSize = 512 * 1024
            setSocketMark(socket, 0x208)
            setTrafficClass(socket)
        }
    }

    private fun setSocketMark(socket: Socket, mark: Int) {
        runCatching {
            // The descriptor is reached by reflection through impl.fd. If any field is missing,
            // the method returns quietly without logging.
            val implField = findDeclaredFieldInHierarchy(socket.javaClass, "impl") ?: return
            implField.isAccessible = true
            val impl = implField.get(socket) ?: return
            val fdField = findDeclaredFieldInHierarchy(impl.javaClass, "fd") ?: return
            fdField.isAccessible = true
            val fd = fdField.get(impl) as? FileDescriptor ?: return
            val opt = socketMarkOption()
            // A non-positive option means no mark option is available, so the mark is skipped.
            if (opt > 0) {
                Os.setsockoptInt(fd, OsConstants.SOL_SOCKET, opt, mark)
            }
        }.onFailure {
            logThrottledError("socket_mark", "Failed to set socket mark $mark", it, 120_000L)
        }
    }

}
