package io.sellanor.sellanor

import android.net.VpnService
import android.util.Log
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.vpn.Tun2SocksProcess
import io.sellanor.sellanor.vpn.core.CoreManager
import io.sellanor.sellanor.vpn.core.SingBoxPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SellanorVpnService : VpnService() {

    /**
     * Volatile because it is written during startup and read from other threads.
     */
    @Volatile
    private var activeMtu: Int = 0

    /**
     * Null means unknown, and startVpn then detects the network type on the spot.
     */
    private var lastKnownNetworkType: ConnectionType? = null

    private var tun2SocksProcess: Tun2SocksProcess? = null
    /**
     * Volatile because it is written by the startup coroutine and may be read from other threads
     * while start is running.
     */
    @Volatile
    private var pendingTun2SocksProcess: Tun2SocksProcess? = null

    private var coreFallbackAttempted: Boolean = false
    @Volatile
    private var lastSuccessfulCoreStartAt: Long = 0L
    private var coreStableResetJob: Job? = null

    @Volatile
    private var activeCoreSocksPort: Int = 10808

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

    /**
     * FAILURE entries are logged at ERROR level, the others at INFO.
     */
    private enum class CheckpointStatus(val prefix: String, val level: LogLevel) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    /**
     * Brings a VPN session up step by step (DPI proxy, interface, config, core and tun2socks),
     * checking after each step whether the startup has been superseded or cancelled.
     */
    private fun startVpn(configBuilder: () -> String) {
        registerStartupJob(
            serviceScope.launch {
                // Stops the startup when the coroutine is no longer active or the session is stale.
                fun abortStartupIfNeeded(scope: CoroutineScope, sessionId: Long, step: String): Boolean {
                    if (scope.isActive && !shouldAbortStartup(sessionId)) {
                        return false
                    }
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "SellanorVpnService",
                        "Aborting startup at $step (${describeStartupAbortReason(sessionId, true)})"
                    )
                    return true
                }

                // Same check for callbacks that run outside the startup coroutine.
                fun abortSessionIfNeeded(sessionId: Long, stage: String): Boolean {
                    if (shouldAbortStartup(sessionId)) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Aborting startup at $stage (${describeStartupAbortReason(sessionId, false)})"
                        )
                        return true
                    }
                    return false
                }

                // Taken before the try block so the finally can pass this startup's own Job to
                // clearStartupJob.
                val jobHandle = coroutineContext[Job]
                try {
                val running = _isRunning.value
                val killSwitch = activeProfile.isKillSwitchEnabled
                Log.e("SELLANOR_TRACE", "startVpn invoked: running=$running killSwitch=$killSwitch")
                // A stop still in progress must finish first. Otherwise its cleanup could close
                // the interface or ports of this new session.
                if (!waitForStopSessionCompletion()) return@launch

                val sessionId = beginCoreSession()
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "begin"
                    )
                ) return@launch
                // A warmup still running could compete with the new session for the core or its
                // ports.
                warmupJob?.cancel()
                warmupInFlight = false
                registerUnderlyingNetwork()
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "register_underlying_network"
                    )
                ) return@launch
                // Fallback and stability tracking start fresh for every session.
                coreFallbackAttempted = false
                lastSuccessfulCoreStartAt = 0L
                val profile = applyRuntimeDpiState(effectiveProfile())
                // A forced stealth mode is kept across restarts only while the profile allows
                // automatic stealth on failure.
                if (!profile.autoStealthOnFailure) {
                    stealthForced = false
                }
                killSwitchEngaged = profile.isKillSwitchEnabled
                // The service counts as running from here on, before the interface exists. Later
                // failures must clear this through failAndStop.
                _isRunning.value = true
                UserPreferences.saveWidgetConnectionRunning(applicationContext, true)
                startUsageMonitor()
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Starting VPN session")
                applyGoGcTuning()
                val preset = resolveEffectivePreset()
                currentPresetSnapshot = preset
                // The cached network type is preferred, and detection is done only when nothing is
                // cached.
                val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
                val isWifi = networkType == ConnectionType.WIFI
                val targetServer = resolveTargetServer()
                val targetLabel = targetServer?.displayName ?: "n/a"
                // The timeout is armed before the slow steps so a hang anywhere below is still
                // caught.
                armStartupTimeout(sessionId, targetLabel)
                val targetEndpoint = targetServer?.let { resolveServerEndpoint(it) }
                targetServer?.let { server ->
                    val normalizedCountryCode = server.resolvedCountryCode.ifBlank { server.countryCode }
                    Log.e(
                        "SELLANOR_TRACE",
                        "targetServer id=${server.id} country=$normalizedCountryCode host=${targetEndpoint?.first ?: "n/a"} port=${targetEndpoint?.second ?: -1}"
                    )
                }

                // A DPI proxy that fails to start does not abort the startup. Its rules fall back
                // to the proxy route.
                if (hasDpiRules(profile)) {
                    logCheckpoint(StartupCheckpoint.DPI_PROXY, CheckpointStatus.STARTING, "Starting byedpi local proxy")
                    val dpiReady = startDpiProxyIfNeeded(profile, targetLabel)
                    val dpiSocksPort = activeDpiSocksPort
                    if (dpiReady && dpiSocksPort != null) {
                        logCheckpoint(StartupCheckpoint.DPI_PROXY, CheckpointStatus.SUCCESS, "byedpi listening on 127.0.0.1:$dpiSocksPort")
                    } else {
                        logCheckpoint(StartupCheckpoint.DPI_PROXY, CheckpointStatus.FAILURE, "byedpi is unavailable; DPI rules fallback to proxy")
                    }
                } else {
                    // Stops a proxy left from an earlier session when this profile has no DPI
                    // rules.
                    stopDpiProxy()
                }
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "dpi_proxy"
                    )
                ) return@launch

                val mtu = resolveMtu(targetServer, networkType)
                activeMtu = mtu
                val ipv6Enabled = shouldCaptureIpv6()
                val dnsServers = resolveDnsServers(isWifi, targetServer)
                val endpointHost = targetEndpoint?.first?.takeIf { it.isNotBlank() } ?: "8.8.8.8"
                val networkLabel = networkType?.name ?: "unknown"
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Network=$networkLabel -> MTU $mtu (server=$targetLabel)"
                )
                Log.d("SellanorVpnService", "Applying MTU $mtu for $networkLabel")

                logCheckpoint(StartupCheckpoint.VPN_INTERFACE, CheckpointStatus.STARTING, "Configuring VPN interface (MTU $mtu, net=$networkLabel)")
                val initialNotification = buildStatusNotification(profile, targetServer, true)
                // The service must be in the foreground before the longer steps run. The
                // notification uses id 1.
                startForeground(1, initialNotification)
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "start_foreground"
                    )
                ) return@launch

                // Remembers preservedTun before establish so the code can tell afterwards whether
                // another path replaced it meanwhile.
                val preservedBeforeEstablish = preservedTun
                val builder = Builder()
                    .setSession("SellanorVpn")
                    .setMtu(mtu)

                applyAppRouting(builder, profile, targetServer)

                builder.addAddress("10.8.0.1", 30)
                if (ipv6Enabled) builder.addAddress("fdfe:dcba:9876::1", 126)

                // An address the builder rejects is logged and skipped, so one bad DNS entry does
                // not stop the startup.
                dnsServers.forEach { dns ->
                    try {
                        builder.addDnsServer(dns)
                        Log.d("SellanorVpnService", "DNS Server added: $dns (wifi=$isWifi)")
                    } catch (e: Exception) {
                        Log.e("SellanorVpnService", "Invalid DNS: $dns", e)
                    }
                }

                // Default routes send all IPv4 traffic into the tunnel. IPv6 is routed only when
                // it is also addressed, otherwise it bypasses the VPN.
                builder.addRoute("0.0.0.0", 0)
                if (ipv6Enabled) builder.addRoute("::", 0)

                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "before_establish"
                    )
                ) return@launch
                // establish returns null when the app is not prepared for VPN or permission was
                // revoked. That case ends the startup through failAndStop.
                vpnInterface = builder.establish()
                val tun = vpnInterface
                if (tun == null) {
                    val msg = "VPN interface not created (MTU $mtu, net=$networkLabel, server=$targetLabel)"
                    Log.e("SellanorVpnService", msg)
                    failAndStop(StartupCheckpoint.VPN_INTERFACE, msg)
                    return@launch
                }
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "after_establish"
                    )
                ) {
                    // Closes the interface just created. vpnInterface is cleared only if it still
                    // refers to that interface, so a newer session's interface is left alone.
                    runCatching {
                        if (vpnInterface === tun) {
                            vpnInterface = null
                        }
                        tun.close()
                    }
                    return@launch
                }
                // Clears preservedTun only if it is unchanged since before establish. The old fd
                // is then closed unless it is the same object as the new interface.
                if (preservedTun === preservedBeforeEstablish) {
                    preservedTun = null
                }
                preservedBeforeEstablish
                    ?.takeIf { it != tun }
                    ?.let { staleTun ->
                        runCatching { staleTun.close() }
                            .onFailure {
                                DiagnosticsLogger.log(
                                    LogLevel.WARN,
                                    "SellanorVpnService",
                                    "Failed to close stale preserved TUN fd",
                                    it
                                )
                            }
                    }
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "VPN interface established (MTU $mtu)")
                logCheckpoint(StartupCheckpoint.VPN_INTERFACE, CheckpointStatus.SUCCESS, "Interface established (fd=${tun.fd})")

                logCheckpoint(StartupCheckpoint.XRAY_CONFIG, CheckpointStatus.STARTING, "Building configuration")
                // The return@launch inside onFailure leaves the coroutine, so getOrThrow only ever
                // runs on a successful result.
                val rawConfig = runCatching { configBuilder() }
                    .onFailure { e ->
                        val msg = "Config builder crashed (server=$targetLabel)"
                        Log.e("SellanorVpnService", msg, e)
                        failAndStop(StartupCheckpoint.XRAY_CONFIG, msg, e)
                        return@launch
                    }
                    .getOrThrow()
                if (rawConfig.isBlank()) {
                    val msg = "Config builder returned empty config (server=$targetLabel)"
                    Log.e("SellanorVpnService", msg)
                    failAndStop(StartupCheckpoint.XRAY_CONFIG, msg)
                    return@launch
                }
                if (abortStartupIfNeeded(scope = this, sessionId = sessionId, step = "config_ready")) return@launch

                val resolvedCoreType = resolveCoreType(targetServer)
                // A mismatch is only logged. resolvedCoreType still decides which core runs.
                detectCoreTypeFromConfig(rawConfig)?.let { detected ->
                    if (detected != resolvedCoreType) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Config core format mismatch ignored: requested=$resolvedCoreType detected=$detected"
                        )
                    }
                }
                val coreLabel = if (resolvedCoreType == CoreType.SINGBOX) "SingBox" else "Xray"
                Log.d("SellanorVpnService", "$coreLabel config length=${rawConfig.length}")
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Config size ${rawConfig.length} bytes (${coreLabel})")
                logCheckpoint(StartupCheckpoint.XRAY_CONFIG, CheckpointStatus.SUCCESS, "$coreLabel config ready (${rawConfig.length} bytes)")
                var config = rawConfig
                // SingBox always uses 10808. For Xray the port is read from the config's SOCKS
                // inbound, falling back to 10808 when none is found.
                var coreSocksPort = if (resolvedCoreType == CoreType.SINGBOX) {
                    10808
                } else {
                    resolveCoreSocksRuntimeForTun2Socks(config)?.port ?: 10808
                }
                activeCoreSocksPort = coreSocksPort

                // Only SingBox receives the TUN fd. Xray gets null, and tun2socks bridges the TUN
                // to its SOCKS port.
                val tunFd = if (resolvedCoreType == CoreType.SINGBOX) tun.fd else null
                if (resolvedCoreType == CoreType.SINGBOX) {
                    // The platform must be attached before the core starts. On abort it is
                    // detached again so a dead startup does not stay bound to the service.
                    SingBoxPlatform.init(applicationContext)
                    SingBoxPlatform.attachService(this@SellanorVpnService)
                    if (abortStartupIfNeeded(
                            scope = this,
                            sessionId = sessionId,
                            step = "singbox_attach"
                        )
                    ) {
                        runCatching { SingBoxPlatform.detachService(this@SellanorVpnService) }
                        return@launch
                    }
                }

                // Lets onCoreStarted tell a stale-session abort (quietly ignored) apart from a
                // real tun2socks failure (reported through failAndStop). It is reset at the start
                // of every call.
                var tun2SocksAborted = false
                val startTun2Socks: (String) -> Boolean = startTun2Socks@{ startupConfig ->
                    tun2SocksAborted = false
                    if (abortSessionIfNeeded(
                            sessionId = sessionId,
                            stage = "tun2socks_precheck"
                        )
                    ) {
                        tun2SocksAborted = true
                        return@startTun2Socks false
                    }
                    // Calling this again while tun2socks is alive is a no-op that reports success.
                    tun2SocksProcess?.let { existing ->
                        if (existing.isAlive) return@startTun2Socks true
                    }
                    tun2SocksProcess?.let { stale ->
                        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Detected stale tun2socks handle; recreating process")
                        runCatching { stale.stop() }
                            .onFailure { error ->
                                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to stop stale tun2socks before restart", error)
                            }
                        // Clears the field only if it still holds the stale handle, in case
                        // another path has replaced it.
                        if (tun2SocksProcess === stale) {
                            tun2SocksProcess = null
                        }
                    }
                    // Re-reads the port and credentials from the config actually being started,
                    // which may have been rewritten to a fallback port.
                    val runtime = resolveCoreSocksRuntimeForTun2Socks(startupConfig)
                    val runtimeLocalPort = runtime?.port ?: activeCoreSocksPort
                    val localPort = runtimeLocalPort
                    activeCoreSocksPort = localPort
                    val runtimeCredentials = runtime?.credentials
                    // This 150 ms probe is only for diagnostics. tun2socks starts whether or not
                    // the port answers.
                    if (!isLocalSocksPortReachable(timeoutMs = 150, port = localPort)) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Local SOCKS port $localPort is not ready yet; starting tun2socks without pre-wait (server=$targetLabel)"
                        )
                    }
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Starting tun2socks (socks=127.0.0.1:$localPort)")
                    val authModeLabel = if (runtimeCredentials == null) "noauth" else "password"
                    Log.d("SellanorVpnService", "tun2socks auth mode=$authModeLabel")
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "tun2socks auth mode: $authModeLabel")
                    logCheckpoint(StartupCheckpoint.TUN2SOCKS, CheckpointStatus.STARTING, "Starting tun2socks (10.8.0.2/30)")
                    val process = Tun2SocksProcess(this@SellanorVpnService)
                    val started = try {
                        // Keeps the in-flight process visible to other threads while start runs.
                        // The finally block clears it only if it still points at this process, so
                        // a newer pending process is never wiped.
                        pendingTun2SocksProcess = process
                        process.start(
                            tunFd = tun,
                            gateway = "10.8.0.2",
                            prefixLength = 30,
                            ipv6Address = if (ipv6Enabled) "fdfe:dcba:9876::2" else null,
                            socksPort = localPort,
                            socksUsername = runtimeCredentials?.username,
                            socksPassword = runtimeCredentials?.password,
                            mtu = mtu
                        )
                    } catch (throwable: Throwable) {
                        val msg = "tun2socks failed to start (server=$targetLabel)"
                        Log.e("SellanorVpnService", msg, throwable)
                        failAndStop(StartupCheckpoint.TUN2SOCKS, msg, throwable)
                        false
                    } finally {
                        if (pendingTun2SocksProcess === process) {
                            pendingTun2SocksProcess = null
                        }
                    }
                    // A false result from start, or an exception caught above, ends the startup
                    // here.
                    if (!started) {
                        val msg = "tun2socks failed to receive TUN fd (server=$targetLabel)"
                        failAndStop(StartupCheckpoint.TUN2SOCKS, msg)
                        return@startTun2Socks false
                    }
                    // The session can go stale while tun2socks starts. In that case the new
                    // process is stopped and never stored in tun2SocksProcess, so the current
                    // session never sees it.
                    if (abortSessionIfNeeded(
                            sessionId = sessionId,
                            stage = "tun2socks_started"
                        )
                    ) {
                        tun2SocksAborted = true
                        runCatching { process.stop() }
                            .onFailure { error ->
                                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Stale startup cleanup failed for tun2socks", error)
                            }
                        return@startTun2Socks false
                    }
                    // The process is published only after it has passed the stale-session check.
                    tun2SocksProcess = process
                    logCheckpoint(StartupCheckpoint.TUN2SOCKS, CheckpointStatus.SUCCESS, "tun2socks started successfully")
                    true
                }

                val onCoreStarted = onCoreStarted@{
                    // The core can report "started" after the session was replaced or a stop
                    // began. Acting on it then would start tun2socks or change state for a session
                    // that no longer exists.
                    if (!isCoreSessionCurrent(sessionId) || stopSessionInProgress) {
                        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Ignoring late core started callback for stale session")
                        return@onCoreStarted
                    }
                    // Xray only gets tun2socks after it reports ready, so tun2socks never connects
                    // to a SOCKS port that isn't listening. SingBox reads the TUN fd directly and
                    // skips this step.
                    if (resolvedCoreType != CoreType.SINGBOX && tun2SocksProcess == null) {
                        val started = startTun2Socks(config)
                        if (!started) {
                            if (tun2SocksAborted) {
                                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Deferred tun2socks startup ignored for stale/stopping session")
                                return@onCoreStarted
                            }
                            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "Xray reported started, but tun2socks failed to start afterwards")
                            // Checked again because the session may have become stale while
                            // startTun2Socks was running.
                            if (!isCoreSessionCurrent(sessionId) || stopSessionInProgress) {
                                return@onCoreStarted
                            }
                            failAndStop(StartupCheckpoint.TUN2SOCKS, "Deferred tun2socks start failed after Xray startup callback")
                            return@onCoreStarted
                        }
                    }
                    // Once the core is confirmed up, pending reconnect and startup-timeout jobs
                    // are cancelled so they cannot tear down a working session.
                    reconnectInProgress = false
                    reconnectJob?.cancel()
                    reconnectJob = null
                    startupTimeoutJob?.cancel()
                    startupTimeoutJob = null
                    lastSuccessfulCoreStartAt = System.currentTimeMillis()
                    // Each successful start replaces the stability-window job, so only one is
                    // running at a time.
                    coreStableResetJob?.cancel()
                    coreStableResetJob = serviceScope.launch { resetStabilityWindow(sessionId) }
                    targetServer?.let { updateConnectedServer(it) }
                    logCheckpoint(StartupCheckpoint.XRAY_CORE, CheckpointStatus.SUCCESS, "VPN core started")
                    if (profile.ruAppGuardEnabled) startRuAppGuard() else stopRuAppGuard()
                    targetServer?.let { server ->
                        serviceScope.launch {
                            probeConnectedServer(targetSessionId = sessionId, server = server)
                        }
                    }
                    serviceScope.launch {
                        finishCoreStart(
                            profile = profile,
                            server = targetServer,
                            startupSessionId = sessionId,
                            endpointHost = endpointHost,
                            mtu = mtu,
                            networkType = networkType
                        )
                    }
                }

                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = if (resolvedCoreType == CoreType.SINGBOX) {
                        "SingBox uses TUN; skipping tun2socks"
                    } else {
                        "Deferring tun2socks startup until Xray core reports ready"
                    }
                )
                if (resolvedCoreType == CoreType.SINGBOX) {
                    logCheckpoint(StartupCheckpoint.TUN2SOCKS, CheckpointStatus.SUCCESS, "tun2socks skipped (SingBox)")
                } else {
                    logCheckpoint(
                        StartupCheckpoint.TUN2SOCKS,
                        CheckpointStatus.STARTING,
                        "Waiting for Xray SOCKS readiness before starting tun2socks"
                    )
                }

                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "before_core_start"
                    )
                ) return@launch
                // Waits up to 420 ms for the previous core to release its SOCKS port. If the port
                // is still taken, the next free port above it is used and the config is rewritten
                // to match. For example, if 10808 is busy the search starts at 10809. If no port
                // is found or the rewrite fails, recoverBusyLocalSocksPort gets one chance to free
                // the original port.
                if (!waitForLocalSocksReleased(totalBudgetMs = 420L, port = coreSocksPort)) {
                    val fallbackPort = findAvailableLocalPort(coreSocksPort + 1)
                    if (fallbackPort != null) {
                        val rewrittenConfig = rewriteCoreSocksInboundPort(config, fallbackPort)
                        if (!rewrittenConfig.isNullOrBlank()) {
                            DiagnosticsLogger.log(
                                LogLevel.WARN,
                                "SellanorVpnService",
                                "Local SOCKS port $coreSocksPort busy before core start; switching immediately to $fallbackPort"
                            )
                            coreSocksPort = fallbackPort
                            activeCoreSocksPort = coreSocksPort
                            config = rewrittenConfig
                            // A core still running from an earlier session could keep serving the
                            // old port, so it is stopped before the rewritten config is started.
                            runCatching {
                                CoreManager.getCore(CoreType.XRAY).stop()
                            }.onFailure { error ->
                                DiagnosticsLogger.log(
                                    LogLevel.WARN,
                                    "SellanorVpnService",
                                    "Failed to force-stop stale Xray core before restart on fallback SOCKS port",
                                    error
                                )
                            }
                        } else {
                            val recovered = recoverBusyLocalSocksPort(
                                sessionId = sessionId,
                                targetLabel = targetLabel,
                                stage = "before core start",
                                port = coreSocksPort
                            )
                            if (!recovered) {
                                // Checks for a stale session again before failing, so a startup
                                // that was superseded while recovering does not call failAndStop
                                // on the newer session.
                                if (abortStartupIfNeeded(
                                        scope = this,
                                        sessionId = sessionId,
                                        step = "before_core_start_recovery"
                                    )
                                ) return@launch
                                val msg = "Local SOCKS port $coreSocksPort is still busy before core start"
                                DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", msg)
                                failAndStop(StartupCheckpoint.XRAY_CORE, msg)
                                return@launch
                            }
                        }
                    } else {
                        val recovered = recoverBusyLocalSocksPort(
                            sessionId = sessionId,
                            targetLabel = targetLabel,
                            stage = "before core start",
                            port = coreSocksPort
                        )
                        if (!recovered) {
                            if (abortStartupIfNeeded(
                                    scope = this,
                                    sessionId = sessionId,
                                    step = "before_core_start_recovery"
                                )
                            ) return@launch
                            val msg = "Local SOCKS port $coreSocksPort is still busy before core start"
                            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", msg)
                            failAndStop(StartupCheckpoint.XRAY_CORE, msg)
                            return@launch
                        }
                    }
                }
                // The core start takes over from here. It calls startTun2Socks and onCoreStarted,
                // using coreSocksPort, which may be the fallback port.
                startCoreWithFallback(
                    coreType = resolvedCoreType,
                    config = config,
                    server = targetServer,
                    tunFd = tunFd,
                    startupSessionId = sessionId,
                    socksPortForTun2Socks = coreSocksPort,
                    startTun2Socks = startTun2Socks,
                    onCoreStarted = onCoreStarted
                )
                } finally {
                    // Runs on every exit path, including early returns and cancellation.
                    clearStartupJob(jobHandle)
                }
            }
        )
    }

}
