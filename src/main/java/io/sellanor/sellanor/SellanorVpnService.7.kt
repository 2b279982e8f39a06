package io.sellanor.sellanor

import android.net.VpnService
import android.os.Build
import android.util.Log
import io.sellanor.sellanor.data.UserPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SellanorVpnService : VpnService() {
    @Volatile
    private var singBoxFallbackLogged = false
    @Volatile
    private var dpiSingBoxFallbackLogged = false
    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null
    internal lateinit var activeProfile: Profile

    private fun resolveCoreType(server: Server): CoreType {
        val entry = lastDualEntryServer
        val exit = lastDualExitServer
        // Any remembered dual entry or exit server forces XRAY before the profile preference is
        // even read.
        if (entry != null || exit != null) return CoreType.XRAY
        val preference = resolveCorePreference(server)
        // LEGACY_SELECTED DPI with rules and gaming routing off always runs on XRAY, whatever core
        // the profile asks for.
        if (activeProfile.dpiEnabled && activeProfile.dpiMode == DpiMode.LEGACY_SELECTED && hasDpiRules(activeProfile) && !activeProfile.gamingRoutingEnabled) {
            if (preference != CorePreference.XRAY) {
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Forcing XRAY for LEGACY_SELECTED DPI mode (gaming=false, requested=$preference)")
            }
            return CoreType.XRAY
        }
        val dpiAppRules = hasDpiAppRules(activeProfile)
        // Both warnings share one flag, so only the first applicable one is logged for the life of
        // this service instance.
        if (dpiAppRules && preference != CorePreference.SINGBOX && !dpiSingBoxFallbackLogged) {
            dpiSingBoxFallbackLogged = true
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "DPI app rules requested while XRAY is selected; using domain-based DPI matching where possible")
        } else if (dpiAppRules && preference == CorePreference.SINGBOX && !isSingBoxEnabled() && !dpiSingBoxFallbackLogged) {
            dpiSingBoxFallbackLogged = true
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "DPI app rules requested, but SingBox unavailable on this ABI (${Build.SUPPORTED_ABIS.joinToString()}); app-level DPI routing is limited")
        }
        // AUTO resolves to XRAY. SINGBOX is returned only when isSingBoxEnabled() is true.
        return when (preference) {
            CorePreference.SINGBOX -> {
                if (isSingBoxEnabled()) {
                    return CoreType.SINGBOX
                }
                if (!singBoxFallbackLogged) {
                    singBoxFallbackLogged = true
                    DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "SingBox unavailable on this device ABI (${Build.SUPPORTED_ABIS.joinToString()}), fallback to Xray")
                }
                CoreType.XRAY
            }

            CorePreference.AUTO, CorePreference.XRAY -> CoreType.XRAY
        }
    }

    private fun resolveCorePreference(@Suppress("UNUSED_PARAMETER") server: Server): CorePreference {
        return activeProfile.corePreference
    }

    private fun buildConfigForServer(server: Server): String {
        val coreType = resolveCoreType(server)
        val profile = effectiveProfile()
        val importedRawConfig = resolveImportedRawConfig(server)
        if (importedRawConfig != null) {
            val detectedCoreType = detectCoreTypeFromConfig(importedRawConfig)
            val skipRawConfig = shouldSkipImportedRawConfig(profile, coreType)
            // The imported config is returned only when no routing feature forces a rebuild and
            // its detected core equals the resolved core. An undetectable core also falls through
            // to a generated config.
            if (!skipRawConfig && detectedCoreType != null && detectedCoreType == coreType) {
                Log.e("SELLANOR_TRACE", "usingImportedRawConfig server=${server.id} bytes=${importedRawConfig.length}")
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Using imported raw config for ${server.displayName} (${importedRawConfig.length} bytes)")
                return importedRawConfig
            }
            if (skipRawConfig) {
                Log.e("SELLANOR_TRACE", "skipImportedRawConfig server=${server.id} reason=runtimeRoutingFeatures mode=${profile.smartRoutingMode} smart=${profile.smartRoutingEnabled} ruGuard=${profile.ruAppGuardEnabled}")
            } else {
                Log.e("SELLANOR_TRACE", "skipImportedRawConfig server=${server.id} requested=$coreType imported=${detectedCoreType ?: "unknown"}")
            }
        }
        return when (coreType) {
            CoreType.XRAY -> {
                createVlessConfig(server)
            }

            CoreType.SINGBOX -> {
                val cfg = createSingBoxConfig(server)
                // A blank SingBox config is logged but still returned unchanged.
                if (cfg.isBlank()) {
                    DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "SingBox config empty for server ${server.id}")
                }
                cfg
            }
        }
    }

    /**
     * Any active per-profile routing feature rejects the raw config. It is used only in FULL mode
     * with no app lists, DPI rules, guard, smart or parallel routing.
     */
    private fun shouldSkipImportedRawConfig(profile: Profile, @Suppress("UNUSED_PARAMETER") coreType: CoreType): Boolean {
        if (profile.ruAppGuardEnabled) return true
        if (profile.smartRoutingEnabled) return true
        if (profile.smartRoutingMode != SmartRoutingMode.FULL) return true
        if (profile.excludedApps.isNotEmpty()) return true
        if (profile.prioritizedApps.isNotEmpty()) return true
        if (hasDpiRules(profile)) return true
        if (isParallelRoutingEnabled(profile)) return true
        return false
    }

    private fun resolveImportedRawConfig(server: Server): String? {
        // A missing or blank stored payload yields null, so a config is generated instead.
        val payload = UserPreferences.getLastVlessPayload(applicationContext).orEmpty().trim()
        if (payload.isBlank()) return null
        return extractConfigCandidateForServer(payload, server)
    }

    // Picks the embedded full config that best matches the server by name and outbound identity.
    private fun extractConfigCandidateForServer(payload: String, server: Server): String? {
        val normalized = payload.trim()
        // Only JSON objects or arrays are parsed. A parse failure returns null rather than
        // throwing.
        if (!normalized.startsWith("{") && !normalized.startsWith("[")) return null
        val parsed = runCatching {
            if (normalized.startsWith("[")) JSONArray(normalized) else JSONObject(normalized)
        }.getOrNull() ?: return null
        val candidates = mutableListOf<JSONObject>()
        collectFullConfigCandidates(parsed, candidates)
        // A config nested inside another is collected too, so identical texts are collapsed before
        // scoring.
        val uniqueCandidates = candidates.distinctBy { it.toString() }
        if (uniqueCandidates.isEmpty()) return null
        val bestMatch = uniqueCandidates
            .map { it to scoreConfigCandidateForServer(it, server) }
            .maxByOrNull { it.second }
            ?.takeIf { it.second > 0 }
            ?.first
        // With no match, an auto-recommended server prefers a config whose balancer selector
        // mentions "white". Otherwise the first candidate in traversal order is used.
        val selected = bestMatch ?: if (server.autoRecommended) {
            uniqueCandidates.firstOrNull { hasWhiteBalancerTag(it) } ?: uniqueCandidates.first()
        } else {
            uniqueCandidates.first()
        }
        // A serialization failure yields null instead of throwing.
        return runCatching { selected.toString() }.getOrNull()
    }

    private fun collectFullConfigCandidates(node: Any?, result: MutableList<JSONObject>) {
        when (node) {
            is JSONObject -> {
                // A matching node is still descended into, and a parent is added before its nested
                // configs.
                if (looksLikeFullCoreConfig(node)) {
                    result += node
                }
                val keys = node.keys()
                while (keys.hasNext()) {
                    collectFullConfigCandidates(node.opt(keys.next()), result)
                }
            }

            is JSONArray -> {
                for (i in 0 until node.length()) {
                    collectFullConfigCandidates(node.opt(i), result)
                }
            }
        }
    }

    private fun looksLikeFullCoreConfig(node: JSONObject): Boolean {
        val outbounds = node.optJSONArray("outbounds") ?: return false
        if (outbounds.length() == 0) return false
        // Any of these top-level sections marks a full config. Without them, at least one outbound
        // must use a known proxy protocol.
        if (node.has("inbounds") || node.has("routing") || node.has("route") || node.has("dns") || node.has("api")) {
            return true
        }
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // Xray names the protocol "protocol" and sing-box names it "type".
            val protocol = (outbound.optString("protocol").ifBlank { outbound.optString("type") }).lowercase(Locale.getDefault())
            if (protocol in setOf("vless", "vmess", "trojan", "hysteria2", "hy2", "shadowsocks")) {
                return true
            }
        }
        return false
    }

    private fun scoreConfigCandidateForServer(candidate: JSONObject, server: Server): Int {
        // A blank target name is skipped below, since every string contains an empty one.
        val targetName = normalizeMatchToken(server.cleanName().ifBlank { server.name })
        val candidateName = normalizeMatchToken(
            listOf("remarks", "remark", "ps", "name", "title")
                .map { candidate.optString(it) }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
        )

        var score = 0
        // Only the best outbound is added. Example: name match 90 plus host 120, port 30 and user
        // 120 gives 360.
        if (targetName.isNotBlank() && candidateName.contains(targetName)) score += 90
        if (server.autoRecommended && (candidateName.contains("auto") || hasWhiteBalancerTag(candidate))) {
            score += 35
        }

        val outbounds = candidate.optJSONArray("outbounds")
        if (outbounds != null) {
            var bestOutboundScore = 0
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                val outboundScore = scoreOutboundForServer(outbound, server)
                if (outboundScore > bestOutboundScore) {
                    bestOutboundScore = outboundScore
                }
            }
            score += bestOutboundScore
        }

        return score
    }

    private fun scoreOutboundForServer(outbound: JSONObject, server: Server): Int {
        // A blank vless host falls back to ipAddress.
        val targetAddress = server.vless?.host?.takeIf { it.isNotBlank() }
            ?: server.ipAddress
        val targetHost = targetAddress.trim().lowercase(Locale.getDefault())
        // A port of -1 disables the port check, because it needs targetPort > 0.
        val targetPort = server.vless?.port?.takeIf { it > 0 } ?: -1
        val targetUser = server.vless?.userId?.trim()?.lowercase(Locale.getDefault()).orEmpty()

        val outboundIdentity = extractOutboundIdentity(outbound)
        var score = 0
        if (targetHost.isNotBlank() && outboundIdentity.first.equals(targetHost, ignoreCase = true)) score += 120
        if (targetPort > 0 && outboundIdentity.second == targetPort) score += 30
        if (targetUser.isNotBlank() && outboundIdentity.third.equals(targetUser, ignoreCase = true)) score += 120

        val tag = outbound.optString("tag").trim().lowercase(Locale.getDefault())
        if (server.autoRecommended && tag.contains("white")) score += 25
        if (server.autoRecommended && tag == "proxy") score += 10
        return score
    }

    private fun extractOutboundIdentity(outbound: JSONObject): Triple<String, Int, String> {
        val settings = outbound.optJSONObject("settings")
        // Only the first vnext entry and its first user are read.
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        val user = vnext?.optJSONArray("users")?.optJSONObject(0)

        // Takes the first non-blank value across the Xray and sing-box layouts, trimmed and
        // lowercased.
        val address = listOf(
            vnext?.optString("address"),
            settings?.optString("server"),
            outbound.optString("server"),
            outbound.optString("address")
        ).firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty().lowercase(Locale.getDefault())

        // The port may be a number or a string. An unparsable or missing port becomes -1, which
        // never scores.
        val port = when (val raw = vnext?.opt("port") ?: settings?.opt("server_port") ?: settings?.opt("port") ?: outbound.opt("server_port") ?: outbound.opt("port")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: -1
            else -> -1
        }

        val identity = listOf(
            user?.optString("id"),
            settings?.optString("uuid"),
            settings?.optString("password"),
            outbound.optString("uuid"),
            outbound.optString("password")
        ).firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty().lowercase(Locale.getDefault())

        return Triple(address, port, identity)
    }

    private fun hasWhiteBalancerTag(candidate: JSONObject): Boolean {
        val balancers = candidate.optJSONObject("routing")
            ?.optJSONArray("balancers")
            ?: return false
        for (i in 0 until balancers.length()) {
            val balancer = balancers.optJSONObject(i) ?: continue
            val tags = balancer.optJSONArray("selector") ?: continue
            for (j in 0 until tags.length()) {
                val tag = tags.optString(j).trim().lowercase(Locale.getDefault())
                if (tag.contains("white")) return true
            }
        }
        return false
    }

    companion object
}
