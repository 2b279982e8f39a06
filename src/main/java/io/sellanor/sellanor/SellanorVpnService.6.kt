package io.sellanor.sellanor

import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import io.sellanor.sellanor.vpn.DpiProxyProcess

class SellanorVpnService : VpnService() {
    @Volatile private var stopSessionInProgress = false
    @Volatile private var activeDpiSocksPort: Int? = null
    private var dpiProxyProcess: DpiProxyProcess? = null

    private var lastSelectedServer: Server? = null

    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null
    @Volatile private var lastProfileRestartAt = 0L
    @Volatile private var lastProfileRestartFingerprint: String? = null

    /**
     * Returns false when DPI stays disabled on both sides, so app, domain and mode differences are
     * then ignored. Lists compare as sets, so order and duplicates never count as a change.
     */
    private fun hasDpiRoutingProfileChanged(previous: Profile, next: Profile): Boolean {
        val prevEnabled = isDpiEnabledForRuntime(previous)
        val nextEnabled = isDpiEnabledForRuntime(next)
        if (prevEnabled != nextEnabled) return true
        if (!nextEnabled) return false

        if (previous.dpiMode != next.dpiMode) return true

        // Trimmed and lowercased, with blank entries dropped. " Com.App " and "com.app" are the
        // same rule.
        val prevApps = previous.dpiSelectedApps
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        val nextApps = next.dpiSelectedApps
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        if (prevApps != nextApps) return true

        val prevDomains = previous.dpiSelectedDomains
            .mapNotNull { normalizeDpiDomainRule(it) }
            .toSet()
        val nextDomains = next.dpiSelectedDomains
            .mapNotNull { normalizeDpiDomainRule(it) }
            .toSet()
        if (prevDomains != nextDomains) return true

        return false
    }

    /**
     * Lists are sorted so reordering alone yields the same string. A missing server id becomes
     * empty, so no dual pair renders as "|dual=>".
     */
    private fun buildDpiRoutingFingerprint(profile: Profile): String {
        val apps = profile.dpiSelectedApps
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .sorted()
        val domains = profile.dpiSelectedDomains
            .mapNotNull { normalizeDpiDomainRule(it) }
            .sorted()

        // Same precedence as the restart target in restartActiveTunnelForProfileUpdate, so the
        // fingerprint tracks the tunnel that would actually be rebuilt.
        val selectedId = (lastSelectedServer ?: profile.selectedServer)?.id.orEmpty()
        val entryId = lastDualEntryServer?.id.orEmpty()
        val exitId = lastDualExitServer?.id.orEmpty()

        return buildString {
            append("enabled=")
            append(isDpiEnabledForRuntime(profile))
            append("|mode=")
            append(profile.dpiMode)
            append("|apps=")
            append(apps.joinToString(","))
            append("|domains=")
            append(domains.joinToString(","))
            append("|target=")
            append(selectedId)
            append("|dual=")
            append(entryId)
            append(">")
            append(exitId)
        }
    }

    private fun restartActiveTunnelForProfileUpdate(profile: Profile, reason: String) {
        if (!_isRunning.value) return
        // A restart overlapping a stop or startup is dropped, not queued.
        if (stopSessionInProgress || isStartupInProgress()) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Skip profile update restart ($reason): session transition in progress",
            )
            return
        }

        // elapsedRealtime is monotonic, so wall-clock changes cannot shrink or stretch the 2 s
        // window.
        val now = SystemClock.elapsedRealtime()
        val fingerprint = buildDpiRoutingFingerprint(profile)
        // Ignore repeated restarts for the same routing state within a short window
        if (fingerprint == lastProfileRestartFingerprint && now - lastProfileRestartAt < 2_000L) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Skip duplicate profile update restart ($reason)",
            )
            return
        }
        // Recorded before the restart runs, so a restart that fails still suppresses an identical
        // one for 2 s.
        lastProfileRestartFingerprint = fingerprint
        lastProfileRestartAt = now

        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "Applying profile update ($reason): restarting active tunnel",
        )
        val entry = lastDualEntryServer
        val exit = lastDualExitServer
        val selected = lastSelectedServer ?: profile.selectedServer
        // A complete entry/exit pair wins over a single server. A pair with one side null falls
        // through to the single or default path.
        when {
            entry != null && exit != null -> startDualConnection(profile, entry, exit)
            selected != null -> startSingleConnection(profile, selected)
            else -> startDefaultConnection(profile)
        }
    }

    private fun stopDpiProxy() {
        // Fields are cleared before stop() so state is reset even when stopping throws.
        val processToStop = dpiProxyProcess
        dpiProxyProcess = null
        activeDpiSocksPort = null
        runCatching { processToStop?.stop() }
            .onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to stop byedpi proxy", error)
            }
    }

    private fun resolveDpiProbeTargets(profile: Profile): List<String> {
        if (!hasDpiRules(profile)) return emptyList()

        val domains = buildRuntimeDpiDomainList(profile).map { it.lowercase() }
        val packageIds = resolvePackageIds(profile.dpiSelectedApps).map { it.lowercase() }
        val candidates = domains + packageIds
        if (candidates.isEmpty()) return emptyList()

        val hasYoutubeTarget = candidates.any { value -> YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> value.contains(token) } }
        val hasTelegramTarget = candidates.any { value -> value.contains("telegram") || value.contains("t.me") || value.contains("tdesktop") } || packageIds.any { pkg -> TELEGRAM_PACKAGE_HINTS.any { token -> pkg.contains(token) } }
        val hasDiscordTarget = candidates.any { value -> value.contains("discord") || value.contains("discordapp") || value.contains("discord.gg") }

        // Insertion-ordered, and only the first two are kept. When YouTube and Telegram both
        // match, the Discord probe is dropped.
        val probes = linkedSetOf<String>()
        if (hasYoutubeTarget) probes += "https://youtubei.googleapis.com/generate_204"
        if (hasTelegramTarget) probes += "https://api.telegram.org"
        if (hasDiscordTarget) probes += "https://discord.com/api/v9/experiments"

        return probes.take(2)
    }

    private fun isTelegramProbeTarget(url: String): Boolean {
        val value = url.lowercase()
        return value.contains("telegram") || value.contains("t.me")
    }

    private fun startDpiProxyIfNeeded(profile: Profile, serverLabel: String): Boolean {
        // No DPI rules counts as success: any running proxy is torn down and nothing is started.
        if (!hasDpiRules(profile)) {
            stopDpiProxy()
            return true
        }

        val activePort = activeDpiSocksPort
        val currentProcess = dpiProxyProcess
        // Reuse needs a live process plus a SOCKS port answering within 150 ms. Otherwise the
        // process is treated as stale and restarted.
        if (currentProcess != null && activePort != null && currentProcess.isAlive()) {
            if (isLocalSocksPortReachable(150, activePort)) {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Reusing active byedpi on 127.0.0.1:$activePort (server=$serverLabel)",
                )
                return true
            }
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Active byedpi process is stale on 127.0.0.1:$activePort, restarting",
            )
        }

        stopDpiProxy()
        val process = DpiProxyProcess(this)
        val probeTargets = resolveDpiProbeTargets(profile)
        val telegramOptimized = probeTargets.any { isTelegramProbeTarget(it) }
        // Telegram probes get a longer overall budget and a longer minimum per attempt
        val startupBudgetMs = if (telegramOptimized) 2400L else 1400L
        val minAttemptMs = if (telegramOptimized) 1200L else 900L
        if (probeTargets.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "byedpi target probes: ${probeTargets.joinToString()} telegram_opt=$telegramOptimized verify=$telegramOptimized",
            )
        }

        val ports = listOf(11080, 11081).distinct()
        val failures = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + startupBudgetMs
        for (port in ports) {
            val remainingMs = (deadline - System.currentTimeMillis()).coerceAtLeast(0L)
            if (remainingMs < minAttemptMs) {
                failures += "startup_budget_exceeded:${startupBudgetMs}ms"
                break
            }

            // The remaining budget becomes this attempt's timeout, so a later port gets less time.
            // A thrown exception counts as a failed start.
            val started = runCatching { process.start(port, probeTargets, remainingMs, telegramOptimized) }
                .onFailure { error ->
                    DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "byedpi startup failed on port $port", error)
                }
                .getOrDefault(false)
            if (started) {
                dpiProxyProcess = process
                activeDpiSocksPort = port
                val probeSuffix = if (probeTargets.isNotEmpty()) " probes=${probeTargets.size}" else ""
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "byedpi ready on 127.0.0.1:$port (server=$serverLabel$probeSuffix)",
                )
                return true
            }

            // A null or blank reason becomes "unknown", which is not port-specific, so the loop
            // stops after one port.
            val reason = process.lastFailureReason.orEmpty().ifBlank { "unknown" }
            failures += "$port:$reason"
            // The same instance is stopped here and started again on the next port.
            runCatching { process.stop() }
            // Only try the next port when the failure looks tied to the port itself
            if (!isLikelyPortSpecificDpiFailure(reason)) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "byedpi failure is not port-specific, skipping extra port attempts (reason=$reason)",
                )
                break
            }
        }

        val failureSuffix = failures.takeIf { it.isNotEmpty() }
            ?.joinToString(";", prefix = " reason=")
            .orEmpty()
        val probesSuffix = probeTargets.takeIf { it.isNotEmpty() }
            ?.joinToString(",", prefix = " probes=")
            .orEmpty()
        val abiSuffix = " abi=" + Build.SUPPORTED_ABIS.joinToString()
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "SellanorVpnService",
            "byedpi unavailable in startup budget, using proxy fallback for DPI rules (server=$serverLabel$failureSuffix$probesSuffix$abiSuffix)",
        )
        // false tells the caller to fall back to the plain proxy for DPI rules.
        return false
    }

    private fun isLikelyPortSpecificDpiFailure(reason: String): Boolean {
        // Case-insensitive substring match on the failure text.
        val normalized = reason.lowercase()
        return normalized.contains("port") ||
            normalized.contains("bind") ||
            normalized.contains("address already in use") ||
            normalized.contains("eaddrinuse")
    }

}
