package io.sellanor.sellanor

import android.net.VpnService
import android.util.Log
import io.sellanor.sellanor.vpn.CachedTransport
import io.sellanor.sellanor.vpn.ConnectionQualityMonitor
import io.sellanor.sellanor.vpn.XrayConfigBuilder
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val TAG = "SellanorVpnService"

class SellanorVpnService : VpnService() {

    /**
     * Volatile so that reads while building configs see the port written on another thread.
     */
    @Volatile
    private var activeDpiSocksPort: Int? = null
    private var currentPresetSnapshot: ConnectionPreset? = null
    internal var lastKnownNetworkType: ConnectionType? = null
    private val transportCache: MutableMap<String, CachedTransport> = ConcurrentHashMap()
    private val qualityMonitor = ConnectionQualityMonitor()

    // ── Helpers de ruta de enrutamiento ─────────────────────────────────────

    /**
     * Construye la configuración de xray-core para un servidor único,
     * resolviendo automáticamente el edge óptimo para la red actual.
     */
    private fun createVlessConfig(server: Server): String {
        // An empty string is the failure result, both for a server that fails normalisation and
        // for Hysteria2 below.
        val effectiveServer = normalizeServerForConfig(server, "primary") ?: return ""
        if (effectiveServer.vless?.protocol?.trim()?.lowercase(Locale.US) == "hysteria2" ||
            effectiveServer.vless?.protocol?.trim()?.lowercase(Locale.US) == "hy2"
        ) {
            DiagnosticsLogger.log(
                LogLevel.ERROR,
                TAG,
                "Xray config build requested for Hysteria2 server; unsupported"
            )
            return ""
        }
        // The preset is resolved once and cached, so later builds reuse the first snapshot.
        val resolvedPreset = currentPresetSnapshot ?: resolveEffectivePreset().also { currentPresetSnapshot = it }
        val effectiveProfile = applyRuntimeDpiState(effectiveProfile())
        val dnsServers = resolveDnsServers(
            (lastKnownNetworkType ?: detectActiveNetworkType()) == ConnectionType.WIFI,
            effectiveServer
        )
        val activeNetworkType = lastKnownNetworkType ?: detectActiveNetworkType()
        // The CDN edge override applies only when edges are enabled and encryption is not FAST.
        val edgeOverride = if (effectiveProfile.cdnEdgeEnabled && effectiveProfile.encryptionLevel != EncryptionLevel.FAST) {
            resolveCdnEdgeOverride(effectiveServer, activeNetworkType)
        } else {
            null
        }
        val serverPool = resolveParallelServerPool(effectiveProfile)
        val effectiveParallelRouting = if (isParallelRoutingEnabled(effectiveProfile)) {
            effectiveProfile.parallelAppMappings
        } else {
            emptyMap()
        }
        val validatedAppMappings = resolveParallelAppMappings(
            effectiveParallelRouting,
            serverPool
        )
        // The profile is copied only when validation dropped or changed mappings, and otherwise
        // passed through unchanged.
        val resolvedProfile = if (validatedAppMappings == effectiveProfile.parallelAppMappings) {
            effectiveProfile
        } else {
            effectiveProfile.copy(parallelAppMappings = validatedAppMappings)
        }
        val parallelServers = if (validatedAppMappings.isNotEmpty()) {
            // Only pool servers referenced by at least one mapping are included. Servers that fail
            // normalisation are dropped silently.
            val refs = validatedAppMappings.values.distinct()
            serverPool
                .filter { refs.contains(it.id) }
                .mapNotNull { normalizeServerForConfig(it, "parallel") }
        } else {
            emptyList()
        }
        // This logs whenever raw mappings exist, so a resolved count below raw shows mappings
        // discarded by validation.
        if (effectiveParallelRouting.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = TAG,
                message = "Parallel routing (xray): raw=${effectiveParallelRouting.size} resolved=${validatedAppMappings.size} servers=${parallelServers.size}"
            )
        }
        return XrayConfigBuilder(
            context = applicationContext,
            profile = resolvedProfile,
            preset = resolvedPreset,
            dnsServers = dnsServers,
            latencyTrackers = { host -> qualityMonitor.trackerFor(host) },
            transportCache = transportCache,
            isLockdownMode = isLockdownLike(effectiveServer),
            lockdownLevel = if (isLockdownLike(effectiveServer)) effectiveServer.lockdownLevel else null,
            dynamicMimicryConfig = resolveDynamicMimicryConfig(effectiveProfile),
            strictNoFallback = false,
            preferredSocksPort = activeDpiSocksPort
        ).also { builder ->
            logDpiRoutingPlan(resolvedProfile, "xray")
        }.buildSingle(
            activeServer = effectiveServer,
            activeEdgeOverride = edgeOverride,
            parallelModeServers = parallelServers
        )
    }

    private fun createDualVlessConfig(entry: Server, exit: Server): String {
        val effectiveExit = normalizeServerForConfig(exit, "dual-exit") ?: return ""
        // The entry may be null here. Only an invalid exit aborts the dual build.
        val effectiveEntry = normalizeServerForConfig(entry, "dual-entry")
        val resolvedPreset = currentPresetSnapshot ?: resolveEffectivePreset().also { currentPresetSnapshot = it }
        val dnsServers = resolveDnsServers(
            (lastKnownNetworkType ?: detectActiveNetworkType()) == ConnectionType.WIFI,
            effectiveExit
        )
        val activeNetworkType = lastKnownNetworkType ?: detectActiveNetworkType()
        val entryEdge = effectiveEntry?.let { resolveCdnEdgeOverride(it, activeNetworkType) }
        val exitEdge = resolveCdnEdgeOverride(effectiveExit, activeNetworkType)
        val activeProfile = applyRuntimeDpiState(effectiveProfile())
        val mimicryConfig = resolveDynamicMimicryConfig(activeProfile)
        val builder = XrayConfigBuilder(
            context = applicationContext,
            profile = activeProfile,
            preset = resolvedPreset,
            dnsServers = dnsServers,
            latencyTrackers = { host -> qualityMonitor.trackerFor(host) },
            transportCache = transportCache,
            isLockdownMode = isLockdownLike(effectiveExit),
            lockdownLevel = if (isLockdownLike(effectiveExit)) effectiveExit.lockdownLevel else null,
            dynamicMimicryConfig = mimicryConfig,
            strictNoFallback = false,
            preferredSocksPort = activeDpiSocksPort
        )
        logDpiRoutingPlan(activeProfile, "xray-dual")
        // When the entry is invalid, this falls back to a single-hop config through the exit and
        // its edge.
        if (effectiveEntry == null) {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Dual entry invalid, falling back to single exit")
            return builder.buildSingle(
                activeServer = effectiveExit,
                activeEdgeOverride = exitEdge
            )
        }
        return builder.buildDual(
            entryServer = effectiveEntry,
            exitServer = effectiveExit,
            entryEdgeOverride = entryEdge,
            exitEdgeOverride = exitEdge
        )
    }

    private fun loadDefaultConfig(): String? {
        return runCatching {
            val raw = assets.open("xray_default.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // Parsing and re-encoding rejects malformed JSON in the asset. Any failure is logged
            // and yields null.
            val parsed = Json.parseToJsonElement(raw)
            Json.encodeToString(JsonElement.serializer(), parsed)
        }.onFailure {
            Log.e(TAG, "Failed to load default config from assets", it)
            DiagnosticsLogger.log(
                level = LogLevel.ERROR,
                tag = TAG,
                message = "Failed to load default config from assets",
                throwable = it
            )
        }.getOrNull()
    }

    private fun resolveCoreSocksRuntimeForTun2Socks(config: String?): CoreSocksRuntime? {
        if (config.isNullOrBlank()) return null
        return runCatching {
            // Because runCatching is inline, these returns leave the whole function with null.
            // Only thrown parse errors reach the warning below.
            val root = Json.parseToJsonElement(config) as? JsonObject ?: return null
            val inbounds = root["inbounds"] as? JsonArray ?: return null
            var firstLoopbackSocks: CoreSocksRuntime? = null

            inbounds.forEach { element ->
                val inbound = element as? JsonObject ?: return@forEach
                val protocol = (inbound["protocol"] as? JsonPrimitive)
                    ?.content
                    ?.lowercase(Locale.US)
                    ?: return@forEach
                // Protocol is compared lower-cased, so "SOCKS" also matches.
                if (protocol != "socks") return@forEach
                val port = parseSocksInboundPort(inbound) ?: return@forEach

                val runtime = CoreSocksRuntime(
                    port,
                    resolveSocksInboundCredentials(inbound)
                )
                val tag = (inbound["tag"] as? JsonPrimitive)?.content
                // An inbound tagged "socks-in" wins at once, even over an earlier loopback SOCKS
                // inbound.
                if (tag == "socks-in") {
                    return@runCatching runtime
                }

                // Otherwise the first SOCKS inbound listening on loopback is kept. Non-loopback
                // SOCKS inbounds are never returned.
                if (firstLoopbackSocks == null &&
                    isLoopbackListen((inbound["listen"] as? JsonPrimitive)?.content)
                ) {
                    firstLoopbackSocks = runtime
                }
            }

            firstLoopbackSocks
        }.onFailure {
            DiagnosticsLogger.log(
                level = LogLevel.WARN,
                tag = TAG,
                message = "Unable to resolve SOCKS runtime for tun2socks; using defaults",
                throwable = it
            )
        }.getOrNull()
    }

    private fun parseSocksInboundPort(inbound: JsonObject): Int? {
        val portElement = (inbound["port"] as? JsonPrimitive)?.content
        val candidate = when {
            // A present "port" wins even if it is not a number. "port":"abc" gives null and never
            // falls back to "listen_port".
            portElement != null -> portElement
            else -> (inbound["listen_port"] as? JsonPrimitive)?.content
        }
        return candidate
            ?.toIntOrNull()
            ?.takeIf { it in 1..65535 }
    }

    private fun findAvailableLocalPort(startPort: Int, maxAttempts: Int = 24): Int? {
        // Ports below 1025 are lifted to 1025, so a start of 80 probes from 1025. A negative
        // maxAttempts is treated as zero and yields null.
        val normalizedStart = startPort.coerceIn(1025, 65535)
        repeat(maxAttempts.coerceAtLeast(0)) { attempt ->
            val candidate = normalizedStart + attempt
            // Overflow past 65535 ends the search instead of wrapping. For example, a start of
            // 65530 with 24 attempts probes 65530 to 65535 and then returns null.
            if (candidate !in 1..65535) return null
            // Any bind error counts as "not bindable". The socket is closed by use before
            // returning, so the port is free again when the caller gets it.
            val bindable = runCatching {
                ServerSocket().use { socket ->
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress("127.0.0.1", candidate))
                    true
                }
            }.getOrDefault(false)
            if (bindable) return candidate
        }
        return null
    }

}
