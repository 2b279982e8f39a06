package io.sellanor.sellanor

import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.vpn.CachedTransport
import io.sellanor.sellanor.vpn.DynamicMimicryConfig
import io.sellanor.sellanor.vpn.core.IVpnCore
import io.sellanor.sellanor.vpn.core.SingBoxPlatform
import io.sellanor.sellanor.vpn.service.ProxyHealthState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class SellanorVpnService : VpnService() {
    
    companion object {
        private const val TAG = "SellanorVpnService"

        internal val _isRunning = MutableStateFlow(false)

        private val _sessionUsage = MutableStateFlow(SessionUsage())
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    private var preservedTun: ParcelFileDescriptor? = null
    private var killSwitchEngaged = false
    internal lateinit var activeProfile: Profile
    @Volatile
    internal var activeCore: IVpnCore? = null
    @Volatile
    private var activeCoreSocksPort: Int = 10808

    private var pausedFromNotification = false
    private var pausedNotificationSnapshot: NotificationPauseSnapshot? = null

    private var coreStableResetJob: Job? = null
    private var reachabilityJob: Job? = null
    private var pingMonitorJob: Job? = null
    private var metricsJob: Job? = null
    private var ghostingJob: Job? = null
    private var dynamicMimicryJob: Job? = null
    private var dynamicMimicryConfig: DynamicMimicryConfig? = null
    private var mtuDiagnosticsJob: Job? = null
    private var autoMtuJob: Job? = null
    @Volatile
    private var autoMtuInFlight = false
    private var multipathBoostJob: Job? = null
    private var multipathBoostUntil = 0L
    private var trafficMonitorJob: Job? = null

    @Volatile
    private var lastStatusNotifyAt: Long = 0L
    @Volatile
    private var lastStatusNotifyPing: Int? = null
    @Volatile
    private var lastStatusNotifyServerId: String? = null

    private fun clearNotificationPauseState() {
        pausedFromNotification = false
        pausedNotificationSnapshot = null
    }
    private val stopSessionGuard = Any()
    @Volatile
    internal var stopSessionInProgress = false
    private val transportCache = mutableMapOf<String, CachedTransport>()
    // Cached DNS servers
    private var cachedDns: Pair<List<String>, Long>? = null

    internal val proxyHealthState = ProxyHealthState()
    @Volatile private var reachabilityFailureStreak: Int = 0
    @Volatile private var lastReachabilityRestartAt: Long = 0L
    private val throttledErrorLogAt = mutableMapOf<String, Long>()

    private var usageMonitorThread: Thread? = null
    private var usageStartRx = 0L
    private var usageStartTx = 0L

    private fun startUsageMonitor(uid: Int) {
        val startRx = TrafficStats.getUidRxBytes(uid)
        val startTx = TrafficStats.getUidTxBytes(uid)
        val sessionStart = System.currentTimeMillis()
        usageStartRx = startRx
        usageStartTx = startTx
        val thread = Thread({
            try {
                while (_isRunning.value) {
                    // A failed read falls back to the baseline, i.e. a zero delta.
                    val currentRx = runCatching { TrafficStats.getUidRxBytes(uid) }.getOrDefault(startRx)
                    // The clamp keeps the delta from going negative if the counter drops below the
                    // baseline. For example, start 1000 and current 400 gives 0, not -600.
                    val rxDelta = currentRx.coerceAtLeast(startRx) - startRx
                    val currentTx = runCatching { TrafficStats.getUidTxBytes(uid) }.getOrDefault(startTx)
                    val txDelta = currentTx.coerceAtLeast(startTx) - startTx
                    _sessionUsage.value = SessionUsage(rxDelta, txDelta, sessionStart)
                    try {
                        // Polls every 5 s, or every 60 s while background-throttled.
                        val sleepDuration = if (isBackgroundThrottled()) 60_000L else 5_000L
                        Thread.sleep(sleepDuration)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            } catch (t: Throwable) {
                // Any other throwable ends the thread. Usage then stays at the last sample until
                // the next startUsageMonitor.
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Usage monitor crashed; disabling updates until reconnect", t)
            }
        }, "sellanor-usage-monitor").apply {
            // A daemon thread does not keep the process alive on its own.
            isDaemon = true
        }
        usageMonitorThread = thread
        thread.start()
    }

    private fun stopUsageMonitor(): SessionUsage {
        usageMonitorThread?.interrupt()
        usageMonitorThread = null
        // The final totals read fresh counters against the stored baseline, so bytes sent since
        // the last 5 s or 60 s sample are counted. For example, baseline 1000 and now 6000 gives
        // 5000.
        val finalRx = TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(usageStartRx) - usageStartRx
        val finalTx = TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(usageStartTx) - usageStartTx
        // copy keeps sessionStart from the last sample. If the loop never sampled, the default
        // from SessionUsage() stays.
        val finalUsage = _sessionUsage.value.copy(rxBytes = finalRx, txBytes = finalTx)
        // Observers see an empty usage once the session has ended.
        _sessionUsage.value = SessionUsage()
        usageStartRx = 0L
        usageStartTx = 0L
        return finalUsage
    }

    /**
     * A null descriptor is ignored. A close failure is logged and not thrown, so shutdown goes on.
     */
    private fun closeTunDescriptorSafely(descriptor: ParcelFileDescriptor?, warningMessage: String) {
        if (descriptor == null) return
        runCatching { descriptor.close() }.onFailure { throwable ->
            DiagnosticsLogger.log(LogLevel.WARN, TAG, warningMessage, throwable)
        }
    }

    private fun stopActiveSession(keepService: Boolean, keepTun: Boolean = false) {
        // Only one stop runs at a time: the flag is tested and set under the lock, so a concurrent
        // or nested call returns early. The finally block clears it, so a later stop can still
        // run.
        val shouldProceed = synchronized(stopSessionGuard) {
            if (stopSessionInProgress) {
                false
            } else {
                stopSessionInProgress = true
                true
            }
        }
        if (!shouldProceed) {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Skip duplicate stopActiveSession call")
            return
        }
        try {
            cancelPendingStartup()
            invalidateCoreSessionCallbacks()
            // Cleared early so the usage loop and other _isRunning checks stop at their next test.
            _isRunning.value = false
            UserPreferences.saveWidgetConnectionRunning(applicationContext, false)
            lastStatusNotifyAt = 0L
            lastStatusNotifyPing = null
            lastStatusNotifyServerId = null
            // Cancel heavyweight background coroutines.
            coreStableResetJob?.cancel()
            coreStableResetJob = null
            reachabilityJob?.cancel()
            reachabilityJob = null
            pingMonitorJob?.cancel()
            pingMonitorJob = null
            metricsJob?.cancel()
            metricsJob = null
            ghostingJob?.cancel()
            ghostingJob = null
            dynamicMimicryJob?.cancel()
            dynamicMimicryJob = null
            dynamicMimicryConfig = null
            mtuDiagnosticsJob?.cancel()
            mtuDiagnosticsJob = null
            autoMtuJob?.cancel()
            autoMtuJob = null
            autoMtuInFlight = false
            multipathBoostJob?.cancel()
            multipathBoostJob = null
            multipathBoostUntil = 0L
            updateCellularRequest()
            clearEventNotifications()
            cancelLatencyWork()
            cancelPingWork()
            cancelSubscriptionWork()
            // Reset state caches
            trafficMonitorJob?.cancel()
            trafficMonitorJob = null
            transportCache.clear()
            cachedDns = null
            proxyHealthState.reset()
            reachabilityFailureStreak = 0
            lastReachabilityRestartAt = 0L
            synchronized(throttledErrorLogAt) {
                throttledErrorLogAt.clear()
            }
            
            if (keepService) {
                DiagnosticsLogger.log(tag = TAG, message = "Stopping active VPN session")
            } else {
                DiagnosticsLogger.log(tag = TAG, message = "Shutting down VPN completely")
            }
            
            val usage = stopUsageMonitor()
            // Sessions with no traffic are not recorded.
            if (usage.totalBytes > 0) {
                SubscriptionRepository.recordUsage(applicationContext, usage.totalBytes)
            }
            // Each teardown step catches and logs its own failure, so one failing step does not
            // skip the rest.
            runCatching { SingBoxPlatform.detachService(this) }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "SingBox detach failed during session shutdown", throwable)
            }
            runCatching { activeCore?.stop() }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Core stop failed during session shutdown", throwable)
            }
            activeCore = null
            // Back to the same default the field starts with.
            activeCoreSocksPort = 10808
            val (tun2SocksToStop, pendingTun2SocksToStop) = takeTun2SocksProcessesForShutdown()
            
            // The pending tun2socks process is stopped before the active one.
            runCatching { pendingTun2SocksToStop?.stop() }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Pending tun2socks stop failed during session shutdown", throwable)
            }
            runCatching { tun2SocksToStop?.stop() }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "tun2socks stop failed during session shutdown", throwable)
            }
            stopDpiProxy()
            
            // The TUN is kept while the profile's kill switch is on, unless keepTun is false, the
            // service is exiting and the kill switch is not engaged. With the kill switch off,
            // only keepTun decides. activeProfile is read only when keepTun is false.
            val shouldFullyReleaseTun = !keepTun &&
                (!keepService || !activeProfile.isKillSwitchEnabled()) &&
                (!killSwitchEngaged || !activeProfile.isKillSwitchEnabled())
            val currentVpnInterface = vpnInterface
            val preservedInterface = preservedTun
            if (shouldFullyReleaseTun) {
                closeTunDescriptorSafely(currentVpnInterface, "TUN close failed")
                // Both fields may hold the same descriptor, so it is closed only once.
                if (preservedInterface !== currentVpnInterface) {
                    closeTunDescriptorSafely(preservedInterface, "Preserved TUN close failed")
                }
                vpnInterface = null
                preservedTun = null
                killSwitchEngaged = false
            } else {
                // Only one descriptor is kept, preferring the current one. A different preserved
                // one is closed, so both fields end up on the same fd and killSwitchEngaged shows
                // whether one exists.
                val preserved = currentVpnInterface ?: preservedInterface
                if (currentVpnInterface != null && preservedInterface != null && currentVpnInterface !== preservedInterface) {
                    closeTunDescriptorSafely(preservedInterface, "Stale preserved TUN close failed")
                }
                vpnInterface = preserved
                preservedTun = preserved
                killSwitchEngaged = preserved != null
                if (preserved == null) {
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        TAG,
                        "Kill-switch preserve requested, but no TUN fd is available"
                    )
                }
            }
            
            if (!keepService) {
                unregisterUnderlyingNetwork()
                runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }.onFailure { throwable ->
                    DiagnosticsLogger.log(LogLevel.WARN, TAG, "stopForeground failed during shutdown", throwable)
                }
                runCatching { stopSelf() }.onFailure { throwable ->
                    DiagnosticsLogger.log(LogLevel.WARN, TAG, "stopSelf failed during shutdown", throwable)
                }
                if (shouldFullyReleaseTun) {
                    killSwitchEngaged = false
                }
            }
        } finally {
            synchronized(stopSessionGuard) {
                stopSessionInProgress = false
            }
        }
    }
}
