package io.sellanor.sellanor

import android.net.TrafficStats
import android.net.VpnService
import android.util.Log
import io.sellanor.sellanor.vpn.core.CoreManager
import io.sellanor.sellanor.vpn.core.IVpnCore
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SellanorVpnService : VpnService() {

    enum class StartupCheckpoint(val label: String) {
        PROFILE("PROFILE"),
        NETWORK_MONITOR("NETWORK_MONITOR"),
        VPN_INTERFACE("VPN_INTERFACE"),
        DPI_PROXY("DPI_PROXY"),
        XRAY_CONFIG("XRAY_CONFIG"),
        TUN2SOCKS("TUN2SOCKS"),
        XRAY_CORE("XRAY_CORE"),
        CONNECTIVITY("CONNECTIVITY")
    }

    private enum class CheckpointStatus(
        val prefix: String,
        val level: LogLevel
    ) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    companion object {
        /**
         * Held in the companion, so the value is shared by every instance of the service.
         */
        private val _sessionUsage = MutableStateFlow(SessionUsage(0L, 0L, 0L))
    }

    @Volatile private var activeCore: IVpnCore? = null
    @Volatile private var stopSessionInProgress: Boolean = false
    private var usageMonitorThread: Thread? = null
    private var usageStartRx: Long = 0L
    private var usageStartTx: Long = 0L
    /**
     * -1 means no SOCKS port has been assigned.
     */
    @Volatile private var activeCoreSocksPort: Int = -1
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun startCoreWithFallback(
        primaryType: CoreType,
        config: String,
        server: Server?,
        tunFd: Int?,
        sessionToken: Long,
        localSocksPort: Int,
        startTun2Socks: (String) -> Boolean,
        onStarted: () -> Unit
    ) {
        // Captured by the closures below, so at most one bind-conflict retry happens per call of
        // this function.
        var socksBindConflictRetried = false
        // Declared before its body because handleCoreError's retry calls it, and its body calls
        // handleCoreError back.
        lateinit var startWithType: (CoreType, String) -> Unit

        fun handleCoreError(
            coreType: CoreType,
            coreConfig: String,
            error: Throwable
        ) {
            val serverLabel = server?.displayName ?: "n/a"
            // Errors from an older session or one that is stopping are only logged, so they can't
            // tear down the current session.
            if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
                Log.d(
                    "SellanorVpnService",
                    "Ignoring core error from stale/stopping session ($coreType, server=$serverLabel): ${error.message}",
                    error
                )
                return
            }
            val message = "VPN core failed to start ($coreType, server=$serverLabel)"
            Log.e("SellanorVpnService", message, error)
            // A busy local SOCKS port gets one cleanup and retry of the Xray start.
            if (coreType == CoreType.XRAY &&
                !socksBindConflictRetried &&
                isLocalSocksBindConflict(error, localSocksPort)
            ) {
                socksBindConflictRetried = true
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Xray local SOCKS port conflict on $localSocksPort, retrying core start once (server=$serverLabel)",
                    error
                )
                serviceScope.launch {
                    val recovered = recoverBusyLocalSocksPort(
                        sessionToken = sessionToken,
                        serverLabel = serverLabel,
                        stage = "xray-startup-retry",
                        socksPort = localSocksPort
                    )
                    if (!recovered) {
                        failAndStop(
                            StartupCheckpoint.XRAY_CORE,
                            "Local SOCKS port $localSocksPort stayed busy before Xray retry",
                            error
                        )
                        return@launch
                    }
                    // The cleanup suspended, so the session may have been replaced or stopped
                    // meanwhile; check again before restarting.
                    if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Skipping Xray retry because session became stale during SOCKS cleanup",
                            null
                        )
                        return@launch
                    }
                    try {
                        delay(130)
                        // The flag is already set, so a second bind conflict from this retry goes
                        // straight to failAndStop.
                        startWithType(CoreType.XRAY, coreConfig)
                    } catch (retryError: Throwable) {
                        failAndStop(
                            StartupCheckpoint.XRAY_CORE,
                            "Xray retry failed after local SOCKS cleanup",
                            retryError
                        )
                    }
                }
                // Skip failAndStop here; the coroutine above decides whether the session fails.
                return
            }
            if (coreType == CoreType.SINGBOX) {
                DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "SingBox core failed (server=$serverLabel)", error)
                failAndStop(
                    StartupCheckpoint.XRAY_CORE,
                    "SingBox failed: $message (server=$serverLabel)",
                    error
                )
            } else {
                failAndStop(StartupCheckpoint.XRAY_CORE, message, error)
            }
        }

        // Checks that the sing-box local SOCKS listener comes up after startup.
        suspend fun validateSingBoxDataPath(configToUse: String): Boolean {
            delay(1200)
            if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress || !isSingBoxCoreActive()) {
                // A stale or stopping session, or a core other than sing-box, counts as passed, so
                // no error is raised for it.
                return true
            }

            // Allows up to 9 s after the initial 1.2 s delay before the listener counts as
            // missing.
            if (!waitForLocalSocksReady(9000L)) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "SingBox startup SOCKS listener not ready"
                )
                handleCoreError(
                    CoreType.SINGBOX,
                    configToUse,
                    IllegalStateException("SingBox startup validation failed: local SOCKS listener not ready")
                )
                return false
            }
            DiagnosticsLogger.log(tag = "SellanorVpnService", message = "SingBox startup SOCKS listener is ready")
            return true
        }

        startWithType = { coreType, configToStart ->
            logCheckpoint(StartupCheckpoint.XRAY_CORE, CheckpointStatus.STARTING, "Starting VPN core ($coreType)")
            val core = CoreManager.getCore(coreType)
            activeCore = core
            val result = runCatching {
                core.start(
                    this,
                    configToStart,
                    if (coreType == CoreType.SINGBOX) tunFd else null,
                    { handleCoreError(coreType, configToStart, it) },
                    {
                        // A throw from onStarted is caught here and sent to handleCoreError
                        // instead of escaping into the core's callback.
                        runCatching {
                            if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
                                DiagnosticsLogger.log(
                                    tag = "SellanorVpnService",
                                    message = "Ignoring core started callback from stale/stopping session ($coreType)"
                                )
                                return@runCatching
                            }
                            onStarted()
                            if (coreType == CoreType.SINGBOX) {
                                val protocol = server?.vless?.protocol?.trim()?.lowercase(Locale.US)
                                protocol == "hysteria2" || protocol == "hy2"
                            }
                        }.onFailure { error ->
                            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "Core started callback crashed ($coreType)", error)
                            handleCoreError(coreType, configToStart, error)
                        }
                    }
                )
            }
            result.exceptionOrNull()?.let { error ->
                handleCoreError(coreType, configToStart, error)
            }
        }

        startWithType(primaryType, config)
    }

    private fun isLocalSocksBindConflict(error: Throwable?, socksPort: Int = activeCoreSocksPort): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val text = current.localizedMessage?.lowercase(Locale.US).orEmpty()
            if (text.contains("address already in use") && text.contains("127.0.0.1:$socksPort")) {
                return true
            }
            if (text.contains("bind: address already in use") && text.contains(socksPort.toString())) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Matches failure reasons built in this class, e.g. "Local SOCKS port 10808 stayed busy before
     * Xray retry".
     */
    private fun isLocalSocksBusyFailure(reason: String, error: Throwable?): Boolean {
        val normalizedReason = reason.lowercase(Locale.US)
        if (normalizedReason.contains("local socks port") &&
            normalizedReason.contains("busy")
        ) {
            return true
        }
        // Checks against activeCoreSocksPort, the default.
        return error?.let { isLocalSocksBindConflict(it) } == true
    }

    private suspend fun recoverBusyLocalSocksPort(
        sessionToken: Long,
        serverLabel: String,
        stage: String,
        socksPort: Int = activeCoreSocksPort
    ): Boolean {
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "SellanorVpnService",
            "Local SOCKS port $socksPort busy at $stage; forcing core cleanup (server=$serverLabel)"
        )
        // Each stop runs in its own runCatching, so a failing active-core stop still lets the Xray
        // stop run.
        runCatching { activeCore?.stop() }
            .onFailure {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Forced active core stop failed during SOCKS recovery (stage=$stage)",
                    it
                )
            }
        runCatching { CoreManager.getCore(CoreType.XRAY).stop() }
            .onFailure {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Forced Xray stop failed during SOCKS recovery (stage=$stage)",
                    it
                )
            }
        delay(240)
        // Returns false without waiting for the port when the session is no longer current.
        if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
            return false
        }
        // Waits up to 6.5 s for the port to free after the 240 ms pause.
        val released = waitForLocalSocksReleased(timeoutMs = 6_500, port = socksPort)
        if (released) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Local SOCKS port $socksPort recovered after forced cleanup (stage=$stage, server=$serverLabel)"
            )
        } else {
            DiagnosticsLogger.log(
                LogLevel.ERROR,
                "SellanorVpnService",
                "Local SOCKS port $socksPort still busy after forced cleanup (stage=$stage, server=$serverLabel)"
            )
        }
        return released
    }

    private fun startUsageMonitor() {
        // Interrupts any earlier monitor so only one thread writes _sessionUsage.
        usageMonitorThread?.interrupt()
        val appUid = android.os.Process.myUid()
        // TrafficStats returns UNSUPPORTED (-1) when per-UID stats are missing; clamping keeps the
        // baseline at zero or above.
        val baseRx = runCatching { TrafficStats.getUidRxBytes(appUid) }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
        val baseTx = runCatching { TrafficStats.getUidTxBytes(appUid) }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
        usageStartRx = baseRx
        usageStartTx = baseTx
        val startedAtMillis = System.currentTimeMillis()
        // Publishes zero usage right away, so readers never see the previous session's totals.
        _sessionUsage.value = SessionUsage(0L, 0L, startedAtMillis)

        usageMonitorThread = Thread {
            var loggedUnavailable = false
            while (!Thread.currentThread().isInterrupted) {
                val rx = runCatching { TrafficStats.getUidRxBytes(appUid) }.getOrDefault(0L)
                val tx = runCatching { TrafficStats.getUidTxBytes(appUid) }.getOrDefault(0L)
                // A negative reading means stats are unavailable; the monitor logs once and exits,
                // leaving the last published value.
                if (rx < 0L || tx < 0L) {
                    if (!loggedUnavailable) {
                        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "UID traffic stats unavailable for session usage", null)
                        loggedUnavailable = true
                    }
                    break
                }

                // Usage is counted from the baseline, e.g. baseRx 5,000,000 and rx 7,500,000 give
                // 2,500,000. If a counter drops below the baseline, the result is clamped to 0.
                val sessionRx = max(0L, rx - baseRx)
                val sessionTx = max(0L, tx - baseTx)
                _sessionUsage.value = SessionUsage(
                    sessionRx,
                    sessionTx,
                    startedAtMillis
                )

                try {
                    Thread.sleep(2_500)
                } catch (error: InterruptedException) {
                    // Restores the interrupt flag that the caught exception cleared, before
                    // leaving the loop.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }.apply {
            // Daemon thread, so it never keeps the process alive on its own.
            isDaemon = true
            start()
        }
    }

}
