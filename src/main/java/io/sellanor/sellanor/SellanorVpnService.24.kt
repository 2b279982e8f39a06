package io.sellanor.sellanor

import android.net.VpnService
import android.util.Log
import java.util.Locale

class SellanorVpnService : VpnService() {
    private fun resolveServiceDomainRules(raw: String): List<String> {
        val normalized = normalizeServiceRuleKey(raw)
        if (normalized.isEmpty()) return emptyList()
        // The exact trimmed key is tried before the normalized key, so a raw spelling stored in
        // SERVICE_DOMAIN_RULES wins over its normalized form.
        SERVICE_DOMAIN_RULES[raw.trim()]?.let { return it }
        SERVICE_DOMAIN_RULES_NORMALIZED[normalized]?.let { return it }

        // This is a substring match on the normalized input. The first alias entry in map
        // iteration order wins, so overlapping aliases depend on entry order.
        val aliasMatch = SERVICE_DOMAIN_RULE_ALIASES.entries.firstOrNull { (_, aliases) ->
            aliases.any { alias -> normalized.contains(alias) }
        }
        if (aliasMatch != null) {
            // Alias keys are looked up in the normalized map, so they must already be in
            // normalized form. A key missing there yields an empty list.
            return SERVICE_DOMAIN_RULES_NORMALIZED[aliasMatch.key].orEmpty()
        }
        return emptyList()
    }

    private fun resolveDpiServiceDomainRules(raw: String): List<String> {
        val normalized = normalizeServiceRuleKey(raw)
        if (normalized.isEmpty()) return emptyList()
        val isYoutubeAlias = YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> normalized.contains(token) }
        // YouTube is checked before the general lookup, so any YouTube-like name gets the fast DPI
        // list instead of its regular service rules.
        if (isYoutubeAlias) return YOUTUBE_DPI_FAST_DOMAINS
        return resolveServiceDomainRules(raw)
    }


    private fun normalizeDpiDomainRule(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        val lower = value.lowercase()

        // Prefixed rules pass through only lowercased, with no host cleanup. This includes regexp
        // bodies.
        if (lower.startsWith("regexp:") ||
            lower.startsWith("domain:") ||
            lower.startsWith("full:") ||
            lower.startsWith("geosite:")
        ) {
            return lower
        }

        var host = lower
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim('.')

        if (host.startsWith("*.")) host = host.removePrefix("*.")
        host = host.substringBefore(':')
        if (host.isBlank()) return null
        return "domain:$host"
    }

    private fun buildRuntimeDpiDomainList(profile: Profile): List<String> {
        if (!isDpiEnabledForRuntime(profile)) return emptyList()
        val enginePatterns = profile.dpiSelectedDomains
            .mapNotNull { raw -> normalizeDpiDomainRule(raw) }
        val appDrivenPatterns = profile.dpiSelectedApps
            .distinct()
            .flatMap { service -> resolveDpiServiceDomainRules(service) }

        // In LEGACY_SELECTED mode the Telegram and Discord rules are never added.
        val telegramPack = if (profile.dpiMode == DpiMode.LEGACY_SELECTED) {
            emptyList()
        } else {
            TELEGRAM_DOMAIN_RULES + DISCORD_DOMAIN_RULES
        }
        // distinct keeps the first occurrence, so order is explicit domains, then app rules, then
        // the pack.
        return (enginePatterns + appDrivenPatterns + telegramPack).distinct()
    }

    private fun normalizeServiceRuleKey(raw: String): String {
        return raw.trim()
            .lowercase()
            .replace('_', ' ')
            .replace(Regex("\\s+"), " ")
    }

    private fun isYoutubeDpiRule(rule: String): Boolean {
        val value = rule.trim().lowercase()
        return YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubeMediaDpiRule(rule: String): Boolean {
        val value = rule.trim().lowercase()
        return YOUTUBE_MEDIA_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubePackage(packageName: String): Boolean {
        val value = packageName.trim().lowercase()
        return value.contains("youtube") ||
            value.startsWith("com.google.android.apps.youtube")
    }

    private fun applyAppRouting(builder: Builder, profile: Profile, targetServer: Server? = null) {
        // Lockdown-like servers only exclude this app itself and skip every RU restriction.
        if (targetServer.isLockdownLike() || isLockdownActive()) {
            applyDisallowedApps(builder, listOf(packageName))
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "App routing lockdown/auto: RU restrictions bypassed for active server"
            )
            return
        }

        val telegramAssist = resolveInstalledTelegramPackages()
        if (telegramAssist.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Telegram assist: forcing VPN for ${telegramAssist.size} app(s)"
            )
        }
        val parallelPackages = if (isParallelRoutingEnabled(profile) && profile.parallelAppMappings.isNotEmpty()) {
            resolvePackageIds(profile.parallelAppMappings.keys.toList())
        } else {
            emptyList()
        }
        val dpiPackages = if (isDpiEnabledForRuntime(profile)) {
            resolvePackageIds(profile.dpiSelectedApps)
        } else {
            emptyList()
        }
        val ruGuardPackages = if (profile.ruAppGuardEnabled) {
            defaultExcludedApps
        } else {
            emptyList()
        }
        // DPI apps are removed from the excluded set, so they are tunneled even when listed as
        // excluded.
        val excludedPackages = resolvePackageIds(sanitizeRuGuardExcludedApps(profile) + ruGuardPackages)
            .filterNot { pkg -> pkg in dpiPackages }
            .toSet()
        val parallelPackageSet = parallelPackages.toSet()
        val telegramAssistSet = telegramAssist.toSet()
        // Parallel and Telegram apps are never bypassed. They still stay in excludedPackages, so
        // they are dropped from forcedPackages.
        val bypassPackages = excludedPackages
            .filterNot { pkg -> pkg in parallelPackageSet || pkg in telegramAssistSet }
            .toList()
            .distinct()
        val forcedPackages = (resolvePackageIds(profile.prioritizedApps) + parallelPackages + telegramAssist + dpiPackages)
            .distinct()
            .filterNot { pkg -> pkg in excludedPackages }

        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            // This app is always disallowed, which keeps the service's own traffic outside its
            // tunnel.
            applyDisallowedApps(builder, (bypassPackages + packageName).distinct())
            return
        }

        // An empty forced list falls back to the disallow path. With no allowed apps, VpnService
        // would route every app.
        val allowMode =
            (profile.smartRoutingMode == SmartRoutingMode.MANUAL || profile.smartRoutingMode == SmartRoutingMode.BYPASS) &&
                forcedPackages.isNotEmpty()

        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "App routing mode=${profile.smartRoutingMode} allowed=$allowMode forced=${forcedPackages.size} bypass=${bypassPackages.size}"
        )
        Log.i(
            "SellanorVpnService",
            "App routing mode=${profile.smartRoutingMode} allowed=$allowMode forced=${forcedPackages.size} bypass=${bypassPackages.size}"
        )
        Log.e(
            "SELLANOR_TRACE",
            "App routing mode=${profile.smartRoutingMode} allowed=$allowMode forced=${forcedPackages.size} bypass=${bypassPackages.size}"
        )
        if (forcedPackages.isNotEmpty()) {
            Log.i("SellanorVpnService", "App routing forced packages=${forcedPackages.joinToString(",")}")
            Log.e("SELLANOR_TRACE", "App routing forced packages=${forcedPackages.joinToString(",")}")
        }

        if (allowMode) {
            applyAllowedApps(builder, forcedPackages)
        } else {
            applyDisallowedApps(builder, (bypassPackages + packageName).distinct())
        }
    }

    private fun sanitizeRuGuardExcludedApps(profile: Profile): List<String> {
        if (profile.ruAppGuardEnabled) return profile.excludedApps
        // With the guard off, guard-looking entries are dropped: default entries, and names
        // starting with "ru", containing ".ru." or ending in ".ru".
        return profile.excludedApps.filterNot { entry ->
            isRuGuardManagedExcludedEntry(entry)
        }
    }

    private fun isRuGuardManagedExcludedEntry(entry: String): Boolean {
        if (defaultExcludedApps.any { it.equals(entry, ignoreCase = true) }) return true
        val value = entry.trim().lowercase(Locale.getDefault())
        if (value.isEmpty()) return false
        return value.startsWith("ru") ||
            value.contains(".ru.") ||
            value.endsWith(".ru")
    }

    // Resolves each entry by installed package name first, then by application label.
    private fun resolvePackageIds(entries: List<String>): List<String> {
        if (entries.isEmpty()) return emptyList()
        val pm = packageManager
        // If the app list fails or is empty, nothing resolves.
        val installedApps = runCatching { pm.getInstalledApplications(0) }.getOrElse { emptyList() }
        if (installedApps.isEmpty()) return emptyList()

        val byPackage = installedApps.associateBy { it.packageName.trim().lowercase() }
        val byLabel = buildMap {
            installedApps.forEach { app ->
                val label = runCatching { pm.getApplicationLabel(app).toString().trim() }.getOrDefault("")
                if (label.isNotBlank()) {
                    // When two apps share a label, the first one listed keeps it.
                    putIfAbsent(label.lowercase(), app.packageName)
                }
            }
        }

        return entries.mapNotNull { entry ->
            val trimmed = entry.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            // A package-name match takes precedence over a label match.
            byPackage[trimmed.lowercase()]?.packageName
                ?: byLabel[trimmed.lowercase()]
        }.distinct()
    }

}
