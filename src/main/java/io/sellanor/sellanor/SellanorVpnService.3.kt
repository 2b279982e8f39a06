package io.sellanor.sellanor

import android.net.VpnService
import io.sellanor.sellanor.data.UserPreferences
import kotlinx.coroutines.Job

class SellanorVpnService : VpnService() {

    // Incremented for every new core session so callbacks from older sessions can be ignored.
    @Volatile
    private var coreSessionToken: Long = 0L
    private var currentPresetSnapshot: ConnectionPreset? = null
    @Volatile
    private var startupJob: Job? = null
    private var startupTimeoutJob: Job? = null
    private var stealthForced = false
    internal lateinit var activeProfile: Profile
    private val startupJobGuard = Any()
    private val coreSessionGuard = Any()

    /**
     * Side effect: this also stores the resolved preset in currentPresetSnapshot and writes the
     * preset-applied profile back to activeProfile. The guard and stealth overrides below only
     * shape the returned copy.
     */
    private fun effectiveProfile(): Profile {
        val preset = resolveEffectivePreset()
        currentPresetSnapshot = preset
        val presetProfile = applyPresetToProfile(activeProfile, preset)
        if (presetProfile != activeProfile) {
            activeProfile = presetProfile
        }
        // App guard forces autoStealthOnFailure on, so the stealth branch below can still apply
        // even when the preset left it off.
        val guarded = if (presetProfile.ruAppGuardEnabled) {
            presetProfile.copy(
                randomizeTransportPath = true,
                autoStealthOnFailure = true
            )
        } else {
            presetProfile
        }
        // Stealth overrides apply only while stealthForced is set and the guarded profile allows
        // auto-stealth.
        return if (stealthForced && guarded.autoStealthOnFailure) {
            guarded.copy(
                fragmentationEnabled = true,
                muxEnabled = false,
                randomizeTransportPath = true
            )
        } else {
            guarded
        }
    }

    private fun syncActiveProfilePresetSnapshot() {
        val preset = resolveEffectivePreset()
        currentPresetSnapshot = preset
        activeProfile = applyPresetToProfile(activeProfile, preset)
    }

    /**
     * Order matters here. DPI state comes first, then the preset is layered on, so the saved
     * runtime profile holds both.
     */
    private fun setActiveProfileFromIntent(profile: Profile) {
        activeProfile = applyRuntimeDpiState(profile)
        syncActiveProfilePresetSnapshot()
        UserPreferences.saveLastVpnRuntimeProfile(applicationContext, activeProfile)
    }

    /**
     * Each stored value falls back to the profile's own value if its read throws. Apps and domains
     * are sanitized whichever source they come from.
     */
    private fun applyRuntimeDpiState(profile: Profile): Profile {
        val enabled = runCatching {
            UserPreferences.isDpiEnabled(applicationContext, profile.dpiEnabled)
        }.getOrElse { profile.dpiEnabled }
        val mode = runCatching {
            UserPreferences.getDpiMode(applicationContext, profile.dpiMode)
        }.getOrElse { profile.dpiMode }
        val apps = runCatching {
            UserPreferences.getDpiSelectedApps(applicationContext)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        }.getOrElse { profile.dpiSelectedApps }.sanitizeDpiApps()
        val domains = runCatching {
            UserPreferences.getDpiSelectedDomains(applicationContext)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        }.getOrElse { profile.dpiSelectedDomains }.sanitizeDpiDomains()
        val runtimeDpi = DpiRuntimeState(
            enabled = enabled,
            mode = mode,
            apps = apps,
            domains = domains
        ).migrateLegacyDpiStateIfNeeded()
        return profile.copy(
            dpiEnabled = runtimeDpi.enabled,
            dpiMode = runtimeDpi.mode,
            dpiSelectedApps = runtimeDpi.apps,
            dpiSelectedDomains = runtimeDpi.domains
        )
    }

    /**
     * Trims entries, drops blank ones and dedupes case-insensitively, keeping the first spelling.
     * For example, ["Com.App", " com.app", ""] gives ["Com.App"].
     */
    private fun List<String>.sanitizeDpiApps(): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(size)
        for (entry in this) {
            val normalized = entry.trim()
            if (normalized.isEmpty()) continue
            val dedupeKey = normalized.lowercase()
            if (seen.add(dedupeKey)) out += normalized
        }
        return out
    }

    /**
     * Rules that normalizeDpiDomainRule maps to null are dropped. Duplicates are removed after
     * normalization.
     */
    private fun List<String>.sanitizeDpiDomains(): List<String> {
        return mapNotNull { normalizeDpiDomainRule(it) }.distinct()
    }

    /**
     * Runs at most once. The marker is written only after the save block succeeds, so a failed run
     * returns the unchanged state and is tried again on the next call.
     */
    private fun DpiRuntimeState.migrateLegacyDpiStateIfNeeded(): DpiRuntimeState {
        val prefs = getSharedPreferences("sellanor_prefs", MODE_PRIVATE)
        val migrated = prefs.getBoolean("legacy_dpi_migration_v2_done", false)
        val hasLegacyPayload = prefs.contains("dpi_mode") ||
            prefs.contains("dpi_enabled") ||
            prefs.contains("dpi_selected_apps") ||
            prefs.contains("dpi_selected_domains")

        // Nothing to do if the marker is already set or none of the legacy keys exist.
        if (migrated || !hasLegacyPayload) return this

        val requiresLegacyModeMigration = mode == DpiMode.LEGACY_SELECTED
        val targetState = if (!requiresLegacyModeMigration) {
            this
        } else {
            // User-safe migration: keep stored domains/apps and simply convert mode semantics.
            if (enabled && apps.size == 1 && apps.first().equals("com.google.android.youtube", ignoreCase = true) && domains.isEmpty()) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Detected legacy auto-DPI bootstrap state; migrating to DPI_THEN_VPN_SELECTED without dropping rules"
                )
            }
            copy(mode = DpiMode.DPI_THEN_VPN_SELECTED)
        }
        // Preferences are rewritten only when the mode was converted. Otherwise just the marker is
        // set.
        val hasDataChanges = requiresLegacyModeMigration && targetState != this
        val result = runCatching {
            if (hasDataChanges) {
                UserPreferences.saveDpiEnabled(applicationContext, targetState.enabled)
                UserPreferences.saveDpiMode(applicationContext, targetState.mode)
                UserPreferences.saveDpiSelectedApps(applicationContext, targetState.apps)
                UserPreferences.saveDpiSelectedDomains(applicationContext, targetState.domains)
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Legacy DPI settings migrated to ${targetState.mode} " +
                        "(enabled=${targetState.enabled}, apps=${targetState.apps.size}, domains=${targetState.domains.size})"
                )
            } else {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Legacy DPI migration marker set (no data changes)"
                )
            }
            prefs.edit().putBoolean("legacy_dpi_migration_v2_done", true).apply()
            true
        }.onFailure { error ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Legacy DPI migration failed, keeping current runtime state",
                error
            )
        }

        // On failure the caller keeps the unmigrated state, and the marker stays unset.
        return if (result.getOrDefault(false)) targetState else this
    }

    /**
     * Preset values replace every listed field. DPI fields and anything else not listed keep the
     * profile's values.
     */
    private fun applyPresetToProfile(profile: Profile, preset: ConnectionPreset): Profile {
        return profile.copy(
            presetId = preset.id,
            encryptionLevel = preset.encryptionLevel,
            dnsFilterMode = preset.dnsFilterMode,
            fragmentationEnabled = preset.fragmentationEnabled,
            muxEnabled = preset.muxEnabled,
            autoPingOnLaunch = preset.autoPingOnLaunch,
            pingMethod = preset.pingMethod,
            pingTimeoutMs = preset.pingTimeoutMs,
            autoMtuEnabled = preset.autoMtuEnabled,
            advancedMtu = preset.advancedMtu,
            fastTrackEnabled = preset.fastTrackEnabled,
            fastTrackUdpPorts = preset.fastTrackUdpPorts,
            cdnEdgeEnabled = preset.cdnEdgeEnabled,
            cdnEdgeSniCandidates = preset.cdnEdgeSniCandidates,
            smartWarmingEnabled = preset.smartWarmingEnabled,
            trafficGhostingEnabled = preset.trafficGhostingEnabled,
            trafficGhostingMode = preset.trafficGhostingMode,
            dynamicMimicryEnabled = preset.dynamicMimicryEnabled,
            advancedDnsPrimary = preset.advancedDnsPrimary,
            advancedDnsSecondary = preset.advancedDnsSecondary,
            advancedIpv6Enabled = preset.advancedIpv6Enabled,
            multiPathEnabled = preset.multiPathEnabled,
            batterySaveMultipathEnabled = preset.batterySaveMultipathEnabled,
            transportPreference = preset.transportPreference,
            randomizeTransportPath = preset.randomizeTransportPath,
            autoStealthOnFailure = preset.autoStealthOnFailure,
            gamingRoutingEnabled = preset.gamingRoutingEnabled
        )
    }

    /**
     * Each new session gets a token one higher than any issued before, so callbacks carrying an
     * older token fail isCoreSessionCurrent.
     */
    private fun beginCoreSession(): Long = synchronized(coreSessionGuard) {
        coreSessionToken += 1L
        coreSessionToken
    }

    /**
     * Bumps the token without handing out a new one, so every outstanding token stops matching.
     */
    private fun invalidateCoreSessionCallbacks() = synchronized(coreSessionGuard) {
        coreSessionToken += 1L
    }

    internal fun isCoreSessionCurrent(token: Long): Boolean = coreSessionToken == token

    private fun cancelPendingStartup() {
        synchronized(startupJobGuard) {
            startupJob?.cancel()
            startupJob = null
        }
        startupTimeoutJob?.cancel()
        startupTimeoutJob = null
    }

    /**
     * A newly registered startup job cancels any job it replaces, so at most one startup runs.
     */
    private fun registerStartupJob(job: Job) {
        synchronized(startupJobGuard) {
            startupJob?.cancel()
            startupJob = job
        }
    }

    private fun clearStartupJob(job: Job?) {
        if (job == null) return
        synchronized(startupJobGuard) {
            // Identity check: an older job finishing late must not clear a newer job's
            // registration.
            if (startupJob === job) {
                startupJob = null
            }
        }
    }

    private fun isStartupInProgress(): Boolean = synchronized(startupJobGuard) {
        startupJob?.isActive == true
    }

}
