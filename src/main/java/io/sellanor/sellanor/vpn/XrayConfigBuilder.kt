/*
 * Turns a Profile, a connection preset and one or two Server entries into the JSON configuration
 * text an Xray core reads: local socks and HTTP inbounds, VLESS and helper outbounds, policy, DNS,
 * fake DNS and an ordered list of routing rules. buildSingle and buildDual assemble the root
 * object by calling the outbound and stream builders for each server and then buildRoutingConfig,
 * whose rules point at tags those two entry points add, so tags and rules must change together.
 * Transport and security are inferred from the server's VLESS metadata, the profile's preferences
 * and the lockdown level, and in automatic mode from latency statistics, with choices remembered
 * in the caller's transportCache. DPI options add a local socks outbound and, in DPI-then-VPN
 * modes, a VLESS outbound chained through it. Several steps query the Android PackageManager to
 * map app names to installed packages.
 */
package io.sellanor.sellanor.vpn

import android.content.Context
import io.sellanor.sellanor.ConnectionPreset
import io.sellanor.sellanor.DpiMode
import io.sellanor.sellanor.EncryptionLevel
import io.sellanor.sellanor.IpPreference
import io.sellanor.sellanor.LockdownLevel
import io.sellanor.sellanor.Profile
import io.sellanor.sellanor.Server
import io.sellanor.sellanor.SmartRoutingMode
import io.sellanor.sellanor.TransportPreference
import io.sellanor.sellanor.VlessMeta
import io.sellanor.sellanor.data.LanProxyCredentials
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.defaultExcludedApps
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import java.util.Locale
import kotlin.random.Random

/**
 * Holds every input for a build. The only mutable state it touches is transportCache, which
 * resolveNetwork reads and writes, so a map supplied by the caller carries transport choices
 * across builder instances. A null dpiSocksPort disables the DPI socks outbound and the chained
 * outbound; DPI-matched traffic then goes to the main outbound instead.
 */
class XrayConfigBuilder(
    private val context: Context,
    private val profile: Profile,
    private val preset: ConnectionPreset,
    private val dnsServers: List<String>,
    private val latencyProvider: (String) -> LatencyTracker?,
    private val transportCache: MutableMap<String, CachedTransport>,
    private val prettyJson: Json = Json { prettyPrint = true },
    private val isLockdownActive: Boolean,
    private val lockdownLevel: LockdownLevel? = null,
    private val dynamicMimicry: DynamicMimicryConfig? = null,
    private val supportsAppRouting: Boolean = false,
    private val dpiSocksPort: Int? = null
) {
    private val lockdownObfuscationEnabled = lockdownLevel != null && lockdownLevel != LockdownLevel.NORMAL
    // When true, randomizedPath appends a random segment to WebSocket, HTTP-upgrade and split-HTTP
    // paths even if the profile's randomizeTransportPath is off.
    private val lockdownRandomizePath = lockdownObfuscationEnabled
    // The core socks inbound accepts clients without credentials in both build modes; only the LAN
    // inbound uses password auth.
    private val coreSocksAuth: SocksAuthConfig = SocksAuthConfig.noAuth
    // Computed once, on first use, from the profile's fast-track port text; it is null when the
    // text is blank or no token passes validation.
    private val fastTrackPortSpec: String? by lazy { normalizePortList(profile.fastTrackUdpPorts) }
    // Fast track needs both the profile switch and at least one valid port. When this is false,
    // neither the fast-udp outbound nor its routing rule is emitted, so the two always appear
    // together.
    private val fastTrackActive: Boolean
        get() = profile.fastTrackEnabled && !fastTrackPortSpec.isNullOrBlank()

    // Builds a one-hop config and returns an empty string when the server has no VLESS metadata.
    // Each entry in parallelServers gets its own outbound so that the app mappings in routing can
    // target it. edgeOverride reaches only outbounds whose security resolves to REALITY.
    fun buildSingle(
        server: Server,
        edgeOverride: RealityEdgeOverride? = null,
        parallelServers: List<Server> = emptyList()
    ): String {
        val vless = server.vless ?: return ""
        val network = resolveNetwork(vless, profile)
        // DPI gating takes three steps. Rules must exist, a socks port must be set for the DPI
        // outbound, and the chained outbound also needs a DPI-then-VPN mode. Example:
        // DPI_THEN_VPN_ALL with dpiEnabled and a port makes all three true. With a null port, the
        // last two are false even though rules exist.
        val dpiRulesActive = hasDpiRules(profile)
        val dpiSocksActive = dpiRulesActive && dpiSocksPort != null
        val dpiChainActive = isDpiThenVpnMode(profile) && dpiRulesActive && dpiSocksActive
        val root = buildJsonObject {
            put(
                "inbounds",
                buildJsonArray {
                    // Inbound order is core socks, then HTTP, then LAN socks when enabled. The
                    // final catch-all routing rule lists these same inbound tags.
                    add(buildSocksInbound(CORE_SOCKS_TAG, "", SOCKS_PORT, coreSocksAuth))
                    add(buildHttpInbound())
                    buildLanInbound()?.let { add(it) }
                }
            )
            put(
                "outbounds",
                buildJsonArray {
                    // The main outbound is tagged vless-out, the same string passed to
                    // buildRoutingConfig as mainOutboundTag below; renaming one without the other
                    // leaves rules pointing at a missing outbound.
                    add(
                        buildVlessOutbound(
                            tag = "vless-out",
                            meta = vless,
                            profile = profile,
                            network = network,
                            proxyTag = null,
                            fastTrack = false,
                            edgeOverride = edgeOverride
                        )
                    )
                    // This is a second copy of the same server that dials through the DPI socks
                    // outbound by way of proxySettings. DPI-then-VPN traffic therefore passes the
                    // local DPI stage before it reaches the VPN server.
                    if (dpiChainActive) {
                        add(
                            buildVlessOutbound(
                                tag = DPI_CHAIN_OUT_TAG,
                                meta = vless,
                                profile = profile,
                                network = network,
                                proxyTag = DPI_SOCKS_TAG,
                                fastTrack = false,
                                edgeOverride = edgeOverride
                            )
                        )
                    }
                    // The fast-track copy differs from the main outbound only in how selectBuffers
                    // sizes its socket buffers. The routing rule for the fast-track UDP ports
                    // targets its tag.
                    if (fastTrackActive) {
                        add(
                            buildVlessOutbound(
                                tag = FAST_UDP_TAG,
                                meta = vless,
                                profile = profile,
                                network = network,
                                proxyTag = null,
                                fastTrack = true,
                                edgeOverride = edgeOverride
                            )
                        )
                    }
                    // requireNotNull cannot throw here, because dpiSocksActive is only true when
                    // the port is non-null.
                    if (dpiSocksActive) {
                        add(buildDpiSocksOutbound(requireNotNull(dpiSocksPort)))
                    }
                    // Servers without VLESS metadata are skipped without notice. Each tag embeds
                    // the server id in the same form the parallel app rules in buildRoutingConfig
                    // produce. Edge overrides are never applied to parallel servers.
                    parallelServers.forEach { parallel ->
                        parallel.vless?.let { parallelVless ->
                            val parallelNetwork = resolveNetwork(parallelVless, profile)
                            add(
                                buildVlessOutbound(
                                    tag = "parallel-out-${parallel.id}",
                                    meta = parallelVless,
                                    profile = profile,
                                    network = parallelNetwork,
                                    proxyTag = null,
                                    fastTrack = false,
                                    edgeOverride = null
                                )
                            )
                        }
                    }
                    // Routing rules refer to these three helper outbounds by their fixed tags
                    // direct, dns-out and block, so the tags cannot change on their own.
                    add(buildFreedomOutbound())
                    add(buildDnsOutbound())
                    add(buildBlackholeOutbound())
                }
            )
            // Policy, DNS and fake DNS do not depend on the server, so single and dual builds emit
            // identical sections.
            put("policy", buildDefaultPolicy())
            put("dns", buildDnsConfig(dnsServers))
            put("fakedns", buildFakeDnsConfig())
            // The chained tag is passed only when the chain outbound was actually added. Otherwise
            // routing falls back to vless-out for DPI-then-VPN traffic.
            put(
                "routing",
                buildRoutingConfig(
                    profile = profile,
                    mainOutboundTag = "vless-out",
                    parallelServers = parallelServers,
                    dpiRulesActive = dpiRulesActive,
                    dpiChainedOutboundTag = if (dpiChainActive) DPI_CHAIN_OUT_TAG else null
                )
            )
        }
        // Serialized with the injected Json instance, which pretty-prints unless the caller
        // supplies another.
        return prettyJson.encodeToString(JsonObject.serializer(), root)
    }

    // Builds a two-hop config in which entry and exit are separate outbounds. If either server
    // lacks VLESS metadata, it falls back to buildSingle on the other server with that server's
    // override. With both missing, the result is the empty string from buildSingle. Parallel
    // servers have no place in this mode.
    fun buildDual(
        entry: Server,
        exit: Server,
        entryEdgeOverride: RealityEdgeOverride? = null,
        exitEdgeOverride: RealityEdgeOverride? = null
    ): String {
        val entryVless = entry.vless ?: return buildSingle(exit, exitEdgeOverride)
        val exitVless = exit.vless ?: return buildSingle(entry, entryEdgeOverride)
        // Each hop resolves its transport independently, so entry and exit may use different
        // networks. Under AUTO preference, both calls may add entries to transportCache.
        val entryNetwork = resolveNetwork(entryVless, profile)
        val exitNetwork = resolveNetwork(exitVless, profile)
        // Same DPI gating as buildSingle: rules, then a socks port, then a DPI-then-VPN mode.
        val dpiRulesActive = hasDpiRules(profile)
        val dpiSocksActive = dpiRulesActive && dpiSocksPort != null
        val dpiChainActive = isDpiThenVpnMode(profile) && dpiRulesActive && dpiSocksActive
        val root = buildJsonObject {
            put(
                "inbounds",
                buildJsonArray {
                    add(buildSocksInbound(CORE_SOCKS_TAG, "", SOCKS_PORT, coreSocksAuth))
                    add(buildHttpInbound())
                    buildLanInbound()?.let { add(it) }
                }
            )
            put(
                "outbounds",
                buildJsonArray {
                    // The entry hop is the one that dials through the DPI socks outbound when the
                    // chain is active. Unlike buildSingle, no separate chained copy is added.
                    add(
                        buildVlessOutbound(
                            tag = "",
                            meta = entryVless,
                            profile = profile,
                            network = entryNetwork,
                            proxyTag = if (dpiChainActive) DPI_SOCKS_TAG else null,
                            fastTrack = false,
                            edgeOverride = entryEdgeOverride
                        )
                    )
                    // The exit hop carries a proxySettings entry, so the core carries its
                    // connection over another outbound instead of dialling it directly.
                    add(
                        buildVlessOutbound(
                            tag = "",
                            meta = exitVless,
                            profile = profile,
                            network = exitNetwork,
                            proxyTag = "",
                            fastTrack = false,
                            edgeOverride = exitEdgeOverride
                        )
                    )
                    // Fast-track UDP reuses the exit server's metadata and edge override, and it
                    // is chained the same way as the exit hop.
                    if (fastTrackActive) {
                        add(
                            buildVlessOutbound(
                                tag = FAST_UDP_TAG,
                                meta = exitVless,
                                profile = profile,
                                network = exitNetwork,
                                proxyTag = "",
                                fastTrack = true,
                                edgeOverride = exitEdgeOverride
                            )
                        )
                    }
                    if (dpiSocksActive) {
                        add(buildDpiSocksOutbound(requireNotNull(dpiSocksPort)))
                    }
                    add(buildFreedomOutbound())
                    add(buildDnsOutbound())
                    add(buildBlackholeOutbound())
                }
            )
            put("policy", buildDefaultPolicy())
            put("dns", buildDnsConfig(dnsServers))
            put("fakedns", buildFakeDnsConfig())
            // Routing receives no parallel servers here, so any parallelAppMappings in the profile
            // produce no rules in dual mode.
            put(
                "routing",
                buildRoutingConfig(
                    profile = profile,
                    mainOutboundTag = "",
                    parallelServers = emptyList(),
                    dpiRulesActive = dpiRulesActive,
                    dpiChainedOutboundTag = if (dpiChainActive) "" else null
                )
            )
        }
        return prettyJson.encodeToString(JsonObject.serializer(), root)
    }

    // Produces a socks inbound with UDP enabled. Accounts are written only when the auth config
    // carries credentials, so noAuth yields just the mode field. Sniffing over http, tls, quic and
    // fakedns lets domain-based routing rules match connections that arrive with only an address.
    private fun buildSocksInbound(tag: String, listen: String, port: Int, authConfig: SocksAuthConfig): JsonObject {
        return buildJsonObject {
            put("protocol", JsonPrimitive("socks"))
            put("tag", JsonPrimitive(tag))
            put("listen", JsonPrimitive(listen))
            put("port", JsonPrimitive(port))
            put("settings", buildJsonObject {
                put("udp", JsonPrimitive(true))
                put("auth", JsonPrimitive(authConfig.mode))
                if (authConfig.accounts.isNotEmpty()) {
                    put(
                        "accounts",
                        buildJsonArray {
                            authConfig.accounts.forEach { credential ->
                                add(
                                    buildJsonObject {
                                        put("user", JsonPrimitive(credential.username))
                                        put("pass", JsonPrimitive(credential.password))
                                    }
                                )
                            }
                        }
                    )
                }
            })
            put("sniffing", buildJsonObject {
                put("enabled", JsonPrimitive(true))
                put("metadataOnly", JsonPrimitive(false))
                put("routeOnly", JsonPrimitive(true))
                put(
                    "destOverride",
                    buildJsonArray {
                        add(JsonPrimitive("http"))
                        add(JsonPrimitive("tls"))
                        add(JsonPrimitive("quic"))
                        add(JsonPrimitive("fakedns"))
                    }
                )
            })
        }
    }

    // Local HTTP proxy inbound on HTTP_PORT with default settings. Its HTTP_INBOUND_TAG is listed
    // in the catch-all routing rule.
    private fun buildHttpInbound(): JsonObject {
        return buildJsonObject {
            put("protocol", JsonPrimitive("http"))
            put("tag", JsonPrimitive(HTTP_INBOUND_TAG))
            put("listen", JsonPrimitive(""))
            put("port", JsonPrimitive(HTTP_PORT))
            put("settings", buildJsonObject { })
        }
    }

    // Returns null unless the profile allows LAN access. The requested port is clamped to
    // 1000..65535 and moved up by one when it equals SOCKS_PORT or HTTP_PORT. Examples: 500
    // becomes 1000, 10809 becomes 10810, and 70000 becomes 65535.
    private fun buildLanInbound(): JsonObject? {
        if (!profile.allowLanAccess) {
            return null
        }
        val requestedPort = profile.lanProxyPort.coerceIn(1000, 65535)
        val resolvedPort = when (requestedPort) {
            SOCKS_PORT, HTTP_PORT -> requestedPort + 1
            else -> requestedPort
        }.coerceAtMost(65535)
        // Credentials are read from UserPreferences on every build, so a change takes effect on
        // the next generated config.
        val authConfig = if (profile.allowLanAccess) {
            SocksAuthConfig.password(UserPreferences.getLanProxyCredentials(context))
        } else {
            SocksAuthConfig.noAuth
        }
        return buildJsonObject {
            put("protocol", JsonPrimitive("socks"))
            put("tag", JsonPrimitive(LAN_SOCKS_TAG))
            // Binds to all IPv4 interfaces so that other devices on the network can reach this
            // inbound, while the core socks and HTTP inbounds use a separate listen value.
            put("listen", JsonPrimitive("0.0.0.0"))
            put("port", JsonPrimitive(resolvedPort))
            put("settings", buildJsonObject {
                put("udp", JsonPrimitive(true))
                put("auth", JsonPrimitive(authConfig.mode))
                if (authConfig.accounts.isNotEmpty()) {
                    put(
                        "accounts",
                        buildJsonArray {
                            authConfig.accounts.forEach { credential ->
                                add(
                                    buildJsonObject {
                                        put("user", JsonPrimitive(credential.username))
                                        put("pass", JsonPrimitive(credential.password))
                                    }
                                )
                            }
                        }
                    )
                }
            })
        }
    }

    // Every build uses the same fixed policy. Level 0 sets the handshake, idle and one-direction
    // timeouts with a bufferSize of 0. All per-user and system traffic counters are off, so the
    // core collects no statistics.
    private fun buildDefaultPolicy(): JsonObject {
        return buildJsonObject {
            put("levels", buildJsonObject {
                put("0", buildJsonObject {
                    put("handshake", JsonPrimitive(3))
                    put("connIdle", JsonPrimitive(120))
                    put("uplinkOnly", JsonPrimitive(1))
                    put("downlinkOnly", JsonPrimitive(2))
                    put("bufferSize", JsonPrimitive(0))
                    put("statsUserUplink", JsonPrimitive(false))
                    put("statsUserDownlink", JsonPrimitive(false))
                })
            })
            put("system", buildJsonObject {
                put("statsInboundUplink", JsonPrimitive(false))
                put("statsInboundDownlink", JsonPrimitive(false))
                put("statsOutboundUplink", JsonPrimitive(false))
                put("statsOutboundDownlink", JsonPrimitive(false))
            })
        }
    }

    // The direct tag is the target of the private-network, excluded-domain, RU-guard and
    // monitoring rules.
    private fun buildFreedomOutbound(): JsonObject {
        return buildJsonObject {
            put("protocol", JsonPrimitive("freedom"))
            put("tag", JsonPrimitive("direct"))
        }
    }

    // The block tag is the target of the IPv6 and QUIC block rules.
    private fun buildBlackholeOutbound(): JsonObject {
        return buildJsonObject {
            put("protocol", JsonPrimitive("blackhole"))
            put("tag", JsonPrimitive("block"))
        }
    }

    // Socks outbound to the local DPI helper on the given port. Its DPI_SOCKS_TAG is referenced
    // both by the proxySettings of chained VLESS outbounds and by DPI routing rules.
    private fun buildDpiSocksOutbound(port: Int): JsonObject {
        return buildJsonObject {
            put("protocol", JsonPrimitive("socks"))
            put("tag", JsonPrimitive(DPI_SOCKS_TAG))
            put("settings", buildJsonObject {
                put(
                    "servers",
                    buildJsonArray {
                        add(
                            buildJsonObject {
                                put("address", JsonPrimitive(""))
                                put("port", JsonPrimitive(port))
                            }
                        )
                    }
                )
            })
        }
    }

    // Target of the UDP port 53 rule, so DNS queries are answered from the dns section of this
    // config, including fake DNS.
    private fun buildDnsOutbound(): JsonObject {
        return buildJsonObject {
            put("protocol", JsonPrimitive("dns"))
            put("tag", JsonPrimitive("dns-out"))
        }
    }

    // Builds one VLESS outbound. Security is resolved first because the edge override applies only
    // to REALITY: its dial address replaces meta.host when non-blank, and it is passed on to
    // stream settings for the SNI. For tls or none, the override is dropped entirely. forceDpi
    // switches the stream settings to the DPI variant, which changes the socket mark, timeouts and
    // fragmentation.
    private fun buildVlessOutbound(
        tag: String,
        meta: VlessMeta,
        profile: Profile,
        network: String,
        proxyTag: String? = null,
        fastTrack: Boolean = false,
        edgeOverride: RealityEdgeOverride? = null,
        forceDpi: Boolean = false
    ): JsonObject {
        val resolvedSecurity = resolveSecurityPreference(meta, network)
        // A blank dialAddress counts as absent, so the server's own host is dialled in that case.
        val overrideDial = if (resolvedSecurity.equals("reality", ignoreCase = true)) {
            edgeOverride?.dialAddress
        } else {
            null
        }
        val dialAddress = overrideDial.orNullIfBlank() ?: meta.host
        return buildJsonObject {
            put("protocol", JsonPrimitive("vless"))
            put("tag", JsonPrimitive(tag))
            // proxySettings is added only for a non-null proxyTag. It makes the core carry this
            // outbound's connection over the outbound with that tag.
            proxyTag?.let { chainTag ->
                put("proxySettings", buildJsonObject {
                    put("tag", JsonPrimitive(chainTag))
                })
            }
            put("settings", buildJsonObject {
                put("vnext", buildJsonArray {
                    add(buildJsonObject {
                        put("address", JsonPrimitive(dialAddress))
                        put("port", JsonPrimitive(meta.port))
                        put("users", buildJsonArray {
                            add(buildJsonObject {
                                // The encryption field falls back to "none" when the metadata
                                // leaves it blank, and flow is written only when the metadata has
                                // one.
                                put("", JsonPrimitive(meta.userId))
                                put("encryption", JsonPrimitive(meta.encryption.orNullIfBlank() ?: "none"))
                                meta.flow.orNullIfBlank()?.let { flow ->
                                    put("flow", JsonPrimitive(flow))
                                }
                            })
                        })
                    })
                })
            })
            put(
                "streamSettings",
                buildStreamSettings(
                    meta = meta,
                    profile = profile,
                    network = network,
                    fastTrack = fastTrack,
                    edgeOverride = edgeOverride?.takeIf { resolvedSecurity.equals("reality", ignoreCase = true) },
                    resolvedSecurity = resolvedSecurity,
                    forceDpi = forceDpi
                )
            )
            // The mux object comes from buildMuxConfig, which always reports multiplexing as
            // disabled.
            put("", buildMuxConfig(meta, profile, network))
        }
    }

    // Assembles network, security, socket options, fragmentation and per-network settings. A blank
    // network is resolved again and a null security value is derived here, so callers may pass
    // either one precomputed. DPI mode makes TCP probing more patient: 4 keepalive probes and a
    // user timeout of 20000 instead of 2 and 8000.
    private fun buildStreamSettings(
        meta: VlessMeta,
        profile: Profile,
        network: String,
        fastTrack: Boolean = false,
        edgeOverride: RealityEdgeOverride? = null,
        resolvedSecurity: String? = null,
        forceDpi: Boolean = false
    ): JsonObject {
        val effectiveNetwork = network.ifBlank { resolveNetwork(meta, profile) }
        val resolvedSecurityValue = resolvedSecurity ?: resolveSecurityPreference(meta, effectiveNetwork)
        val dpiEnabled = profile.dpiEnabled || forceDpi
        val keepAliveProbes = if (dpiEnabled) 4 else 2
        val userTimeoutBase = if (dpiEnabled) 20_000 else 8_000
        // Buffer sizes depend on lockdown level, network and fast track; see selectBuffers for the
        // order of those checks.
        val (sendBuffer, receiveBuffer) = selectBuffers(meta, effectiveNetwork, fastTrack)
        // AGGRESSIVE and EXTREME count as aggressive. SOFT also forces fragmentation, but with the
        // milder ranges chosen in buildFragmentSettings.
        val aggressiveLockdown = lockdownLevel == LockdownLevel.AGGRESSIVE || lockdownLevel == LockdownLevel.EXTREME
        val softLockdown = lockdownLevel == LockdownLevel.SOFT
        val realityOverrideSni = edgeOverride?.serverName.orNullIfBlank()
        return buildJsonObject {
            put("network", JsonPrimitive(effectiveNetwork))
            put("security", JsonPrimitive(resolvedSecurityValue))
            put("sockopt", buildJsonObject {
                // Mark 255 is used when the profile fragments, under aggressive lockdown or with
                // forced DPI. Every other case gets QOS_MARK, which is 520.
                put("mark", JsonPrimitive(if (profile.fragmentationEnabled || aggressiveLockdown || forceDpi) 255 else QOS_MARK))
                put("tcpNoDelay", JsonPrimitive(true))
                put("tcpFastOpen", JsonPrimitive(true))
                put("", JsonPrimitive(true))
                put("tcpKeepAliveIdle", JsonPrimitive(8))
                put("tcpKeepAliveInterval", JsonPrimitive(5))
                put("tcpKeepAliveCount", JsonPrimitive(keepAliveProbes))
                put("tcpUserTimeout", JsonPrimitive(userTimeoutBase))
                put("sendBuffer", JsonPrimitive(sendBuffer))
                put("receiveBuffer", JsonPrimitive(receiveBuffer))
                put("tproxy", JsonPrimitive("off"))
            })
            // In REALITY settings, serverName prefers the override SNI, then meta.sni, then
            // meta.host. publicKey and shortId are always written, even when the metadata has no
            // value. spiderX and alpn appear only when present.
            val isRealitySecurity = resolvedSecurityValue.equals("reality", ignoreCase = true)
            if (isRealitySecurity) {
                put("realitySettings", buildJsonObject {
                    put("publicKey", JsonPrimitive(meta.publicKey.orNullIfBlank() ?: ""))
                    put("shortId", JsonPrimitive(meta.shortId.orNullIfBlank() ?: ""))
                    put(
                        "serverName",
                        JsonPrimitive(
                            realityOverrideSni
                                ?: meta.sni.orNullIfBlank()
                                ?: meta.host
                        )
                    )
                    // selectFingerprint may return a different pool entry on each call when the
                    // requested fingerprint is random, auto or any.
                    put("fingerprint", JsonPrimitive(selectFingerprint(meta.fingerprint)))
                    meta.spiderX.orNullIfBlank()?.let { spiderValue ->
                        put("spiderX", JsonPrimitive(spiderValue))
                    }
                    meta.alpn.orNullIfBlank()?.let { alpnValue ->
                        buildAlpnArray(alpnValue)?.let { arr ->
                            put("alpn", arr)
                        }
                    }
                    put("show", JsonPrimitive(false))
                })
            } else if (resolvedSecurityValue.equals("tls", ignoreCase = true)) {
                put("tlsSettings", buildJsonObject {
                    put("serverName", JsonPrimitive(meta.sni.orNullIfBlank() ?: meta.host))
                    put("allowInsecure", JsonPrimitive(insecureTlsEnabled(meta)))
                    meta.alpn.orNullIfBlank()?.let { alpnValue ->
                        buildAlpnArray(alpnValue)?.let { arr ->
                            put("alpn", arr)
                        }
                    }
                    put("fingerprint", JsonPrimitive(selectFingerprint(meta.fingerprint)))
                    put("minVersion", JsonPrimitive("1.2"))
                    put("maxVersion", JsonPrimitive("1.3"))
                    put("enableSessionResumption", JsonPrimitive(true))
                })
            }
            // The fragment object is added only when buildFragmentSettings returns one. Any SOFT,
            // AGGRESSIVE or EXTREME lockdown counts as a forcing condition there.
            buildFragmentSettings(
                meta = meta,
                profile = profile,
                forceAnyLockdown = aggressiveLockdown || softLockdown,
                aggressive = aggressiveLockdown,
                forceDpi = forceDpi
            )?.let { fragmentConfig ->
                put("fragment", fragmentConfig)
            }
            // Only the first branch whose value matches effectiveNetwork writes a settings object.
            // A network that no branch names gets none, and tcp without an http header type also
            // gets none.
            when (effectiveNetwork) {
                "" -> {
                    put(
                        "wsSettings",
                        buildWebSocketSettings(
                            meta = meta,
                            profile = profile,
                            earlyDataBytes = 4096
                        )
                    )
                }
                "httpupgrade" -> {
                    // HTTP-upgrade settings with 4096 bytes of early data, the same budget
                    // WebSocket receives.
                    put(
                        "httpupgradeSettings",
                        buildHttpUpgradeSettings(
                            meta = meta,
                            profile = profile,
                            earlyDataBytes = 4096
                        )
                    )
                }
                "splithttp" -> {
                    // The same settings object is published under both key spellings.
                    val splitHttpSettings = buildSplitHttpSettings(
                        meta = meta,
                        profile = profile
                    )
                    put("splitHttpSettings", splitHttpSettings)
                    put("splithttpSettings", splitHttpSettings)
                }
                "", "http" -> {
                    // HTTP settings use the sanitized path without randomization and a single
                    // host, chosen as hostHeader, then SNI, then host.
                    put("httpSettings", buildJsonObject {
                        put("path", JsonPrimitive(sanitizePath(meta.path)))
                        val hostHeader = meta.hostHeader.orNullIfBlank()
                            ?: meta.sni.orNullIfBlank()
                            ?: meta.host
                        put("host", buildJsonArray {
                            add(JsonPrimitive(hostHeader))
                        })
                    })
                }
                "" -> {
                    // gRPC runs with multiMode on, an idle timeout of 60 and an initial window of
                    // 1_048_576 (1 MiB). serviceName is written even when the metadata has none.
                    put("grpcSettings", buildJsonObject {
                        put("serviceName", JsonPrimitive(meta.serviceName.orNullIfBlank() ?: ""))
                        put("multiMode", JsonPrimitive(true))
                        put("idle_timeout", JsonPrimitive(60))
                        put("initial_windows_size", JsonPrimitive(1_048_576))
                    })
                }
                "tcp" -> {
                    // TCP gets settings only when the server's header type is http. Requests are
                    // then dressed with the sanitized path and a Host header chosen by the same
                    // precedence as other transports.
                    if (meta.headerType.orNullIfBlank()?.equals("http", ignoreCase = true) == true) {
                        put("tcpSettings", buildJsonObject {
                            put("header", buildJsonObject {
                                put("type", JsonPrimitive("http"))
                                put("request", buildJsonObject {
                                    put("path", buildJsonArray { add(JsonPrimitive(sanitizePath(meta.path))) })
                                    val hostHeader = meta.hostHeader.orNullIfBlank() ?: meta.sni.orNullIfBlank() ?: meta.host
                                    put("headers", buildJsonObject {
                                        put("Host", buildJsonArray { add(JsonPrimitive(hostHeader)) })
                                    })
                                })
                            })
                        })
                    }
                }
                "quic" -> {
                    // QUIC takes its security from meta.security, its key from meta.shortId and
                    // its header type from meta.headerType. Blank values fall back to "none" for
                    // security and header type.
                    put("quicSettings", buildJsonObject {
                        put("security", JsonPrimitive(meta.security.orNullIfBlank() ?: "none"))
                        put("key", JsonPrimitive(meta.shortId.orNullIfBlank() ?: ""))
                        put("header", buildJsonObject {
                            put("type", JsonPrimitive(meta.headerType.orNullIfBlank() ?: "none"))
                        })
                    })
                }
            }
        }
    }

    // The host header prefers hostHeader, then SNI, then host. The path passes through
    // randomizedPath, which lockdown can force. Up to earlyDataBytes of early data travel in the
    // Sec-WebSocket-Protocol header, and every request sends the same fixed mobile browser
    // User-Agent.
    private fun buildWebSocketSettings(meta: VlessMeta, profile: Profile, earlyDataBytes: Int): JsonObject {
        val hostHeader = meta.hostHeader.orNullIfBlank() ?: meta.sni.orNullIfBlank() ?: meta.host
        val path = randomizedPath(meta.path, profile, lockdownRandomizePath)
        return buildJsonObject {
            put("path", JsonPrimitive(path))
            put("maxEarlyData", JsonPrimitive(earlyDataBytes))
            put("earlyDataHeaderName", JsonPrimitive("Sec-WebSocket-Protocol"))
            put("headers", buildJsonObject {
                put("Host", JsonPrimitive(hostHeader))
                put("User-Agent", JsonPrimitive("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"))
                put("Sec-WebSocket-Protocol", JsonPrimitive(""))
            })
        }
    }

    // Uses the same host precedence and path handling as WebSocket, but early data uses an
    // Early-Data header. The host is written both as a settings field and as a Host header.
    private fun buildHttpUpgradeSettings(meta: VlessMeta, profile: Profile, earlyDataBytes: Int): JsonObject {
        val hostHeader = meta.hostHeader.orNullIfBlank() ?: meta.sni.orNullIfBlank() ?: meta.host
        val rawPath = meta.path.orNullIfBlank() ?: ""
        val path = randomizedPath(rawPath, profile, lockdownRandomizePath)
        return buildJsonObject {
            put("path", JsonPrimitive(path))
            put("host", JsonPrimitive(hostHeader))
            put("maxEarlyData", JsonPrimitive(earlyDataBytes))
            put("earlyDataHeaderName", JsonPrimitive("Early-Data"))
            put("headers", buildJsonObject {
                put("Host", JsonPrimitive(hostHeader))
                put("Connection", JsonPrimitive("Upgrade, HTTP2-Settings"))
                put("Upgrade", JsonPrimitive(""))
                put("Cache-Control", JsonPrimitive("no-cache"))
                put("User-Agent", JsonPrimitive("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"))
            })
        }
    }

    // Split-HTTP tuning. Downloads use chunks up to 4 MiB with 24 in parallel. Uploads use 2 MiB
    // chunks, 16 in parallel, capped at 32 MiB. Padding ranges are 16–256 bytes per packet and
    // 32–512 per session, with zero delay. The chosen host fills both host and hosts.
    private fun buildSplitHttpSettings(meta: VlessMeta, profile: Profile): JsonObject {
        val hostHeader = meta.hostHeader.orNullIfBlank() ?: meta.sni.orNullIfBlank() ?: meta.host
        val rawPath = meta.path.orNullIfBlank() ?: ""
        val path = randomizedPath(rawPath, profile, lockdownRandomizePath)
        return buildJsonObject {
            put("path", JsonPrimitive(path))
            put("host", JsonPrimitive(hostHeader))
            put("hosts", buildJsonArray { add(JsonPrimitive(hostHeader)) })
            put("idle_timeout", JsonPrimitive(60))
            put("connect_timeout", JsonPrimitive(5))
            put("read_idle_timeout", JsonPrimitive(60))
            put("heartbeat_interval", JsonPrimitive(10))
            put("max_requests", JsonPrimitive(0))
            put("download", buildJsonObject {
                put("maxChunkSize", JsonPrimitive(4_194_304))
                put("maxConcurrentDownloads", JsonPrimitive(24))
                put("base64Padding", JsonPrimitive(false))
            })
            put("upload", buildJsonObject {
                put("maxChunkSize", JsonPrimitive(2_097_152))
                put("maxConcurrentUploads", JsonPrimitive(16))
                put("maxUploadSize", JsonPrimitive(33_554_432))
            })
            put("", buildJsonObject {
                put("padding", buildJsonObject {
                    put("enabled", JsonPrimitive(true))
                    put("packet", buildJsonObject {
                        put("min", JsonPrimitive(16))
                        put("max", JsonPrimitive(256))
                    })
                    put("session", buildJsonObject {
                        put("min", JsonPrimitive(32))
                        put("max", JsonPrimitive(512))
                    })
                    put("delay", buildJsonObject {
                        put("min", JsonPrimitive(0))
                        put("max", JsonPrimitive(0))
                    })
                })
            })
            put("", buildJsonObject {
                put("enabled", JsonPrimitive(true))
                put("cMaxLifetimeMs", JsonPrimitive(0))
            })
        }
    }

    // The parameters do not influence the output; every outbound gets the same disabled mux
    // object.
    private fun buildMuxConfig(meta: VlessMeta, profile: Profile, network: String): JsonObject {
        return buildJsonObject {
            put("enabled", JsonPrimitive(false))
        }
    }

    // Decides whether and how to fragment. Dynamic mimicry is ignored under aggressive lockdown;
    // otherwise each non-blank mimicry value overrides the computed one. Two gates apply:
    // something must enable fragmentation, and then lockdown, mimicry, forced DPI or a server
    // fragment hint must be present. profile.fragmentationEnabled alone with a blank hint returns
    // null. Example: SOFT without mimicry gives tlshello, 48-180, 12-24.
    private fun buildFragmentSettings(
        meta: VlessMeta,
        profile: Profile,
        forceAnyLockdown: Boolean,
        aggressive: Boolean,
        forceDpi: Boolean = false
    ): JsonObject? {
        val mimicry = if (aggressive) null else dynamicMimicry
        val shouldEnable = profile.fragmentationEnabled || forceAnyLockdown || mimicry != null || forceDpi
        if (!shouldEnable) {
            return null
        }
        val fragmentSetting = meta.fragment.orNullIfBlank()
        val shouldUseFragment = forceAnyLockdown || mimicry != null || !fragmentSetting.isNullOrBlank() || forceDpi
        if (!shouldUseFragment) {
            return null
        }
        // The server hint affects only the packets choice: when no lockdown applies, a hint
        // containing "random" selects random packets, and anything else selects tlshello.
        val normalized = fragmentSetting?.lowercase(Locale.getDefault()).orEmpty()
        val packets = mimicry?.fragmentPackets.orNullIfBlank() ?: if (aggressive || forceAnyLockdown) {
            "tlshello"
        } else if (normalized.contains("random")) {
            "random"
        } else {
            "tlshello"
        }
        // Without mimicry, length and interval follow lockdown strength. Aggressive gives 24-96
        // and 8-16, SOFT gives 48-180 and 12-24, and no lockdown gives 80-250 and 5-12.
        val length = mimicry?.fragmentLength.orNullIfBlank()
            ?: when {
                aggressive -> "24-96"
                forceAnyLockdown -> "48-180"
                else -> "80-250"
            }
        val interval = mimicry?.fragmentInterval.orNullIfBlank()
            ?: when {
                aggressive -> "8-16"
                forceAnyLockdown -> "12-24"
                else -> "5-12"
            }
        return buildJsonObject {
            put("enabled", JsonPrimitive(true))
            put("packets", JsonPrimitive(packets))
            put("length", JsonPrimitive(length))
            put("interval", JsonPrimitive(interval))
        }
    }

    // Returns equal send and receive sizes. Lockdown is checked first: AGGRESSIVE or EXTREME gives
    // 1 MiB and SOFT gives 2 MiB. Otherwise networks outside the listed set get 2 MiB unless
    // fast-track, and the rest get 4 MiB. Examples without lockdown: splithttp gives 4 MiB, plain
    // tcp gives 2 MiB, and tcp on the fast-track outbound gives 4 MiB.
    private fun selectBuffers(meta: VlessMeta, network: String, fastTrack: Boolean = false): Pair<Int, Int> {
        return when {
            lockdownLevel == LockdownLevel.AGGRESSIVE || lockdownLevel == LockdownLevel.EXTREME ->
                BUFFER_LARGE to BUFFER_LARGE
            lockdownLevel == LockdownLevel.SOFT ->
                BUFFER_MAX to BUFFER_MAX
            network !in setOf("", "", "splithttp", "httpupgrade", "") && !fastTrack ->
                BUFFER_MAX to BUFFER_MAX
            else -> BUFFER_TURBO to BUFFER_TURBO
        }
    }

    // Picks the transport in priority order. A non-AUTO profile preference wins outright. Next
    // comes the server's declared network, with xhttp1 and xh1 folded into httpupgrade and xhttp2,
    // xhpt, httpx and xhttp folded into splithttp. Then a cached choice for the host within
    // TRANSPORT_CACHE_TTL_MS is used, and last a path-keyword guess refined by latency. Only that
    // last step writes the cache.
    private fun resolveNetwork(meta: VlessMeta, profile: Profile): String {
        val preferred = when (profile.transportPreference) {
            TransportPreference.WS -> ""
            TransportPreference.XHTTP -> "httpupgrade"
            TransportPreference.SPLITHTTP -> "splithttp"
            TransportPreference.AUTO -> null
        }
        if (preferred != null) {
            return preferred
        }

        val raw = meta.network.orNullIfBlank()?.lowercase(Locale.getDefault())
        if (!raw.isNullOrBlank()) {
            return when (raw) {
                "httpupgrade", "xhttp1", "xh1" -> "httpupgrade"
                "xhttp2", "xhpt", "httpx", "xhttp", "splithttp" -> "splithttp"
                "http" -> ""
                else -> raw
            }
        }

        // The cache is keyed by server host, so servers that share a host share an entry. An
        // expired entry is ignored here but not removed; the next write replaces it.
        val cached = transportCache[meta.host]
            ?.takeIf { System.currentTimeMillis() - it.timestamp < TRANSPORT_CACHE_TTL_MS }
        if (cached != null) {
            return cached.transport
        }

        // Path keywords give a starting hint. The branches are checked in order and the first
        // match wins, and a path that matches none falls back to tcp.
        val pathHint = meta.path.orNullIfBlank()?.lowercase(Locale.getDefault()).orEmpty()
        val fallback = when {
            pathHint.contains("upgrade") || pathHint.contains("") -> "httpupgrade"
            pathHint.contains("") -> ""
            pathHint.contains("") -> ""
            pathHint.contains("split") ||
                pathHint.contains("") ||
                pathHint.contains("") ||
                pathHint.contains("") -> "splithttp"
            pathHint.contains("") -> ""
            else -> "tcp"
        }

        if (profile.transportPreference != TransportPreference.AUTO) {
            return fallback
        }

        // The hint is refined with the host's latency statistics, and the result is stored with
        // the current time.
        val tracker = latencyProvider(meta.host)
        val chosen = chooseTransport(fallback, tracker)
        // At TRANSPORT_CACHE_MAX_ENTRIES, the entry with the oldest timestamp is evicted before
        // the new one is stored. This eviction runs even when the host already has an entry.
        if (transportCache.size >= TRANSPORT_CACHE_MAX_ENTRIES) {
            transportCache.entries.minByOrNull { it.value.timestamp }?.let { eldest ->
                transportCache.remove(eldest.key)
            }
        }
        transportCache[meta.host] = CachedTransport(chosen, System.currentTimeMillis())
        return chosen
    }

    // Scores candidates, where lower is better: 1.5 × jitter + median + a base cost + penalties.
    // Hints outside the candidate list, such as tcp, are returned unchanged. With no tracker,
    // median defaults to 120 and jitter to 0. httpupgrade then scores 125, splithttp 130 and the
    // third candidate 145, so httpupgrade wins.
    private fun chooseTransport(hint: String, tracker: LatencyTracker?): String {
        val normalized = hint.lowercase(Locale.getDefault())
        val candidates = listOf("httpupgrade", "splithttp", "")
        if (normalized !in candidates) {
            return normalized
        }

        val median = tracker?.rollingAverage ?: 120f
        val jitter = tracker?.rollingJitter ?: 0f

        // Because the comparison is strict, ties keep the earlier candidate in list order.
        var bestTransport = normalized
        var bestScore = Float.MAX_VALUE

        for (candidate in candidates) {
            val base = when (candidate) {
                "httpupgrade" -> 5f
                "splithttp" -> 10f
                "" -> 25f
                else -> 40f
            }
            val jitterPenalty = when (candidate) {
                "" -> if (jitter > 30f) 50f else 0f
                "httpupgrade" -> if (jitter > 60f) 15f else 0f
                else -> 0f
            }
            // Jitter and median add the same amount to every candidate, so only bases and
            // penalties change the ranking. Example with median 300 and jitter 0: the extra costs
            // are httpupgrade 5+20=25, splithttp 10 and the third candidate 25+40=65, so splithttp
            // wins.
            val medianPenalty = when (candidate) {
                "" -> if (median > 150f) 40f else 0f
                "httpupgrade" -> if (median > 250f) 20f else 0f
                "splithttp" -> if (median < 100f) 15f else 0f
                else -> 0f
            }
            // Example with median 80 and jitter 40: the extra costs are httpupgrade 5, splithttp
            // 10+15 and the third candidate 25+50. The base of 140 is shared, so httpupgrade wins.
            val score = (jitter * 1.5f) + median + base + jitterPenalty + medianPenalty
            if (score < bestScore) {
                bestScore = score
                bestTransport = candidate
            }
        }

        return bestTransport
    }

    // Fake DNS is listed first, followed by the supplied servers in their given order.
    // queryStrategy is written only for an IPV4 or IPV6 preference; any other preference omits it.
    private fun buildDnsConfig(servers: List<String>): JsonObject {
        return buildJsonObject {
            put("servers", buildJsonArray {
                add(buildJsonObject { put("address", JsonPrimitive("fakedns")) })
                servers.forEach { add(JsonPrimitive(it)) }
            })
            put("disableCache", JsonPrimitive(false))
            put("disableFallback", JsonPrimitive(false))
            when (profile.preferredIpType) {
                IpPreference.IPV4 -> put("queryStrategy", JsonPrimitive(""))
                IpPreference.IPV6 -> put("queryStrategy", JsonPrimitive(""))
                else -> Unit
            }
        }
    }

    // Builds the rule list, whose order decides precedence because the core applies the first rule
    // that matches. IPv6 blocking and DNS come first, then direct and Telegram rules, QUIC
    // blocking, RU guard, media, DPI, prioritized and excluded domains, parallel app rules, and
    // finally a catch-all for the inbounds. Each target tag must exist among the outbounds that
    // buildSingle or buildDual adds.
    private fun buildRoutingConfig(
        profile: Profile,
        mainOutboundTag: String = "vless-out",
        parallelServers: List<Server> = emptyList(),
        dpiRulesActive: Boolean = false,
        dpiChainedOutboundTag: String? = null
    ): JsonObject {
        val excluded = buildExcludedDomainList(profile).filter { it.isNotBlank() }
        val prioritized = buildPrioritizedDomainList(profile).filter { it.isNotBlank() }
        val dpiDomainsRaw = if (dpiRulesActive) {
            buildDpiDomainList(profile).filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        // In LEGACY_SELECTED mode, DPI domains recognised as media are taken out of the DPI lists.
        // They get their own rules sending TCP and UDP to the default outbound.
        val youtubeMediaDrivenDomains = if (profile.dpiMode == DpiMode.LEGACY_SELECTED && dpiRulesActive) {
            dpiDomainsRaw.filter { isYoutubeMediaRule(it) }
        } else {
            emptyList()
        }
        val dpiDomainsWithoutMedia = if (youtubeMediaDrivenDomains.isEmpty()) {
            dpiDomainsRaw
        } else {
            dpiDomainsRaw.filterNot { it in youtubeMediaDrivenDomains }
        }
        // Without a socks port, traffic marked for DPI simply goes to the main outbound.
        val dpiOutboundTag = if (dpiRulesActive && dpiSocksPort != null) DPI_SOCKS_TAG else mainOutboundTag
        val dpiThenVpnSelected = profile.dpiMode == DpiMode.DPI_THEN_VPN_SELECTED
        val dpiThenVpnAll = profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL
        val dpiMainOutboundTag = dpiChainedOutboundTag ?: mainOutboundTag
        // DPI-then-VPN modes send matched traffic through the chained outbound instead of the DPI socks.
        val useDpiMainBypass =
            (dpiThenVpnSelected || dpiThenVpnAll) && dpiRulesActive && dpiChainedOutboundTag != null
        // Example: DPI_THEN_VPN_ALL with the chain available makes the chained outbound the
        // default for everything that reaches the catch-all rule. In any other case the default
        // stays the main outbound.
        val defaultOutboundTag = if (dpiThenVpnAll && useDpiMainBypass) dpiMainOutboundTag else mainOutboundTag
        // Telegram and YouTube rules keep the plain DPI route even in the selected DPI-then-VPN mode.
        val legacyDpiDomains = if (dpiThenVpnSelected && useDpiMainBypass) {
            dpiDomainsWithoutMedia.filter { shouldUseLegacyDpiForRule(it) }
        } else {
            emptyList()
        }
        val dpiDomains = if (legacyDpiDomains.isEmpty()) {
            dpiDomainsWithoutMedia
        } else {
            dpiDomainsWithoutMedia.filterNot { it in legacyDpiDomains }
        }
        // Telegram gets the DPI outbound only when a Telegram DPI rule exists, in LEGACY_SELECTED
        // mode or in the selected DPI-then-VPN mode with bypass; otherwise it follows the default
        // outbound. Example: LEGACY_SELECTED with a Telegram domain and a socks port sends its TCP
        // to dpi-socks.
        val hasTelegramDpiRule = dpiDomainsRaw.any { isTelegramRule(it) }
        val telegramOutboundTag =
            if (
                (profile.dpiMode == DpiMode.LEGACY_SELECTED && dpiRulesActive && hasTelegramDpiRule) ||
                (dpiThenVpnSelected && useDpiMainBypass && hasTelegramDpiRule)
            ) {
                dpiOutboundTag
            } else {
                defaultOutboundTag
            }
        val telegramUsesDpiSocks = telegramOutboundTag == DPI_SOCKS_TAG
        // Both block decisions are made once, before the rules are built; see shouldBlockIpv6 and
        // shouldBlockQuic.
        val blockIpv6 = shouldBlockIpv6(profile)
        val blockQuic = shouldBlockQuic()
        return buildJsonObject {
            put("domainStrategy", JsonPrimitive(""))
            put(
                "rules",
                buildJsonArray {
                    // Comes first so that blocked IPv6 traffic never reaches a later rule that
                    // could send it to a proxy.
                    if (blockIpv6) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("", buildJsonArray { add(JsonPrimitive("::/0")) })
                                put("outboundTag", JsonPrimitive("block"))
                            }
                        )
                    }
                    // UDP port 53 is captured before any domain rule, so DNS queries reach the DNS
                    // outbound even when they are addressed to a proxied host.
                    add(
                        buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put("port", JsonPrimitive("53"))
                            put("network", JsonPrimitive("udp"))
                            put("outboundTag", JsonPrimitive("dns-out"))
                        }
                    )
                    // Fast-track UDP ports go to the fast-udp outbound ahead of the domain and app
                    // rules.
                    if (fastTrackActive) {
                        fastTrackPortSpec?.takeIf { it.isNotBlank() }?.let { ports ->
                            add(
                                buildJsonObject {
                                    put("type", JsonPrimitive("field"))
                                    put("network", JsonPrimitive("udp"))
                                    put("port", JsonPrimitive(ports))
                                    put("outboundTag", JsonPrimitive(FAST_UDP_TAG))
                                }
                            )
                        }
                    }
                    add(
                        buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put("", buildJsonArray { add(JsonPrimitive("")) })
                            put("outboundTag", JsonPrimitive("direct"))
                        }
                    )
                    // Names in the private-network geosite category are sent direct.
                    add(
                        buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put("domain", buildJsonArray { add(JsonPrimitive("geosite:private")) })
                            put("outboundTag", JsonPrimitive("direct"))
                        }
                    )
                    // When Telegram goes through the DPI socks, traffic is split by network for
                    // both its domains and its CIDRs: TCP goes to the DPI outbound and UDP to the
                    // default outbound. Otherwise one rule per list, with no network filter, sends
                    // all Telegram traffic to telegramOutboundTag.
                    if (telegramUsesDpiSocks) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("tcp"))
                                put(
                                    "domain",
                                    buildJsonArray {
                                        TELEGRAM_FORCE_PROXY_DOMAINS.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(telegramOutboundTag))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("udp"))
                                put(
                                    "domain",
                                    buildJsonArray {
                                        TELEGRAM_FORCE_PROXY_DOMAINS.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(defaultOutboundTag))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("tcp"))
                                put(
                                    "",
                                    buildJsonArray {
                                        TELEGRAM_FORCE_PROXY_IP_CIDRS.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(telegramOutboundTag))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("udp"))
                                put(
                                    "",
                                    buildJsonArray {
                                        TELEGRAM_FORCE_PROXY_IP_CIDRS.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(defaultOutboundTag))
                            }
                        )
                    } else {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put(
                                    "domain",
                                    buildJsonArray {
                                        TELEGRAM_FORCE_PROXY_DOMAINS.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(telegramOutboundTag))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put(
                                    "",
                                    buildJsonArray {
                                        TELEGRAM_FORCE_PROXY_IP_CIDRS.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(telegramOutboundTag))
                            }
                        )
                    }
                    // Sits after the Telegram rules, so Telegram UDP is matched before the QUIC
                    // block can apply.
                    if (blockQuic) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("protocol", buildJsonArray { add(JsonPrimitive("quic")) })
                                put("outboundTag", JsonPrimitive("block"))
                            }
                        )
                    }
                    // RU guard rules apply only outside lockdown. The regexp matches,
                    // case-insensitively, any host made of labels ending in .ru, with or without a
                    // trailing dot, and sends it direct.
                    if (profile.ruAppGuardEnabled && !isLockdownActive) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("", buildJsonArray { add(JsonPrimitive("")) })
                                put("outboundTag", JsonPrimitive("direct"))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put(
                                    "domain",
                                    buildJsonArray { add(JsonPrimitive("regexp:(?i)^([a-z0-9-]+\\.)+ru\\.?$")) }
                                )
                                put("outboundTag", JsonPrimitive("direct"))
                            }
                        )
                    }
                    // This monitoring host is sent direct in every build, ahead of all DPI,
                    // prioritized and excluded rules.
                    add(
                        buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put(
                                "domain",
                                buildJsonArray { add(JsonPrimitive("domain:monitoring.vpn-service.example")) }
                            )
                            put("outboundTag", JsonPrimitive("direct"))
                        }
                    )
                    // Media rules precede the DPI rules so those domains use the default outbound
                    // for both TCP and UDP instead of the DPI path.
                    if (youtubeMediaDrivenDomains.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("tcp"))
                                put(
                                    "domain",
                                    buildJsonArray {
                                        youtubeMediaDrivenDomains.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(defaultOutboundTag))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("udp"))
                                put(
                                    "domain",
                                    buildJsonArray {
                                        youtubeMediaDrivenDomains.forEach { add(JsonPrimitive(it)) }
                                    }
                                )
                                put("outboundTag", JsonPrimitive(defaultOutboundTag))
                            }
                        )
                    }
                    // Legacy DPI domains send TCP through the DPI outbound and UDP to the default
                    // outbound.
                    if (legacyDpiDomains.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("tcp"))
                                put("domain", buildJsonArray {
                                    legacyDpiDomains.forEach { add(JsonPrimitive(it)) }
                                })
                                put("outboundTag", JsonPrimitive(dpiOutboundTag))
                            }
                        )
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("udp"))
                                put("domain", buildJsonArray {
                                    legacyDpiDomains.forEach { add(JsonPrimitive(it)) }
                                })
                                put("outboundTag", JsonPrimitive(defaultOutboundTag))
                            }
                        )
                    }
                    // DPI domains send TCP to the chained outbound in bypass mode and to
                    // dpiOutboundTag otherwise. The UDP rule is added only without bypass, so in
                    // bypass mode their UDP falls through to the later rules.
                    if (dpiDomains.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("tcp"))
                                put("domain", buildJsonArray {
                                    dpiDomains.forEach { add(JsonPrimitive(it)) }
                                })
                                put(
                                    "outboundTag",
                                    JsonPrimitive(if (useDpiMainBypass) dpiMainOutboundTag else dpiOutboundTag)
                                )
                            }
                        )
                        if (!useDpiMainBypass) {
                            add(
                                buildJsonObject {
                                    put("type", JsonPrimitive("field"))
                                    put("network", JsonPrimitive("udp"))
                                    put("domain", buildJsonArray {
                                        dpiDomains.forEach { add(JsonPrimitive(it)) }
                                    })
                                    put("outboundTag", JsonPrimitive(defaultOutboundTag))
                                }
                            )
                        }
                    }
                    // App-based DPI rules need platform app routing and a DPI-enabled profile.
                    // Their TCP and UDP split is the same as for DPI domains, and app entries that
                    // match no installed package are dropped.
                    if (supportsAppRouting && profile.dpiEnabled) {
                        val dpiApps = resolvePackageIds(profile.dpiSelectedApps)
                        if (dpiApps.isNotEmpty()) {
                            add(
                                buildJsonObject {
                                    put("type", JsonPrimitive("field"))
                                    put("network", JsonPrimitive("tcp"))
                                    put("app", buildJsonArray {
                                        dpiApps.forEach { add(JsonPrimitive(it)) }
                                    })
                                    put(
                                        "outboundTag",
                                        JsonPrimitive(if (useDpiMainBypass) dpiMainOutboundTag else dpiOutboundTag)
                                    )
                                }
                            )
                            if (!useDpiMainBypass) {
                                add(
                                    buildJsonObject {
                                        put("type", JsonPrimitive("field"))
                                        put("network", JsonPrimitive("udp"))
                                        put("app", buildJsonArray {
                                            dpiApps.forEach { add(JsonPrimitive(it)) }
                                        })
                                        put("outboundTag", JsonPrimitive(defaultOutboundTag))
                                    }
                                )
                            }
                        }
                    }
                    // Prioritized domains go to the default outbound and precede the excluded
                    // rule, so a domain in both lists is tunnelled.
                    if (profile.smartRoutingMode != SmartRoutingMode.FULL && prioritized.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("domain", buildJsonArray { prioritized.forEach { add(JsonPrimitive(it)) } })
                                put("outboundTag", JsonPrimitive(defaultOutboundTag))
                            }
                        )
                    }
                    // Excluded domains go direct; under lockdown or FULL smart routing the list is
                    // empty and no rule is added.
                    if (excluded.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("domain", buildJsonArray { excluded.forEach { add(JsonPrimitive(it)) } })
                                put("outboundTag", JsonPrimitive("direct"))
                            }
                        )
                    }
                    // The app-to-server map is inverted into server-to-apps. A rule is added only
                    // when the target server is among parallelServers. Example: {a: s1, b: s1, c:
                    // s2} with only s1 present yields one rule, for apps a and b, to
                    // parallel-out-s1.
                    if (supportsAppRouting && profile.parallelAppMappings.isNotEmpty()) {
                        profile.parallelAppMappings.entries.groupBy(
                            keySelector = { it.value },
                            valueTransform = { it.key }
                        ).forEach { (targetServerId, apps) ->
                            val sanitizedApps = apps.mapNotNull { app ->
                                val trimmed = app.trim()
                                trimmed.takeIf { it.isNotEmpty() }
                            }.distinct()
                            if (sanitizedApps.isNotEmpty() && parallelServers.any { it.id == targetServerId }) {
                                add(
                                    buildJsonObject {
                                        put("type", JsonPrimitive("field"))
                                        put("app", buildJsonArray { sanitizedApps.forEach { add(JsonPrimitive(it)) } })
                                        put("outboundTag", JsonPrimitive("parallel-out-$targetServerId"))
                                    }
                                )
                            }
                        }
                    }
                    // In DPI_THEN_VPN_ALL with bypass, UDP that no earlier rule matched goes over
                    // the main outbound instead of the chained default.
                    if (dpiThenVpnAll && useDpiMainBypass) {
                        add(
                            buildJsonObject {
                                put("type", JsonPrimitive("field"))
                                put("network", JsonPrimitive("udp"))
                                put("outboundTag", JsonPrimitive(mainOutboundTag))
                            }
                        )
                    }
                    // The catch-all rule must remain last. The LAN tag is listed only when the LAN
                    // inbound exists, which uses the same allowLanAccess check.
                    add(
                        buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put(
                                "inboundTag",
                                buildJsonArray {
                                    add(JsonPrimitive(CORE_SOCKS_TAG))
                                    add(JsonPrimitive(HTTP_INBOUND_TAG))
                                    if (profile.allowLanAccess) {
                                        add(JsonPrimitive(LAN_SOCKS_TAG))
                                    }
                                }
                            )
                            put("outboundTag", JsonPrimitive(defaultOutboundTag))
                        }
                    )
                }
            )
        }
    }

    // Two fake DNS pools, one from each constant, each sized FAKE_DNS_POOL_SIZE (10000).
    private fun buildFakeDnsConfig(): JsonArray {
        return buildJsonArray {
            add(
                buildJsonObject {
                    put("ipPool", JsonPrimitive(FAKE_DNS_POOL_V4))
                    put("poolSize", JsonPrimitive(FAKE_DNS_POOL_SIZE))
                }
            )
            add(
                buildJsonObject {
                    put("ipPool", JsonPrimitive(FAKE_DNS_POOL_V6))
                    put("poolSize", JsonPrimitive(FAKE_DNS_POOL_SIZE))
                }
            )
        }
    }

    // Returns true, blocking IPv6, unless advanced IPv6 is enabled and the preference is not IPV4.
    private fun shouldBlockIpv6(profile: Profile): Boolean {
        if (!profile.advancedIpv6Enabled) {
            return true
        }
        return profile.preferredIpType == IpPreference.IPV4
    }

    // QUIC stays open whenever YouTube appears in the DPI domains or the selected DPI apps.
    // Otherwise it is blocked only for DPI in LEGACY_SELECTED mode with rules present. Each call
    // queries the installed applications again through resolvePackageIds.
    private fun shouldBlockQuic(): Boolean {
        val youtubeInDomains = buildDpiDomainList(profile).any { isYoutubeRule(it) }
        if (youtubeInDomains) {
            return false
        }
        val youtubeInApps = resolvePackageIds(profile.dpiSelectedApps).any { isYoutubePackage(it) }
        if (youtubeInApps) {
            return false
        }
        return profile.dpiEnabled &&
            profile.dpiMode == DpiMode.LEGACY_SELECTED &&
            hasDpiRules(profile)
    }

    // Splits on commas, semicolons and spaces and keeps single tokens that parse to 1..65535.
    // Duplicates are dropped while first-seen order is kept. Example: " 53; 443 ,53" becomes
    // "53,443", and "0,abc" becomes null.
    private fun normalizePortList(raw: String): String? {
        if (raw.isBlank()) {
            return null
        }
        val tokens = raw.split(',', ';', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (tokens.isEmpty()) {
            return null
        }
        val ranges = ArrayList<String>()
        tokens.forEach { token ->
            val parts = token.split(*charArrayOf())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            when (parts.size) {
                1 -> {
                    val number = parts[0].toIntOrNull()
                    if (number != null && number in 1..65535) {
                        ranges.add(number.toString())
                    }
                }
                // A two-part token is ordered so that the smaller number comes first; both ends
                // must lie in 1..65535.
                2 -> {
                    val start = parts[0].toIntOrNull()
                    val end = parts[1].toIntOrNull()
                    if (start != null && end != null) {
                        val min = minOf(start, end)
                        val max = maxOf(start, end)
                        if (min in 1..65535 && max in 1..65535 && min <= max) {
                            ranges.add("$min-$max")
                        }
                    }
                }
            }
        }
        val unique = ranges.distinct()
        return unique.joinToString(",").ifBlank { null }
    }

    // The base value is the server's own security when it is recognised. Otherwise it is reality
    // when any REALITY field is set, tls when the port is in TLS_PORT_HINTS, and none in every
    // other case. The encryption level then adjusts it: MAXIMUM never yields none, HARD lifts none
    // to tls, BALANCED keeps the base, and FAST re-derives it from the port. Example: port 443, no
    // security and no REALITY fields gives tls, while port 80 gives none under BALANCED and tls
    // under HARD.
    private fun resolveSecurityPreference(
        meta: VlessMeta,
        networkHintOverride: String? = null
    ): String {
        val encryption = profile.encryptionLevel
        val normalizedSecurity = normalizeSecurityValue(meta.security)
        val networkHint = normalizeNetworkHint(networkHintOverride ?: meta.network)
        val hasRealityFields = listOf(meta.publicKey, meta.shortId, meta.spiderX)
            .any { !it.orNullIfBlank().isNullOrEmpty() }
        val suggestsTls = networkHint in TLS_NETWORK_HINTS
        val portSuggestsTls = meta.port in TLS_PORT_HINTS
        val baseSecurity = normalizedSecurity ?: when {
            hasRealityFields -> "reality"
            (suggestsTls && !portSuggestsTls) || (!suggestsTls && !portSuggestsTls) -> "none"
            else -> "tls"
        }
        return when (encryption) {
            EncryptionLevel.MAXIMUM -> when {
                baseSecurity == "reality" -> "reality"
                hasRealityFields -> "reality"
                else -> "tls"
            }
            EncryptionLevel.HARD -> {
                if (baseSecurity == "none") {
                    "tls"
                } else {
                    baseSecurity
                }
            }
            EncryptionLevel.BALANCED -> baseSecurity
            EncryptionLevel.FAST -> normalizedSecurity ?: when {
                hasRealityFields -> "reality"
                portSuggestsTls -> "tls"
                else -> "none"
            }
        }
    }

    // Folds spelling variants into reality, tls or none. Unknown or blank input returns null, so
    // the caller falls back to inference.
    private fun normalizeSecurityValue(raw: String?): String? {
        return when (raw.orNullIfBlank()?.lowercase(Locale.getDefault())) {
            "reality", "xray-reality" -> "reality"
            "tls1.3", "tls1_3", "tls13", "tls", "" -> "tls"
            "none", "plain", "insecure" -> "none"
            else -> null
        }
    }

    // Folds the same network aliases as resolveNetwork. Unrecognised values pass through
    // lowercased, and blank input returns null.
    private fun normalizeNetworkHint(raw: String?): String? {
        return when (raw.orNullIfBlank()?.lowercase(Locale.getDefault())) {
            "xhttp1", "httpupgrade", "xh1" -> "httpupgrade"
            "xhttp2", "xhpt", "httpx", "xhttp", "splithttp" -> "splithttp"
            "http" -> ""
            else -> raw.orNullIfBlank()?.lowercase(Locale.getDefault())
        }
    }

    // Example: "h2, http/1.1;" becomes ["h2", "http/1.1"]. Input made only of separators returns
    // null, so the caller omits alpn.
    private fun buildAlpnArray(value: String): JsonArray? {
        val fragments = value.split(',', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (fragments.isEmpty()) {
            return null
        }
        return buildJsonArray {
            fragments.forEach { add(JsonPrimitive(it)) }
        }
    }

    // Null or blank input becomes "/", and a missing leading slash is added, so "ws" becomes
    // "/ws".
    private fun sanitizePath(path: String?): String {
        val actual = if (path.isNullOrBlank()) "/" else path
        return if (actual.startsWith("/")) actual else "/$actual"
    }

    // Returns the sanitized path unchanged unless the profile, the forceRandom flag or a {rand}
    // placeholder asks for randomness. One fresh 4-byte segment per call replaces every {rand},
    // case-insensitively, and is also appended after a slash. Each build therefore gets a
    // different path.
    private fun randomizedPath(path: String?, profile: Profile, forceRandom: Boolean = false): String {
        val base = sanitizePath(path)
        if (!profile.randomizeTransportPath && !forceRandom && !base.contains("{rand}", ignoreCase = true)) {
            return base
        }
        val randomSegment = Random.nextBytes(4)
            .joinToString(prefix = "", separator = "", postfix = "") { byte ->
                "".format(byte.toInt() and 0xFF)
            }
        val materialized = if (base.contains("{rand}", ignoreCase = true)) {
            base.replace(Regex("\\{rand\\}", RegexOption.IGNORE_CASE), randomSegment)
        } else {
            base
        }
        val suffix = materialized.trimEnd(*charArrayOf())
        return "$suffix/$randomSegment"
    }

    // Empty under lockdown, when smart routing is off, or in FULL mode. Otherwise the apps are
    // chosen by mode, apps whose normalized key is prioritized are dropped, and each remaining app
    // is mapped to domain rules. AUTO uses only RU-guard apps, so with the guard off it yields
    // nothing.
    private fun buildExcludedDomainList(profile: Profile): List<String> {
        if (isLockdownActive) {
            return emptyList()
        }
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            return emptyList()
        }
        val baseApps = sanitizeRuGuardExcludedApps(profile)
        val autoApps = if (profile.ruAppGuardEnabled) {
            defaultExcludedApps.toList() + collectRuPackages()
        } else {
            emptyList()
        }
        val apps = when (profile.smartRoutingMode) {
            SmartRoutingMode.FULL -> emptyList()
            SmartRoutingMode.AUTO -> autoApps
            SmartRoutingMode.MANUAL -> baseApps
            SmartRoutingMode.COMBINED -> autoApps + baseApps
            SmartRoutingMode.BYPASS -> baseApps
        }
        val prioritizedKeys = profile.prioritizedApps
            .asSequence()
            .map(::normalizeServiceRuleKey)
            .toSet()
        val prioritized = apps
            .distinct()
            .filter { app -> normalizeServiceRuleKey(app) !in prioritizedKeys }
        return prioritized
            .flatMap { app -> resolveServiceDomainRules(app) }
            .distinct()
    }

    // Only MANUAL and COMBINED modes route prioritized apps; other modes, lockdown or disabled
    // smart routing return an empty list.
    private fun buildPrioritizedDomainList(profile: Profile): List<String> {
        if (isLockdownActive) {
            return emptyList()
        }
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            return emptyList()
        }
        val apps = when (profile.smartRoutingMode) {
            SmartRoutingMode.MANUAL,
            SmartRoutingMode.COMBINED -> profile.prioritizedApps
            else -> emptyList()
        }
        return apps
            .distinct()
            .flatMap { app -> resolveServiceDomainRules(app) }
            .distinct()
    }

    // Joins normalized manual domains, rules for the selected apps and, outside LEGACY_SELECTED,
    // the Telegram and Discord defaults. distinct keeps the first occurrence, so manual entries
    // lead. Because of those defaults, any enabled mode other than LEGACY_SELECTED returns a
    // non-empty list.
    private fun buildDpiDomainList(profile: Profile): List<String> {
        if (!profile.dpiEnabled) {
            return emptyList()
        }
        val manual = profile.dpiSelectedDomains.mapNotNull { raw -> normalizeDpiDomainRule(raw) }
        val fromApps = profile.dpiSelectedApps
            .distinct()
            .flatMap { app -> resolveDpiServiceDomainRules(app) }
        val appServiceDefaults = if (profile.dpiMode == DpiMode.LEGACY_SELECTED) {
            emptyList()
        } else {
            TELEGRAM_FORCE_PROXY_DOMAINS + DISCORD_FORCE_PROXY_DOMAINS
        }
        return (manual + fromApps + appServiceDefaults).distinct()
    }

    // In practice this is true for every DPI-enabled mode except LEGACY_SELECTED, since
    // buildDpiDomainList then adds defaults. LEGACY_SELECTED needs a resolvable app or a valid
    // domain.
    private fun hasDpiRules(profile: Profile): Boolean {
        if (!profile.dpiEnabled) {
            return false
        }
        if (profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL) {
            return true
        }
        if (resolvePackageIds(profile.dpiSelectedApps).isNotEmpty()) {
            return true
        }
        return buildDpiDomainList(profile).isNotEmpty()
    }

    private fun isDpiThenVpnMode(profile: Profile): Boolean {
        return profile.dpiMode == DpiMode.DPI_THEN_VPN_SELECTED ||
            profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL
    }

    // Each entry is matched, case-insensitively, against installed package names and then against
    // app labels. The result keeps the real package name, follows entry order without duplicates,
    // and drops entries that match nothing. If listing the installed apps fails, the result is
    // empty.
    private fun resolvePackageIds(entries: List<String>): List<String> {
        if (entries.isEmpty()) {
            return emptyList()
        }
        val pm = context.packageManager
        val apps = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        if (apps.isEmpty()) {
            return emptyList()
        }
        val packages = apps.associateBy { it.packageName.trim().lowercase(Locale.ROOT) }
        // The first app carrying a given label wins.
        val byLabel = LinkedHashMap<String, String>()
        apps.forEach { app ->
            val label = runCatching { pm.getApplicationLabel(app).toString().trim() }
                .getOrDefault("")
            if (label.isNotBlank()) {
                byLabel.putIfAbsent(label.lowercase(Locale.ROOT), app.packageName)
            }
        }
        return entries.mapNotNull { raw ->
            val normalized = raw.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            packages[normalized]?.packageName ?: byLabel[normalized]
        }.distinct()
    }

    private fun normalizeDpiDomainRule(raw: String): String? {
        val value = raw.trim().lowercase(Locale.ROOT)
        if (value.isEmpty()) {
            return null
        }
        if (
            value.startsWith("regexp:") ||
            value.startsWith("domain:") ||
            value.startsWith("full:") ||
            value.startsWith("geosite:")
        ) {
            return value
        }
        val withoutScheme = value
            .removePrefix("https://")
            .removePrefix("http://")
        val host = withoutScheme
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim(*charArrayOf())
            .removePrefix("*.")
            .substringBefore(':')
        if (host.isBlank()) {
            return null
        }
        return "domain:$host"
    }

    // Lookup order is the exact trimmed key, then the normalized key, then the first alias whose
    // token occurs in the normalized entry. Example: "Telegram" hits the exact map and returns
    // TELEGRAM_FORCE_PROXY_DOMAINS. An entry that matches nothing gets an empty list.
    private fun resolveServiceDomainRules(entry: String): List<String> {
        val normalized = normalizeServiceRuleKey(entry)
        if (normalized.isEmpty()) {
            return emptyList()
        }
        SERVICE_DOMAIN_RULES[entry.trim()]?.let { return it }
        SERVICE_DOMAIN_RULES_NORMALIZED[normalized]?.let { return it }
        val alias = SERVICE_DOMAIN_RULE_ALIASES.entries.firstOrNull { (_, tokens) ->
            tokens.any { token -> normalized.contains(token) }
        }?.key
        return alias?.let { SERVICE_DOMAIN_RULES_NORMALIZED[it].orEmpty() }.orEmpty()
    }

    // Entries that look like YouTube get the dedicated DPI domain list instead of the general
    // service rules.
    private fun resolveDpiServiceDomainRules(entry: String): List<String> {
        val normalized = normalizeServiceRuleKey(entry)
        if (normalized.isEmpty()) {
            return emptyList()
        }
        if (YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> normalized.contains(token) }) {
            return YOUTUBE_DPI_FAST_DOMAINS
        }
        return resolveServiceDomainRules(entry)
    }

    // Both the lookup keys and the prioritized-app comparison go through this, so both sides are
    // normalized the same way.
    private fun normalizeServiceRuleKey(raw: String): String {
        return raw.trim()
            .lowercase(Locale.ROOT)
            .replace('_', ' ')
            .replace(Regex(""), " ")
    }

    // Substring checks against fixed tokens, so a prefixed rule such as domain:... still matches.
    private fun isTelegramRule(rule: String): Boolean {
        val value = rule.trim().lowercase(Locale.ROOT)
        return TELEGRAM_RULE_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubeRule(rule: String): Boolean {
        val value = rule.trim().lowercase(Locale.ROOT)
        return YOUTUBE_RULE_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubeMediaRule(rule: String): Boolean {
        val value = rule.trim().lowercase(Locale.ROOT)
        return YOUTUBE_MEDIA_RULE_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubePackage(packageName: String): Boolean {
        val value = packageName.trim().lowercase(Locale.ROOT)
        return value.contains("youtube") ||
            value.startsWith("com.google.android.apps.youtube")
    }

    // Telegram and YouTube rules keep the plain DPI route.
    private fun shouldUseLegacyDpiForRule(rule: String): Boolean {
        return isTelegramRule(rule) || isYoutubeRule(rule)
    }

    // Lists installed packages whose name or label matches the RU patterns, with duplicates
    // removed. It reads the full application list on every call.
    private fun collectRuPackages(): List<String> {
        val pm = context.packageManager
        val apps = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        return apps.mapNotNull { info ->
            val packageName = info.packageName
            val label = pm.getApplicationLabel(info).toString().lowercase(Locale.getDefault())
            val lowerPackage = packageName.lowercase(Locale.getDefault())
            if (lowerPackage.endsWith("") ||
                lowerPackage.startsWith("") ||
                lowerPackage.contains("") ||
                label.endsWith("") ||
                label.startsWith("")
            ) {
                packageName
            } else {
                null
            }
        }.distinct()
    }

    // With the guard off, entries the guard would manage are removed, so they are not excluded
    // without it.
    private fun sanitizeRuGuardExcludedApps(profile: Profile): List<String> {
        if (profile.ruAppGuardEnabled) {
            return profile.excludedApps
        }
        return profile.excludedApps.filterNot(::isRuGuardManagedExcludedEntry)
    }

    // An entry counts as guard-managed when it equals a default excluded app, ignoring case, or
    // matches the package patterns. A blank entry never does.
    private fun isRuGuardManagedExcludedEntry(entry: String): Boolean {
        if (defaultExcludedApps.any { it.equals(entry, ignoreCase = true) }) {
            return true
        }
        val normalized = entry.trim().lowercase(Locale.getDefault())
        if (normalized.isEmpty()) {
            return false
        }
        return normalized.startsWith("") ||
            normalized.contains("") ||
            normalized.endsWith("")
    }

    // Aggressive lockdown forces "randomized". Otherwise a dynamic mimicry fingerprint overrides
    // the server's, random, auto and any pick from FINGERPRINT_POOL on each call, and a missing
    // value defaults to "chrome".
    private fun selectFingerprint(fingerprint: String?): String {
        if (lockdownLevel == LockdownLevel.AGGRESSIVE || lockdownLevel == LockdownLevel.EXTREME) {
            return "randomized"
        }
        val dynamic = dynamicMimicry?.fingerprint.orNullIfBlank()?.lowercase(Locale.getDefault())
        val normalized = dynamic ?: fingerprint.orNullIfBlank()
        val raw = normalized?.lowercase(Locale.getDefault())
        return when (raw) {
            "random", "auto", "any" -> FINGERPRINT_POOL.random()
            null -> "chrome"
            else -> raw
        }
    }

    // Null and whitespace-only strings both become null, which lets ?: chains skip them.
    private fun String?.orNullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

    private fun insecureTlsEnabled(meta: VlessMeta): Boolean = false

    // Socks auth mode plus the accounts to list. noAuth has none, and password wraps a single
    // credential.
    private data class SocksAuthConfig(
        val mode: String,
        val accounts: List<LanProxyCredentials> = emptyList()
    ) {
        companion object {
            val noAuth = SocksAuthConfig(mode = "noauth")

            fun password(credentials: LanProxyCredentials): SocksAuthConfig {
                return SocksAuthConfig(
                    mode = "password",
                    accounts = listOf(credentials)
                )
            }
        }
    }

    companion object {
        const val CORE_SOCKS_TAG = "socks-in"
        /**
         * Other components reach the core through these ports, and the LAN inbound is moved off
         * them.
         */
        const val SOCKS_PORT = 10808
        const val HTTP_INBOUND_TAG = "http-in"
        const val HTTP_PORT = 10809
        const val LAN_SOCKS_TAG = "socks-lan"
        private const val FAST_UDP_TAG = "fast-udp"
        /**
         * Buffer sizes of 256 KiB, 512 KiB, 1 MiB, 2 MiB and 4 MiB.
         */
        private const val BUFFER_SMALL = 256 * 1024
        private const val BUFFER_MEDIUM = 512 * 1024
        private const val BUFFER_LARGE = 1024 * 1024
        private const val BUFFER_MAX = 2 * 1024 * 1024
        private const val BUFFER_TURBO = 4 * 1024 * 1024
        private const val FAKE_DNS_POOL_SIZE = 10000
        private const val FAKE_DNS_POOL_V4 = ""
        private const val FAKE_DNS_POOL_V6 = ""
        /**
         * 5 × 60 × 1000 = 300000 ms, or five minutes.
         */
        private const val TRANSPORT_CACHE_TTL_MS = 5 * 60 * 1000L
        private const val TRANSPORT_CACHE_MAX_ENTRIES = 256
        private val TLS_NETWORK_HINTS = setOf("", "", "", "", "", "", "", "", "")
        /**
         * Ports that make resolveSecurityPreference infer tls when the server declares no
         * security.
         */
        private val TLS_PORT_HINTS = setOf(443, 8443, 2053, 2083, 2087, 2096, 9443)
        private val FINGERPRINT_POOL = listOf("chrome", "firefox", "safari", "", "edge", "randomized")
        private const val QOS_MARK = 520
        private const val DPI_SOCKS_TAG = "dpi-socks"
        private const val DPI_CHAIN_OUT_TAG = "dpi-vpn-out"
        /**
         * Serves as a routing list, as a default DPI list and as the Telegram service rule.
         */
        private val TELEGRAM_FORCE_PROXY_DOMAINS = listOf(
            "domain:telegram.org",
            "domain:t.me",
            "domain:telegram.me",
            "domain:telegra.ph",
            "domain:telesco.pe",
            "domain:tdesktop.com",
            "domain:telegram-cdn.org",
            "domain:cdn-telegram.org"
        )
        private val TELEGRAM_FORCE_PROXY_IP_CIDRS = listOf(
            "",
            "",
            "",
            "",
            "",
            ""
        )
        /**
         * Substrings used by isTelegramRule.
         */
        private val TELEGRAM_RULE_MATCH_TOKENS = listOf(
            "telegram.org",
            "",
            "telegram.me",
            "telegra.ph",
            "telesco.pe",
            "tdesktop.com",
            "telegram-cdn.org",
            "cdn-telegram.org"
        )
        private val YOUTUBE_RULE_MATCH_TOKENS = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        private val YOUTUBE_MEDIA_RULE_MATCH_TOKENS = listOf(
            "",
            "",
            "",
            ""
        )
        private val DISCORD_FORCE_PROXY_DOMAINS = listOf(
            "domain:discord.com",
            "domain:discord.gg",
            "domain:discordapp.com",
            "domain:discordapp.net",
            "domain:discord.media",
            "domain:cdn.discordapp.com",
            "domain:gateway.discord.gg"
        )
        /**
         * Returned for any DPI app entry that looks like YouTube.
         */
        private val YOUTUBE_DPI_FAST_DOMAINS = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        private val YOUTUBE_SERVICE_MATCH_TOKENS = listOf(
            "",
            "",
            "",
            "",
            "",
            ""
        )
        /**
         * Keyed by normalized name. It is checked after the exact-key map, and alias keys resolve
         * here.
         */
        private val SERVICE_DOMAIN_RULES_NORMALIZED = mapOf(
            "" to listOf("domain:gosuslugi.ru", "domain:esia.gosuslugi.ru"),
            "" to listOf("domain:sberbank.ru", "domain:online.sberbank.ru"),
            "" to listOf("domain:tinkoff.ru", "domain:tbank.ru"),
            "" to listOf("domain:tbank.ru", "domain:tinkoff.ru"),
            "" to listOf("", "domain:vkuseraudio.net"),
            "\u043c\u043e\u0439 \u043d\u0430\u043b\u043e\u0433" to listOf("domain:nalog.ru", "domain:lkfl2.nalog.ru"),
            "telegram" to TELEGRAM_FORCE_PROXY_DOMAINS,
            "discord" to DISCORD_FORCE_PROXY_DOMAINS,
            "youtube" to listOf(
                "",
                "",
                "",
                "",
                "",
                "",
                ""
            ),
            "chrome" to listOf("domain:google.com"),
            "spotify" to listOf("domain:spotify.com", ""),
            "signal" to listOf("domain:signal.org")
        )
        /**
         * Checked in declaration order, and the first entry with a token in the normalized name
         * wins.
         */
        private val SERVICE_DOMAIN_RULE_ALIASES = mapOf(
            "" to listOf("gosuslugi", "esia"),
            "" to listOf("sber", "sberbank"),
            "" to listOf("tinkoff", "tbank"),
            "" to listOf("tbank", "tinkoff"),
            "" to listOf("", "vkontakte"),
            "\u043c\u043e\u0439 \u043d\u0430\u043b\u043e\u0433" to listOf("nalog"),
            "telegram" to listOf("telegram"),
            "discord" to listOf("discord"),
            "youtube" to listOf(
                "",
                "",
                "",
                "",
                "",
                ""
            ),
            "chrome" to listOf("chrome", "google"),
            "spotify" to listOf("spotify", ""),
            "signal" to listOf("signal")
        )
        /**
         * Exact, case-sensitive keys, checked before any normalization.
         */
        private val SERVICE_DOMAIN_RULES = mapOf(
            "" to listOf("domain:gosuslugi.ru", "domain:esia.gosuslugi.ru"),
            "" to listOf("domain:sberbank.ru", "domain:online.sberbank.ru"),
            "" to listOf("domain:tinkoff.ru", "domain:tbank.ru"),
            "\u0420\u045e \u0420\u2018\u0420\u00b0\u0420\u0405\u0420\u0454" to listOf("domain:tbank.ru", "domain:tinkoff.ru"),
            "" to listOf("", "domain:vkuseraudio.net"),
            "\u0420\u045a\u0420\u0455\u0420\u2116 \u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0456" to listOf("domain:nalog.ru", "domain:lkfl2.nalog.ru"),
            "Telegram" to TELEGRAM_FORCE_PROXY_DOMAINS,
            "Discord" to DISCORD_FORCE_PROXY_DOMAINS,
            "YouTube" to listOf(
                "",
                "",
                "",
                "",
                "",
                "",
                ""
            ),
            "Chrome" to listOf("domain:google.com"),
            "Spotify" to listOf("domain:spotify.com", ""),
            "Signal" to listOf("domain:signal.org")
        )
    }
}
