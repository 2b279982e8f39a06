/*
 * Turns a Profile and a Server into a pretty-printed JSON configuration for a tunnelling proxy
 * engine, with log, DNS, inbound, outbound, route and cache sections. build() is the only public
 * entry point. It adds tagged outbounds (proxy, proxy-dpi, dpi-socks, parallel-out-<id>, direct,
 * block, dns-out), and buildRouteConfig writes rules that refer to those tags, so the conditions
 * that add an outbound and the conditions that reference it have to stay in step. Profile flags
 * drive DPI handling, smart-routing exclusions and per-app parallel servers. The Android Context
 * supplies installed packages, app UIDs and the system DNS servers, and the builder keeps no state
 * of its own between calls.
 */
package io.sellanor.sellanor.vpn

import android.content.Context
import android.net.ConnectivityManager
import io.sellanor.sellanor.DpiMode
import io.sellanor.sellanor.EncryptionLevel
import io.sellanor.sellanor.IpPreference
import io.sellanor.sellanor.Profile
import io.sellanor.sellanor.Server
import io.sellanor.sellanor.SmartRoutingMode
import io.sellanor.sellanor.TransportPreference
import io.sellanor.sellanor.VlessMeta
import io.sellanor.sellanor.defaultExcludedApps
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * A null dpiSocksPort switches off the dpi-socks and proxy-dpi outbounds and every rule that would
 * point at them, even when the profile enables DPI. The profile is read again on every build()
 * call.
 */
class SingBoxConfigBuilder(
    private val context: Context,
    private val profile: Profile,
    private val dpiSocksPort: Int? = null,
) {
    /**
     * Used only for the final encoding of the root object, so the returned string is indented,
     * multi-line JSON.
     */
    private val prettyJson = Json { prettyPrint = true }

    /**
     * Returns an empty string when the server has no VLESS metadata, and nothing else is built in
     * that case. ipv6Enabled controls the TUN IPv6 address, the DNS strategy and whether IPv6
     * system resolvers are kept. It does not control the ::/0 block rule, which comes only from
     * profile fields in shouldBlockIpv6().
     */
    fun build(server: Server, parallelServers: List<Server> = emptyList(), mtu: Int, ipv6Enabled: Boolean): String {
        val vless = server.vless ?: return ""
        val dnsServers = resolveDnsServers(ipv6Enabled = ipv6Enabled)
        // DPI outbounds need both usable rules and a local socks port. buildRouteConfig works the
        // same conditions out again on its own, and the two results must match, or rules would
        // name outbounds that were never added.
        val dpiEnabled = hasDpiRules(profile) && dpiSocksPort != null
        // The chain (VPN tunnelled through the DPI socks) needs a DPI_THEN_VPN mode on top of
        // working DPI. This equals dpiChainEnabled in buildRouteConfig.
        val chainEnabled = isDpiThenVpnMode(profile) && dpiEnabled
        val root = buildJsonObject {
            put(
                "log",
                buildJsonObject {
                    put("level", JsonPrimitive("error"))
                    put("timestamp", JsonPrimitive(true))
                },
            )

            put("dns", buildDnsConfig(dnsServers, ipv6Enabled))
            put(
                "inbounds",
                buildJsonArray {
                    add(buildTunInbound(mtu, ipv6Enabled = ipv6Enabled))
                    add(buildSocksInbound())
                },
            )

            put(
                "outbounds",
                buildJsonArray {
                    // The main server is always tagged "proxy". DNS server detours, the final rule
                    // and most proxied rules point at this tag.
                    add(buildProxyOutbound(vless))
                    if (chainEnabled) {
                        // A second outbound to the same server whose connection runs through the
                        // dpi-socks outbound via detour. Route rules send traffic here only when
                        // the chain is enabled.
                        add(buildProxyOutbound(vless, tag = DPI_CHAIN_PROXY_TAG, detour = DPI_SOCKS_TAG))
                    }
                    // Servers without VLESS metadata are skipped. Each added tag is built from
                    // server.id so that it matches the "parallel-out-$targetId" names in the
                    // per-app route rules.
                    parallelServers.forEach { parallelServer ->
                        val parallelVless = parallelServer.vless ?: return@forEach
                        add(
                            buildProxyOutbound(
                                meta = parallelVless,
                                tag = "parallel-out-${parallelServer.id}",
                            ),
                        )
                    }
                    if (dpiEnabled) {
                        // requireNotNull cannot throw here, because dpiEnabled is true only when
                        // dpiSocksPort is non-null, and that property is a val.
                        add(buildDpiSocksOutbound(requireNotNull(dpiSocksPort)))
                    }
                    add(buildDirectOutbound())
                    add(buildBlockOutbound())
                    add(buildDnsOutbound())
                },
            )
            // Only the parallel list is passed in. The route code reads the profile and
            // dpiSocksPort directly to choose outbound tags.
            put("route", buildRouteConfig(parallelServers = parallelServers))
            put(
                "experimental",
                buildJsonObject {
                    put(
                        "cache_file",
                        buildJsonObject {
                            put("enabled", JsonPrimitive(true))
                        },
                    )
                },
            )
        }

        return prettyJson.encodeToString(JsonObject.serializer(), root)
    }

    private fun buildProxyOutbound(
        meta: VlessMeta,
        tag: String = "proxy",
        detour: String? = null,
    ): JsonObject {
        // Trimming and lowercasing with Locale.US let values such as " Hysteria2 " match. A null
        // protocol, or any value outside the compared ones, builds a VLESS outbound.
        val protocol = meta.protocol
            ?.trim()
            ?.lowercase(Locale.US)

        return if (protocol == "hysteria2" || protocol == "") {
            buildHysteria2Outbound(meta = meta, tag = tag, detour = detour)
        } else {
            buildVlessOutbound(meta = meta, tag = tag, detour = detour)
        }
    }

    /**
     * The MTU comes straight from the caller. The IPv4 address is always listed, and the IPv6
     * address is added only when the caller enables IPv6, matching the DNS strategy chosen in
     * buildDnsConfig.
     */
    private fun buildTunInbound(mtu: Int, ipv6Enabled: Boolean): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive(""))
            put("tag", JsonPrimitive(""))
            put("", JsonPrimitive(mtu))
            put(
                "address",
                buildJsonArray {
                    add(JsonPrimitive(IPV4_TUN_ADDRESS))
                    if (ipv6Enabled) {
                        add(JsonPrimitive(IPV6_TUN_ADDRESS))
                    }
                },
            )
            // auto_route and strict_route are both false, so the engine is not asked to set up
            // routing for the TUN device itself.
            put("auto_route", JsonPrimitive(false))
            put("strict_route", JsonPrimitive(false))
            put("stack", JsonPrimitive("mixed"))
            put("sniff", JsonPrimitive(true))
            // Sniffed domains are not written back as the destination for TUN traffic, while the
            // SOCKS inbound below does override them. The two inbounds therefore differ in what
            // later outbounds receive.
            put("sniff_override_destination", JsonPrimitive(false))
        }

    /**
     * A local SOCKS listener on fixed port 10808. The last route rule sends its traffic to the
     * same default outbound as TUN traffic.
     */
    private fun buildSocksInbound(): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("socks"))
            put("tag", JsonPrimitive("socks-in"))
            put("listen", JsonPrimitive(""))
            put("listen_port", JsonPrimitive(10808))
            put("sniff", JsonPrimitive(true))
            put("sniff_override_destination", JsonPrimitive(true))
        }

    private fun buildDirectOutbound(): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("direct"))
            put("tag", JsonPrimitive("direct"))
        }

    private fun buildBlockOutbound(): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("block"))
            put("tag", JsonPrimitive("block"))
        }

    private fun buildDnsOutbound(): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("dns"))
            put("tag", JsonPrimitive("dns-out"))
        }

    /**
     * Points at the local DPI listener on the constructor's port using SOCKS version 5. The chain
     * outbound's detour refers to this tag.
     */
    private fun buildDpiSocksOutbound(port: Int): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("socks"))
            put("tag", JsonPrimitive(DPI_SOCKS_TAG))
            put("server", JsonPrimitive(""))
            put("server_port", JsonPrimitive(port))
            put("version", JsonPrimitive("5"))
        }

    /**
     * Builds a VLESS outbound. The transport block comes from the profile's transport preference
     * or the server's network, and the TLS/Reality block depends on the encryption level chosen in
     * resolveSecurityPreference.
     */
    private fun buildVlessOutbound(
        meta: VlessMeta,
        tag: String = "proxy",
        detour: String? = null,
    ): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("vless"))
            put("tag", JsonPrimitive(tag))
            // A blank detour is treated like no detour, so callers can pass null or "" without
            // adding the key.
            detour?.takeIf { it.isNotBlank() }?.let { put("detour", JsonPrimitive(it)) }
            put("server", JsonPrimitive(meta.host))
            put("server_port", JsonPrimitive(meta.port))
            put("uuid", JsonPrimitive(meta.userId))
            // The regular DNS servers detour through "proxy", so the proxy's own hostname is
            // resolved by the bootstrap server instead, which detours direct. IP-literal hosts
            // need no resolver.
            if (isDomainHost(meta.host)) {
                put("domain_resolver", JsonPrimitive(BOOTSTRAP_DNS_TAG))
            }
            if (!meta.flow.isNullOrBlank()) {
                put("flow", JsonPrimitive(meta.flow))
            }

            // The transport is worked out first and passed as the override, so a transport forced
            // by the profile, not the server's own network field, feeds the TLS guess.
            val networkHint = resolveTransport(meta)
            val securityPreference = resolveSecurityPreference(meta, networkHintOverride = networkHint)
            // A plain "tcp" network, or any hint without a branch, adds no transport key at all,
            // so the outbound uses the raw connection.
            when (networkHint) {
                "" -> put(
                    "transport",
                    buildJsonObject {
                        put("type", JsonPrimitive(""))
                        put("path", JsonPrimitive(resolveTransportPath(meta.path)))
                        meta.hostHeader
                            ?.takeIf { it.isNotBlank() }
                            ?.let {
                                put(
                                    "headers",
                                    buildJsonObject {
                                        // The header is copied verbatim, even when it holds
                                        // several comma- or semicolon-separated names. Only the
                                        // host array of the http branch is split.
                                        put("Host", JsonPrimitive(meta.hostHeader))
                                    },
                                )
                            }
                    },
                )

                "" -> put(
                    "transport",
                    buildJsonObject {
                        put("type", JsonPrimitive(""))
                        put("service_name", JsonPrimitive(meta.serviceName ?: ""))
                    },
                )

                "http" -> put(
                    "transport",
                    buildJsonObject {
                        put("type", JsonPrimitive("http"))
                        put("path", JsonPrimitive(resolveTransportPath(meta.path)))
                        // The header's names win over the SNI. An SNI that is an IP literal adds
                        // no host entry.
                        val hosts = resolveHostCandidates(meta)
                        if (hosts.isNotEmpty()) {
                            put(
                                "host",
                                buildJsonArray {
                                    hosts.forEach { host -> add(JsonPrimitive(host)) }
                                },
                            )
                        }
                        meta.hostHeader
                            ?.takeIf { it.isNotBlank() }
                            ?.let {
                                put(
                                    "headers",
                                    buildJsonObject {
                                        put("Host", JsonPrimitive(meta.hostHeader))
                                    },
                                )
                            }
                    },
                )

                "httpupgrade" -> put(
                    "transport",
                    buildJsonObject {
                        put("type", JsonPrimitive("httpupgrade"))
                        put("path", JsonPrimitive(resolveTransportPath(meta.path)))
                        // httpupgrade takes a single host, so only the first candidate from
                        // resolveHostCandidates is used.
                        resolveHostCandidates(meta).firstOrNull()?.let { host ->
                            if (host.isNotBlank()) put("host", JsonPrimitive(host))
                        }
                        meta.hostHeader
                            ?.takeIf { it.isNotBlank() }
                            ?.let {
                                put(
                                    "headers",
                                    buildJsonObject {
                                        put("Host", JsonPrimitive(meta.hostHeader))
                                    },
                                )
                            }
                    },
                )

                "quic" -> put(
                    "transport",
                    buildJsonObject {
                        put("type", JsonPrimitive("quic"))
                    },
                )
            }

            // Any other result, including "none", leaves the outbound without TLS.
            if (securityPreference == "tls" || securityPreference == "reality") {
                put(
                    "tls",
                    buildJsonObject {
                        put("enabled", JsonPrimitive(true))
                        // A null or blank SNI falls back to the server host, so the TLS name
                        // matches the address dialled.
                        put("server_name", JsonPrimitive(meta.sni.takeIf { !it.isNullOrBlank() } ?: meta.host))
                        put("insecure", JsonPrimitive(insecureTlsEnabled(meta)))
                        put(
                            "utls",
                            buildJsonObject {
                                put("enabled", JsonPrimitive(true))
                                // uTLS is switched on for every TLS or Reality VLESS outbound. A
                                // missing fingerprint defaults to "chrome".
                                put("fingerprint", JsonPrimitive(meta.fingerprint.takeIf { !it.isNullOrBlank() } ?: "chrome"))
                            },
                        )
                        // Reality parameters sit inside the same tls object and are added only
                        // when the resolved preference is "reality", not just because the keys are
                        // present.
                        if (securityPreference == "reality") {
                            put(
                                "reality",
                                buildJsonObject {
                                    put("enabled", JsonPrimitive(true))
                                    put("public_key", JsonPrimitive(meta.publicKey ?: ""))
                                    put("short_id", JsonPrimitive(meta.shortId ?: ""))
                                },
                            )
                        }
                    },
                )
            }
        }

    /**
     * Builds a hysteria2 outbound. It shares the tag, detour and domain_resolver handling with the
     * VLESS outbound but ignores transport and encryption-level settings.
     */
    private fun buildHysteria2Outbound(
        meta: VlessMeta,
        tag: String = "proxy",
        detour: String? = null,
    ): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("hysteria2"))
            put("tag", JsonPrimitive(tag))
            detour?.takeIf { it.isNotBlank() }?.let { put("detour", JsonPrimitive(it)) }
            put("server", JsonPrimitive(meta.host))
            put("server_port", JsonPrimitive(meta.port))
            if (isDomainHost(meta.host)) {
                put("domain_resolver", JsonPrimitive(BOOTSTRAP_DNS_TAG))
            }
            // Uses the dedicated password when it is non-blank, otherwise the non-blank VLESS user
            // id. When both are blank the password is written as an empty string.
            val passwordValue = meta.password
                ?.takeIf { it.isNotBlank() }
                ?: meta.userId
                    .takeIf { it.isNotBlank() }
                ?: ""
            put("password", JsonPrimitive(passwordValue))

            val obfs = meta.obfs?.trim().orEmpty()
            val obfsPassword = meta.obfsPassword?.trim().orEmpty()
            // The obfs object is added only when a type is set. Its password is optional inside
            // it.
            if (obfs.isNotBlank()) {
                put(
                    "",
                    buildJsonObject {
                        put("type", JsonPrimitive(obfs))
                        if (obfsPassword.isNotBlank()) {
                            put("password", JsonPrimitive(obfsPassword))
                        }
                    },
                )
            }

            // TLS is enabled here whatever the encryption level, unlike the VLESS path.
            put(
                "tls",
                buildJsonObject {
                    put("enabled", JsonPrimitive(true))
                    put("server_name", JsonPrimitive(meta.sni.takeIf { !it.isNullOrBlank() } ?: meta.host))
                    put("insecure", JsonPrimitive(insecureTlsEnabled(meta)))
                    // Accepts comma or semicolon lists. For example "h3, h3;h2" becomes ["h3",
                    // "h2"] after trimming, dropping blanks and removing duplicates. The key is
                    // left out when nothing is left.
                    val alpn = meta.alpn
                        ?.split(',', ';')
                        ?.map { it.trim() }
                        ?.filter { it.isNotBlank() }
                        ?.distinct()
                        ?.takeIf { it.isNotEmpty() }
                    if (alpn != null) {
                        put(
                            "alpn",
                            buildJsonArray {
                                alpn.forEach { add(JsonPrimitive(it)) }
                            },
                        )
                    }
                },
            )
        }

    /**
     * Builds the route section. Rules are matched in list order, so the order below decides which
     * outbound wins when a domain or app fits several rules. The final outbound catches everything
     * unmatched.
     */
    private fun buildRouteConfig(parallelServers: List<Server>): JsonObject {
        return buildJsonObject {
            // Comes from the profile alone: IPv6 is blocked unless advanced IPv6 is on and IPv4 is
            // not the preferred IP type.
            val blockIpv6 = shouldBlockIpv6()
            val dpiRulesEnabled = hasDpiRules(profile)
            val selectedDpiMode = profile.dpiMode == DpiMode.DPI_THEN_VPN_SELECTED
            val allDpiMode = profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL
            // With dpiRulesEnabled already required, this reduces to isDpiThenVpnMode &&
            // hasDpiRules && port != null, which is the chainEnabled value that decides whether
            // build() adds proxy-dpi.
            val dpiChainEnabled = (selectedDpiMode || (allDpiMode && dpiRulesEnabled)) && dpiRulesEnabled && dpiSocksPort != null
            // Matches build()'s dpiEnabled, so "dpi-socks" is referenced only when that outbound
            // exists. Otherwise DPI rules fall back to the plain proxy.
            val dpiProxyOutbound = if (dpiRulesEnabled && dpiSocksPort != null) DPI_SOCKS_TAG else "proxy"
            val dpiChainProxyOutbound = if (dpiChainEnabled) DPI_CHAIN_PROXY_TAG else "proxy"
            // The whole default path goes through the chain only in DPI_THEN_VPN_ALL. In every
            // other mode unmatched traffic uses the plain "proxy".
            val defaultProxyOutbound = if (allDpiMode && dpiChainEnabled) {
                dpiChainProxyOutbound
            } else {
                "proxy"
            }
            val dpiDomainSuffixes = buildDpiDomainSuffixList(profile)
                // In LEGACY_SELECTED mode, DPI suffixes that match the media tokens are taken out
                // of the DPI list. Later rules send them to the default outbound instead of the
                // DPI socks.
                val youtubeDpiRules = if (profile.dpiMode == DpiMode.LEGACY_SELECTED && dpiRulesEnabled) {
                    dpiDomainSuffixes.filter { rule ->
                        isYoutubeMediaRule(rule)
                    }
                } else {
                    emptyList()
                }
            val dpiDomainSuffixesForRules = if (youtubeDpiRules.isNotEmpty()) {
                dpiDomainSuffixes.filterNot { rule -> youtubeDpiRules.contains(rule) }
            } else {
                dpiDomainSuffixes
            }
            // In DPI_THEN_VPN_SELECTED with the chain on, suffixes matched by
            // shouldUseLegacyDpiForRule are split off. They later get TCP through the DPI socks
            // directly, not through the chained proxy.
            val translitDomains = if (selectedDpiMode && dpiChainEnabled) {
                dpiDomainSuffixesForRules.filter { rule ->
                    shouldUseLegacyDpiForRule(rule)
                }
            } else {
                emptyList()
            }
            // Whatever DPI suffixes are left after the two splits go to the chain or the DPI socks
            // in the rules below.
            val vpnDomainSuffixes = if (translitDomains.isNotEmpty()) {
                dpiDomainSuffixesForRules.filterNot { rule -> translitDomains.contains(rule) }
            } else {
                dpiDomainSuffixesForRules
            }
                // Checked against the full DPI list, before the media and legacy splits. In
                // non-legacy modes that list includes the messenger suffixes whenever DPI is
                // enabled.
                val translitContainsTelegram = dpiDomainSuffixes.any { rule -> isTelegramRule(rule) }
                // The messenger domain and IP rules use the DPI outbound only in the legacy and
                // selected-chain cases. Otherwise they follow the default outbound.
                val translitTableDomainOutbound = when {
                    profile.dpiMode == DpiMode.LEGACY_SELECTED && dpiRulesEnabled && translitContainsTelegram -> dpiProxyOutbound
                    selectedDpiMode && dpiChainEnabled && translitContainsTelegram -> dpiProxyOutbound
                    else -> defaultProxyOutbound
                }
                // The TCP/UDP split is needed only when the messenger target is the DPI socks.
                // When the target is a proxy, one rule per list covers both protocols.
                val translitMustSplitTelegram = translitTableDomainOutbound == DPI_SOCKS_TAG
            val crKey = "final"
            // Sets the fallback outbound for traffic no rule matches. It equals the tag used by
            // the inbound rule at the end of the list.
            put(crKey, JsonPrimitive(defaultProxyOutbound))
            val excludedDomains = buildExcludedDomainList(profile)
            val prioritizedDomains = buildPrioritizedDomainList(profile)
            val parallelServerIds = parallelServers.map { server -> server.id }.toSet()
            // The UID cache and ownership maps are filled while the parallel-app rules are built
            // and then read by the same loop. They live only for one buildRouteConfig call.
            val uidCache = mutableMapOf<String, Int?>()
            val uidOwners = mutableMapOf<Int, String>()
            val conflictedUids = mutableSetOf<Int>()

            putJsonArray("rules") {
                // Placed first so that, when IPv6 is blocked, no later direct or proxy rule can
                // let IPv6 destinations through.
                if (blockIpv6) {
                    add(
                        buildJsonObject {
                            put(
                                "ip_cidr",
                                buildJsonArray {
                                    add(JsonPrimitive("::/0"))
                                },
                            )
                            put("outbound", JsonPrimitive("block"))
                        },
                    )
                }
                // Plain DNS on UDP port 53 goes to the DNS outbound before any domain or app rule
                // can capture it.
                add(
                    buildJsonObject {
                        put("network", JsonPrimitive("udp"))
                        put("port", JsonPrimitive(53))
                        put("outbound", JsonPrimitive("dns-out"))
                    },
                )
                // Private and loopback ranges go direct, ahead of every proxy rule, so local
                // network traffic does not enter the tunnel.
                add(
                    buildJsonObject {
                        put(
                            "ip_cidr",
                            buildJsonArray {
                                privateIpCidrs().forEach { cidr ->
                                    add(JsonPrimitive(cidr))
                                }
                            },
                        )
                        put("outbound", JsonPrimitive("direct"))
                    },
                )
                // Catches DNS recognised by sniffing on ports other than 53.
                add(
                    buildJsonObject {
                        put("protocol", JsonPrimitive("dns"))
                        put("outbound", JsonPrimitive("dns-out"))
                    },
                )

                // Telegram TCP goes through the DPI socks, its UDP stays on the default proxy.
                if (translitMustSplitTelegram) {
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("tcp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    TELEGRAM_FORCE_PROXY_DOMAIN_SUFFIXES.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(translitTableDomainOutbound))
                        },
                    )
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("udp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    TELEGRAM_FORCE_PROXY_DOMAIN_SUFFIXES.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(defaultProxyOutbound))
                        },
                    )
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("tcp"))
                            put(
                                "ip_cidr",
                                buildJsonArray {
                                    TELEGRAM_FORCE_PROXY_IP_CIDRS.forEach { cidr -> add(JsonPrimitive(cidr)) }
                                },
                            )
                            put("outbound", JsonPrimitive(translitTableDomainOutbound))
                        },
                    )
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("udp"))
                            put(
                                "ip_cidr",
                                buildJsonArray {
                                    TELEGRAM_FORCE_PROXY_IP_CIDRS.forEach { cidr -> add(JsonPrimitive(cidr)) }
                                },
                            )
                            put("outbound", JsonPrimitive(defaultProxyOutbound))
                        },
                    )
                } else {
                    // Without the split, both protocols for the messenger suffixes and CIDRs
                    // follow one outbound. Because these rules come before the DPI-domain rules,
                    // the same suffixes in later lists are matched here first.
                    add(
                        buildJsonObject {
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    TELEGRAM_FORCE_PROXY_DOMAIN_SUFFIXES.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(translitTableDomainOutbound))
                        },
                    )
                    add(
                        buildJsonObject {
                            put(
                                "ip_cidr",
                                buildJsonArray {
                                    TELEGRAM_FORCE_PROXY_IP_CIDRS.forEach { cidr -> add(JsonPrimitive(cidr)) }
                                },
                            )
                            put("outbound", JsonPrimitive(translitTableDomainOutbound))
                        },
                    )
                }

                // Added only when the app guard is on, and sent direct ahead of the media, DPI,
                // prioritized and excluded rules below.
                if (profile.ruAppGuardEnabled) {
                    add(
                        buildJsonObject {
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    add(JsonPrimitive(""))
                                },
                            )
                            put("outbound", JsonPrimitive("direct"))
                        },
                    )
                }

                // These monitoring domains go direct no matter what the profile says.
                add(
                    buildJsonObject {
                        put(
                            "domain_suffix",
                            buildJsonArray {
                                MONITORING_DIRECT_BYPASS_DOMAINS.forEach { domain ->
                                    add(JsonPrimitive(domain))
                                }
                            },
                        )
                        put("outbound", JsonPrimitive("direct"))
                    },
                )

                // Non-empty only in LEGACY_SELECTED mode. These media suffixes get TCP and UDP on
                // the default outbound, so they skip the DPI socks.
                if (youtubeDpiRules.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("tcp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    youtubeDpiRules.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(defaultProxyOutbound))
                        },
                    )
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("udp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    youtubeDpiRules.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(defaultProxyOutbound))
                        },
                    )
                }

                // TCP for these suffixes goes to the DPI socks, or to "proxy" when no port is set.
                // UDP stays on the default outbound, since the DPI socks rule covers TCP only.
                if (translitDomains.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("tcp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    translitDomains.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(dpiProxyOutbound))
                        },
                    )
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("udp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    translitDomains.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(defaultProxyOutbound))
                        },
                    )
                }

                // TCP goes to the chained proxy when the chain is on, otherwise to the DPI socks
                // or the plain proxy.
                if (vpnDomainSuffixes.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("tcp"))
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    vpnDomainSuffixes.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                },
                            )
                            put("outbound", JsonPrimitive(if (dpiChainEnabled) dpiChainProxyOutbound else dpiProxyOutbound))
                        },
                    )
                    // With the chain on, no UDP rule is added, so UDP for these suffixes falls
                    // through to later rules and finally to the default outbound.
                    if (!dpiChainEnabled) {
                        add(
                            buildJsonObject {
                                put("network", JsonPrimitive("udp"))
                                put(
                                    "domain_suffix",
                                    buildJsonArray {
                                        vpnDomainSuffixes.forEach { suffix -> add(JsonPrimitive(suffix)) }
                                    },
                                )
                                put("outbound", JsonPrimitive(defaultProxyOutbound))
                            },
                        )
                    }
                }

                // App names from the profile are turned into installed package names. Entries that
                // match no installed package or label are dropped, and when none match no package
                // rule is added.
                if (profile.dpiEnabled) {
                    val selectedDpiPackages = resolvePackageIds(profile.dpiSelectedApps)
                    if (selectedDpiPackages.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("network", JsonPrimitive("tcp"))
                                put(
                                    "package_name",
                                    buildJsonArray {
                                        selectedDpiPackages.forEach { pkg -> add(JsonPrimitive(pkg)) }
                                    },
                                )
                                put("outbound", JsonPrimitive(if (dpiChainEnabled) dpiChainProxyOutbound else dpiProxyOutbound))
                            },
                        )
                        if (!dpiChainEnabled) {
                            add(
                                buildJsonObject {
                                    put("network", JsonPrimitive("udp"))
                                    put(
                                        "package_name",
                                        buildJsonArray {
                                            selectedDpiPackages.forEach { pkg -> add(JsonPrimitive(pkg)) }
                                        },
                                    )
                                    put("outbound", JsonPrimitive(defaultProxyOutbound))
                                },
                            )
                        }
                    }
                }

                // The FULL check repeats what buildPrioritizedDomainList already does, so in FULL
                // mode the list is empty anyway. Prioritized domains sit before excluded ones, so
                // the proxy wins when a suffix is in both.
                if (profile.smartRoutingMode != SmartRoutingMode.FULL && prioritizedDomains.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    prioritizedDomains.forEach { domain -> add(JsonPrimitive(domain)) }
                                },
                            )
                            put("outbound", JsonPrimitive(defaultProxyOutbound))
                        },
                    )
                }

                // Excluded services go direct. buildExcludedDomainList has already removed
                // services the user prioritized.
                if (excludedDomains.isNotEmpty()) {
                    add(
                        buildJsonObject {
                            put(
                                "domain_suffix",
                                buildJsonArray {
                                    excludedDomains.forEach { domain -> add(JsonPrimitive(domain)) }
                                },
                            )
                            put("outbound", JsonPrimitive("direct"))
                        },
                    )
                }

                // Per-app routing to parallel servers applies only when both parallel servers and
                // mappings exist. Mapping keys are apps and values are target server ids.
                if (parallelServers.isNotEmpty() && profile.parallelAppMappings.isNotEmpty()) {
                    // Blank apps or targets are dropped after trimming. The pair is flipped to
                    // (target, app) so that the grouping below collects apps per target.
                    val normalizedPairs = profile.parallelAppMappings.entries
                        .mapNotNull { (key, targetId) ->
                            val normalizedKey = key.trim()
                            val normalizedTarget = targetId.trim()
                            if (normalizedKey.isBlank() || normalizedTarget.isBlank()) {
                                null
                            } else {
                                normalizedTarget to normalizedKey
                            }
                        }

                    // Produces a target id to app list map. It keeps the order in which targets
                    // first appear, which sets the order of the emitted rules.
                    val appsByTarget = normalizedPairs
                        .groupBy(
                            keySelector = { (targetId, _) -> targetId },
                            valueTransform = { (_, app) -> app },
                        )

                    // Resolves a package to its Android UID, and lookups that succeed are reused.
                    // getOrPut treats a stored null as missing, so a package that cannot be
                    // resolved is looked up again on each call and keeps returning null.
                    fun resolveUid(app: String): Int? {
                        val packageName = app.trim()
                        if (packageName.isEmpty()) return null
                        return uidCache.getOrPut(packageName) {
                            runCatching {
                                context.packageManager.getApplicationInfo(packageName, 0).uid
                            }.getOrNull()
                        }
                    }

                    // First pass: records the first target that claims each UID. A UID claimed by
                    // two different targets is marked as conflicted. For example, two packages
                    // sharing UID 10123 mapped to different servers make 10123 conflicted. Targets
                    // that are not parallel servers are ignored here and in the second pass.
                    appsByTarget.forEach { (targetId, apps) ->
                        if (!parallelServerIds.contains(targetId)) return@forEach
                        apps.forEach { app ->
                            val uid = resolveUid(app) ?: return@forEach
                            val previousTarget = uidOwners.putIfAbsent(uid, targetId)
                            if (previousTarget != null && previousTarget != targetId) {
                                conflictedUids.add(uid)
                            }
                        }
                    }

                    // Second pass: for each known target, emits a package-name rule and then a UID
                    // rule, both pointing at that target's parallel outbound.
                    appsByTarget.forEach { (targetId, apps) ->
                        if (!parallelServerIds.contains(targetId)) return@forEach

                        // Package rules use the trimmed names even if the package is not
                        // installed. Only the UID rule depends on successful resolution.
                        val packageNames = apps
                            .map { app -> app.trim() }
                            .filter { app -> app.isNotEmpty() }
                            .distinct()
                        if (packageNames.isNotEmpty()) {
                            add(
                                buildJsonObject {
                                    put(
                                        "package_name",
                                        buildJsonArray {
                                            packageNames.forEach { pkg -> add(JsonPrimitive(pkg)) }
                                        },
                                    )
                                    put("outbound", JsonPrimitive("parallel-out-$targetId"))
                                },
                            )
                        }

                        // Keeps only UIDs this target owns and that no other target also claimed.
                        // In the 10123 example neither target gets a UID rule, though both still
                        // get their package-name rules.
                        val uid = apps
                            .mapNotNull { app -> resolveUid(app) }
                            .filter { resolvedUid ->
                                uidOwners[resolvedUid] == targetId && !conflictedUids.contains(resolvedUid)
                            }
                            .distinct()
                        if (uid.isNotEmpty()) {
                            add(
                                buildJsonObject {
                                    put(
                                        "user_id",
                                        buildJsonArray {
                                            uid.forEach { resolvedUid -> add(JsonPrimitive(resolvedUid)) }
                                        },
                                    )
                                    put("outbound", JsonPrimitive("parallel-out-$targetId"))
                                },
                            )
                        }
                    }
                }

                // In DPI_THEN_VPN_ALL the final outbound is the chained proxy. This rule sends all
                // UDP that reached this point to the plain proxy instead.
                if (allDpiMode && dpiChainEnabled) {
                    add(
                        buildJsonObject {
                            put("network", JsonPrimitive("udp"))
                            put("outbound", JsonPrimitive("proxy"))
                        },
                    )
                }

                // Matches all traffic from both inbounds. Placed last, it only catches what
                // earlier rules did not, and it points at the same outbound as final.
                add(
                    buildJsonObject {
                        put(
                            "inbound",
                            buildJsonArray {
                                add(JsonPrimitive(""))
                                add(JsonPrimitive("socks-in"))
                            },
                        )
                        put("outbound", JsonPrimitive(defaultProxyOutbound))
                    },
                )
            }
            // Asks the engine to pick the outgoing network interface itself.
            put("auto_detect_interface", JsonPrimitive(true))
        }
    }

    /**
     * Produces domain suffixes to send direct. It is empty when smart routing is off or in FULL
     * mode.
     */
    private fun buildExcludedDomainList(profile: Profile): List<String> {
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) return emptyList()

        // When the app guard is off, entries the guard would manage are removed from the user's
        // excluded list.
        val safeExcludedApps = sanitizeRuGuardExcludedApps(profile)
        // The guard fallback combines the default excluded apps with installed package names found
        // by collectRuPackages. Those names are later matched to domain suffixes through the
        // service rules and aliases.
        val fallback = if (profile.ruAppGuardEnabled) {
            defaultExcludedApps + collectRuPackages()
        } else {
            emptyList()
        }

        // AUTO uses only the guard fallback, MANUAL and BYPASS only the user's list, and COMBINED
        // both. The FULL branch is unreachable here because of the early return but keeps the when
        // exhaustive.
        val excludedEntries = when (profile.smartRoutingMode) {
            SmartRoutingMode.AUTO -> fallback
            SmartRoutingMode.MANUAL -> safeExcludedApps
            SmartRoutingMode.COMBINED -> fallback + safeExcludedApps
            SmartRoutingMode.BYPASS -> safeExcludedApps
            SmartRoutingMode.FULL -> emptyList()
        }

        // Services the user prioritized are compared by normalized key, so differences in case or
        // underscores do not keep a service on both lists.
        val prioritizedKeys = profile.prioritizedApps
            .map { serviceName -> normalizeServiceRuleKey(serviceName) }
            .toSet()
        return excludedEntries.distinct()
            .filterNot { serviceName ->
                prioritizedKeys.contains(normalizeServiceRuleKey(serviceName))
            }
            .flatMap { serviceName -> resolveServiceDomainSuffixes(serviceName) }
            .distinct()
    }

    /**
     * Only MANUAL and COMBINED modes produce prioritized domains. Other modes return an empty list
     * even when prioritizedApps is filled.
     */
    private fun buildPrioritizedDomainList(profile: Profile): List<String> {
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) return emptyList()
        val prioritizedEntries = when (profile.smartRoutingMode) {
            SmartRoutingMode.MANUAL, SmartRoutingMode.COMBINED -> profile.prioritizedApps
            SmartRoutingMode.AUTO, SmartRoutingMode.BYPASS, SmartRoutingMode.FULL -> emptyList()
        }
        return prioritizedEntries
            .distinct()
            .flatMap { serviceName -> resolveServiceDomainSuffixes(serviceName) }
            .distinct()
    }

    /**
     * Builds the DPI domain list from manual domains, selected services and, outside
     * LEGACY_SELECTED, the messenger suffix lists. It is empty when DPI is disabled.
     */
    private fun buildDpiDomainSuffixList(profile: Profile): List<String> {
        if (!profile.dpiEnabled) return emptyList()
        val manualDomains = profile.dpiSelectedDomains
            .mapNotNull { raw -> normalizeDpiDomainSuffix(raw) }
        val selectedServices = profile.dpiSelectedApps
            .distinct()
            .flatMap { service -> resolveDpiServiceDomainSuffixes(service) }
        val messengerDomains = if (profile.dpiMode == DpiMode.LEGACY_SELECTED) {
            emptyList()
        } else {
            TELEGRAM_FORCE_PROXY_DOMAIN_SUFFIXES + DISCORD_FORCE_PROXY_DOMAIN_SUFFIXES
        }
        // distinct keeps the first copy, so manual domains come first, then service suffixes, then
        // messenger suffixes.
        return (manualDomains + selectedServices + messengerDomains).distinct()
    }

    /**
     * True as soon as DPI is enabled in any mode other than LEGACY_SELECTED, because the messenger
     * lists added by buildDpiDomainSuffixList are non-empty. In DPI_THEN_VPN_ALL it returns true
     * without looking at apps or domains.
     */
    private fun hasDpiRules(profile: Profile): Boolean {
        if (!profile.dpiEnabled) return false
        if (profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL) return true
        val packageNames = resolvePackageIds(profile.dpiSelectedApps)
        if (packageNames.isNotEmpty()) return true
        val domains = buildDpiDomainSuffixList(profile)
        return domains.isNotEmpty()
    }

    private fun isDpiThenVpnMode(profile: Profile): Boolean =
        profile.dpiMode == DpiMode.DPI_THEN_VPN_SELECTED || profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL

    /**
     * Matches each entry case-insensitively, first against installed package names and then
     * against app labels. Entries that match neither are dropped. A failed or empty package query
     * yields an empty list, which also disables the package-based DPI rules.
     */
    private fun resolvePackageIds(entries: List<String>): List<String> {
        if (entries.isEmpty()) return emptyList()
        val packageManager = context.packageManager
        val installedApps = runCatching { packageManager.getInstalledApplications(0) }
            .getOrDefault(emptyList())
        if (installedApps.isEmpty()) return emptyList()

        val installedByPackage = installedApps.associateBy { app ->
            app.packageName.trim().lowercase()
        }
        // Labels that cannot be read or are blank are skipped. When two apps share a label,
        // distinctBy keeps the first one.
        val installedByLabel = installedApps
            .mapNotNull { app ->
                val label = runCatching { packageManager.getApplicationLabel(app).toString().trim() }
                    .getOrDefault("")
                if (label.isBlank()) null else label.lowercase() to app.packageName
            }
            .distinctBy { pair -> pair.first }
            .toMap()

        return entries.mapNotNull { raw ->
            val value = raw.trim()
            if (value.isEmpty()) return@mapNotNull null
            val normalized = value.lowercase()
            // An exact package match wins over a label match, and the stored package name keeps
            // its original case.
            installedByPackage[normalized]?.packageName ?: installedByLabel[normalized]
        }.distinct()
    }

    private fun normalizeDpiDomainSuffix(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val lowered = trimmed.lowercase()
        if (
            lowered.startsWith("regexp:") ||
            lowered.startsWith("geosite:")
        ) {
            return null
        }
        val normalized = lowered
            .removePrefix("domain:")
            .removePrefix("full:")
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim(*charArrayOf())
        val noWildcard = if (normalized.startsWith("*.")) {
            normalized.removePrefix("*.")
        } else {
            normalized
        }
        // Anything from the first colon onward is dropped, and a result that is blank once
        // stripped is rejected.
        val withoutPort = noWildcard.substringBefore(':')
        if (withoutPort.isBlank()) return null
        return withoutPort
    }

    /**
     * An exact match of the normalized key wins. Otherwise the first alias entry, in map order,
     * whose alias appears anywhere inside the key is used. Unknown services give an empty list.
     */
    private fun resolveServiceDomainSuffixes(entry: String): List<String> {
        val key = normalizeServiceRuleKey(entry)
        if (key.isEmpty()) return emptyList()
        SERVICE_DOMAIN_SUFFIX_RULES[key]?.let { return it }
        val aliasKey = SERVICE_DOMAIN_RULE_ALIASES.entries.firstOrNull { (_, aliases) ->
            aliases.any { alias -> key.contains(alias) }
        }?.key
        if (aliasKey != null) {
            return SERVICE_DOMAIN_SUFFIX_RULES[aliasKey].orEmpty()
        }
        return emptyList()
    }

    /**
     * Services that match the media tokens get the fast DPI suffix list instead of the general
     * service rule. All other services use resolveServiceDomainSuffixes.
     */
    private fun resolveDpiServiceDomainSuffixes(entry: String): List<String> {
        val key = normalizeServiceRuleKey(entry)
        if (key.isEmpty()) return emptyList()
        if (YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> key.contains(token) }) {
            return YOUTUBE_DPI_FAST_DOMAIN_SUFFIXES
        }
        return resolveServiceDomainSuffixes(entry)
    }

    /**
     * Keys are trimmed, lowercased and have underscores turned into spaces before the rule lookup.
     */
    private fun normalizeServiceRuleKey(raw: String): String =
        raw
            .trim()
            .lowercase()
            .replace('_', ' ')
            .replace(Regex(""), " ")

    /**
     * Substring matching against the token list, so subdomains and prefixed entries also count.
     */
    private fun isTelegramRule(rule: String): Boolean {
        val lowered = rule.trim().lowercase()
        return TELEGRAM_RULE_MATCH_TOKENS.any { token -> lowered.contains(token) }
    }

    private fun isYoutubeRule(rule: String): Boolean {
        val lowered = rule.trim().lowercase()
        return YOUTUBE_RULE_MATCH_TOKENS.any { token -> lowered.contains(token) }
    }

    private fun isYoutubeMediaRule(rule: String): Boolean {
        val lowered = rule.trim().lowercase()
        return YOUTUBE_MEDIA_RULE_MATCH_TOKENS.any { token -> lowered.contains(token) }
    }

    /**
     * Suffixes that match either token list are the ones split off for direct DPI use in the
     * selected-chain mode.
     */
    private fun shouldUseLegacyDpiForRule(rule: String): Boolean =
        isTelegramRule(rule) || isYoutubeRule(rule)

    /**
     * With the guard on, the user's list is returned unchanged, because the guard's own entries
     * are added separately in buildExcludedDomainList.
     */
    private fun sanitizeRuGuardExcludedApps(profile: Profile): List<String> {
        if (profile.ruAppGuardEnabled) {
            return profile.excludedApps
        }
        return profile.excludedApps.filterNot { rule ->
            isRuGuardManagedExcludedEntry(rule)
        }
    }

    /**
     * Entries equal to a default excluded app, ignoring case, count as guard-managed before the
     * pattern checks run.
     */
    private fun isRuGuardManagedExcludedEntry(entry: String): Boolean {
        if (defaultExcludedApps.any { value -> value.equals(entry, ignoreCase = true) }) {
            return true
        }

        val normalized = entry.trim().lowercase()
        if (normalized.isEmpty()) return false

        return normalized.startsWith("") ||
            normalized.contains("") ||
            normalized.endsWith("")
    }

    /**
     * Scans all installed apps and returns the package names whose package name or label matches
     * the patterns. A failed package query yields an empty list.
     */
    private fun collectRuPackages(): List<String> {
        val packageManager = context.packageManager
        val installedApps = runCatching { packageManager.getInstalledApplications(0) }
            .getOrDefault(emptyList())
        return installedApps.mapNotNull { app ->
            val label = packageManager.getApplicationLabel(app).toString().lowercase()
            val packageName = app.packageName.lowercase()
            val isRuPackage = packageName.endsWith("") ||
                packageName.startsWith("") ||
                packageName.contains("")
            val isRuLabel = label.endsWith("") ||
                label.startsWith("")
            if (isRuPackage || isRuLabel) app.packageName else null
        }.distinct()
    }

    /**
     * IPv6 is blocked when advanced IPv6 is off or IPv4 is preferred. The build() ipv6Enabled flag
     * plays no part here.
     */
    private fun shouldBlockIpv6(): Boolean =
        !profile.advancedIpv6Enabled || profile.preferredIpType == IpPreference.IPV4

    /**
     * Chooses "tls", "reality" or "none" for a VLESS outbound. An explicit security value is used
     * first, then Reality parameters, then the port. The profile's encryption level can then raise
     * the result.
     */
    private fun resolveSecurityPreference(
        meta: VlessMeta,
        networkHintOverride: String? = null,
    ): String {
        val normalizedSecurity = normalizeSecurityValue(meta.security)
        val normalizedNetwork = resolveNetworkHint(networkHintOverride ?: meta.network)
        // Any one non-blank Reality field, whether public key, short id or spiderX, is enough to
        // infer Reality when no security value is given.
        val hasRealityParams = listOf(meta.publicKey, meta.shortId, meta.spiderX).any { !it.isNullOrBlank() }
        val tlsByNetwork = normalizedNetwork in TLS_NETWORK_HINTS
        val tlsByPort = meta.port in TLS_PORT_HINTS

        // With no explicit value the port decides. Both network checks also require a port outside
        // TLS_PORT_HINTS, so a non-TLS port gives "none" and a TLS port gives "tls". For example,
        // port 443 without Reality fields gives "tls" and port 8080 gives "none".
        val baseSecurity = normalizedSecurity
            ?: when {
                hasRealityParams -> "reality"
                tlsByNetwork && !tlsByPort -> "none"
                normalizedNetwork !in TLS_NETWORK_HINTS && !tlsByPort -> "none"
                else -> "tls"
            }

        // FAST and BALANCED keep the inferred result. HARD turns any "none", explicit or not, into
        // "tls". MAXIMUM keeps Reality when possible and otherwise forces "tls", so under MAXIMUM
        // port 8080 from the example above becomes "tls".
        return when (profile.encryptionLevel) {
            EncryptionLevel.FAST -> normalizedSecurity ?: when {
                hasRealityParams -> "reality"
                tlsByPort -> "tls"
                else -> "none"
            }

            EncryptionLevel.BALANCED -> baseSecurity

            EncryptionLevel.HARD -> if (baseSecurity == "none") "tls" else baseSecurity

            EncryptionLevel.MAXIMUM -> when {
                baseSecurity == "reality" -> "reality"
                hasRealityParams -> "reality"
                else -> "tls"
            }
        }
    }

    /**
     * Maps known spellings to the three canonical values. "auto", unknown or blank values give
     * null, so the port and Reality checks decide instead.
     */
    private fun normalizeSecurityValue(raw: String?): String? {
        return when (raw.orNullIfBlank()?.lowercase(Locale.getDefault())) {
            "reality", "xray-reality" -> "reality"
            "tls", "tls1.3", "tls13", "tls1_3", "" -> "tls"
            "none", "plain", "insecure" -> "none"
            "auto", null -> null
            else -> null
        }
    }

    /**
     * Returns the transport name used by the when in buildVlessOutbound. XHTTP and SPLITHTTP
     * preferences both become httpupgrade.
     */
    private fun resolveTransport(meta: VlessMeta): String {
        // When user doesn't force a transport in profile, respect server-provided VLESS network.
        val preferredNetwork = when (profile.transportPreference) {
            TransportPreference.AUTO -> null
            TransportPreference.WS -> ""
            TransportPreference.XHTTP -> "httpupgrade"
            TransportPreference.SPLITHTTP -> "httpupgrade"
        }

        preferredNetwork?.let { return it }

        // A missing or blank server network falls back to "tcp", which produces no transport
        // block.
        val normalized = resolveNetworkHint(meta.network)
        return when {
            normalized != null -> normalized
            else -> "tcp"
        }
    }

    /**
     * Folds alias spellings into httpupgrade, http or quic, and otherwise returns the lowercased
     * value. Values are not trimmed, so surrounding spaces stop an alias from matching.
     */
    private fun resolveNetworkHint(raw: String?): String? {
        val normalized = raw.orNullIfBlank()?.lowercase(Locale.getDefault()) ?: return null
        return when (normalized) {
            "httpupgrade", "splithttp", "xhttp", "xhttp1", "xhttp2", "xh1", "xhpt", "httpx" -> "httpupgrade"
            "h2", "http", "http2" -> "http"
            "h3", "http3" -> "quic"
            else -> raw.orNullIfBlank()?.lowercase(Locale.getDefault())
        }
    }

    /**
     * A null or blank path becomes "/", and a path without a leading slash gets one. For example
     * "ws" becomes "/ws".
     */
    private fun resolveTransportPath(path: String?, fallback: String = "/"): String {
        val resolved = path?.takeIf { it.isNotBlank() } ?: fallback
        return if (resolved.startsWith("/")) {
            resolved
        } else {
            "/$resolved"
        }
    }

    /**
     * Splits the host header on commas or semicolons. When the header gives no names, it falls
     * back to the SNI, and only if the SNI is a domain name.
     */
    private fun resolveHostCandidates(meta: VlessMeta): List<String> {
        val fromHeader = meta.hostHeader
            ?.split(',', ';')
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?.distinct()

        if (!fromHeader.isNullOrEmpty()) {
            return fromHeader
        }
        val sni = meta.sni?.takeIf { it.isNotBlank() } ?: return emptyList()
        if (isDomainHost(sni)) {
            return listOf(sni)
        }
        return emptyList()
    }

    private fun privateIpCidrs(): List<String> =
        listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "::1/128",
        )

    /**
     * Only an explicit true enables insecure TLS. Null counts as false.
     */
    private fun insecureTlsEnabled(meta: VlessMeta): Boolean =
        meta.allowInsecure == true

    /**
     * prefer_ipv4 is used when IPv6 is enabled, otherwise ipv4_only. The chosen servers are
     * queried through "proxy", while the tagged bootstrap server detours direct and is used to
     * resolve proxy hostnames.
     */
    private fun buildDnsConfig(servers: List<String>, ipv6Enabled: Boolean): JsonObject =
        buildJsonObject {
            put("strategy", JsonPrimitive(if (ipv6Enabled) "prefer_ipv4" else "ipv4_only"))
            putJsonArray("servers") {
                servers.forEach { server ->
                    add(
                        buildJsonObject {
                            put("address", JsonPrimitive(server))
                            put("detour", JsonPrimitive("proxy"))
                        },
                    )
                }
                add(
                    buildJsonObject {
                        put("tag", JsonPrimitive(BOOTSTRAP_DNS_TAG))
                        put("address", JsonPrimitive(BOOTSTRAP_DNS_ADDRESS))
                        put("detour", JsonPrimitive("direct"))
                    },
                )
            }
        }

    /**
     * The profile's manual primary and secondary servers come first. If both are blank, the system
     * resolvers are used, and if none of those are usable, a fixed pair of public resolvers.
     */
    private fun resolveDnsServers(ipv6Enabled: Boolean): List<String> {
        val primary = profile.advancedDnsPrimary.trim()
        val secondary = profile.advancedDnsSecondary.trim()
        val manual = listOf(primary, secondary).filter { it.isNotBlank() }
        if (manual.isNotEmpty()) return manual
        val systemDns = systemDnsServers(ipv6Enabled)
        if (systemDns.isNotEmpty()) return systemDns
        return listOf("1.1.1.1", "8.8.8.8")
    }

    /**
     * Gathers resolvers from the active network first and then from the other networks. It returns
     * an empty list when the connectivity service is unavailable.
     */
    private fun systemDnsServers(ipv6Enabled: Boolean): List<String> {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return emptyList()

        // Putting the active network first makes its resolvers win the MAX_SYSTEM_DNS_SERVERS cap.
        // The contains check keeps it from being listed twice.
        val networks = buildList {
            connectivityManager.activeNetwork?.let { add(it) }
            runCatching { connectivityManager.allNetworks }
                .getOrDefault(emptyArray())
                .forEach { network ->
                    if (!contains(network)) add(network)
                }
        }

        // IPv6 resolvers are dropped unless IPv6 is enabled, and resolvers on local addresses are
        // dropped as well. Scope suffixes such as "%wlan0" are removed before deduplication, and
        // at most four addresses are kept.
        return networks
            .asSequence()
            .mapNotNull { network ->
                runCatching { connectivityManager.getLinkProperties(network) }.getOrNull()
            }
            .flatMap { properties -> properties.dnsServers.asSequence() }
            .filter { address -> ipv6Enabled || address is Inet4Address }
            .filter { address -> isProxyReachableDns(address) }
            .mapNotNull { address -> address.hostAddress?.substringBefore('%')?.trim() }
            .filter { address -> address.isNotBlank() }
            .distinct()
            .take(MAX_SYSTEM_DNS_SERVERS)
            .toList()
    }

    /**
     * These resolvers are reached through the proxy, so addresses that exist only on the local
     * network are rejected: wildcard, loopback, link-local, site-local and multicast.
     */
    private fun isProxyReachableDns(address: InetAddress): Boolean {
        if (
            address.isAnyLocalAddress ||
            address.isLoopbackAddress ||
            address.isLinkLocalAddress ||
            address.isSiteLocalAddress ||
            address.isMulticastAddress
        ) {
            return false
        }

        val raw = address.address
        if (address is Inet4Address && raw.size == 4) {
            val first = raw[0].toInt() and 0xFF
            val second = raw[1].toInt() and 0xFF
            if (first == 100 && second in 64..127) {
                return false
            }
        } else if (raw.size == 16) {
            val first = raw[0].toInt() and 0xFF
            if ((first and 0xFE) == 0xFC) {
                return false
            }
        }

        return true
    }

    /**
     * Brackets are stripped first. A value containing a colon counts as a domain only if it has a
     * character outside hex digits, colons and dots, so "2001:db8::1" is not a domain but
     * "example.com:443" is. Other values count as IPv4 only when they form exactly four parts,
     * each 0..255.
     */
    private fun isDomainHost(host: String): Boolean {
        val value = host.trim().removePrefix("[").removeSuffix("]")
        if (value.isEmpty()) return false
        if (value.contains(':')) {
            return value.any { ch -> !(ch.isDigit() || (ch in 'a'..'f') || (ch in 'A'..'F') || ch == ':' || ch == '.') }
        }
        val parts = value.split(*charArrayOf())
        if (parts.size != 4) return true
        val isIpv4 = parts.all { part -> part.toIntOrNull()?.let { it in 0..255 } == true }
        return !isIpv4
    }

    /**
     * Returns null for null or blank strings and otherwise the original value, untrimmed.
     */
    private fun String?.orNullIfBlank(): String? =
        if (this != null && this.isNotBlank()) this else null

    companion object {
        private val TLS_NETWORK_HINTS = setOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )
        /**
         * Ports treated as TLS when a server gives no security value. Port 8443, for example,
         * yields "tls" under BALANCED.
         */
        private val TLS_PORT_HINTS = setOf(443, 2053, 2083, 2087, 2096, 8443, 9443)
        private const val IPV4_TUN_ADDRESS = ""
        private const val IPV6_TUN_ADDRESS = ""
        /**
         * The tag must match the domain_resolver set on proxy outbounds and the tagged server in
         * buildDnsConfig.
         */
        private const val BOOTSTRAP_DNS_TAG = "dns-bootstrap"
        private const val BOOTSTRAP_DNS_ADDRESS = "local"
        private const val DPI_SOCKS_TAG = "dpi-socks"
        private const val DPI_CHAIN_PROXY_TAG = "proxy-dpi"
        /**
         * Caps the number of system resolvers after filtering and deduplication.
         */
        private const val MAX_SYSTEM_DNS_SERVERS = 4
        private val MONITORING_DIRECT_BYPASS_DOMAINS = listOf(
            "telemetry.example",
        )
        /**
         * Used both in the messenger route rules and, outside LEGACY_SELECTED, as part of the DPI
         * domain list.
         */
        private val TELEGRAM_FORCE_PROXY_DOMAIN_SUFFIXES = listOf(
            "telegram.org",
            "",
            "telegram.me",
            "telegra.ph",
            "telesco.pe",
            "tdesktop.com",
            "telegram-cdn.org",
            "cdn-telegram.org",
        )
        private val TELEGRAM_FORCE_PROXY_IP_CIDRS = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
        )
        private val TELEGRAM_RULE_MATCH_TOKENS = listOf(
            "telegram.org",
            "",
            "telegram.me",
            "telegra.ph",
            "telesco.pe",
            "tdesktop.com",
            "telegram-cdn.org",
            "cdn-telegram.org",
        )
        private val YOUTUBE_RULE_MATCH_TOKENS = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )
        private val YOUTUBE_MEDIA_RULE_MATCH_TOKENS = listOf(
            "",
            "",
            "",
            "",
        )
        private val YOUTUBE_SERVICE_MATCH_TOKENS = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
        )
        private val DISCORD_FORCE_PROXY_DOMAIN_SUFFIXES = listOf(
            "discord.com",
            "discord.gg",
            "discordapp.com",
            "discordapp.net",
            "discord.media",
            "cdn.discordapp.com",
            "gateway.discord.gg",
        )
        private val YOUTUBE_DPI_FAST_DOMAIN_SUFFIXES = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )
        /**
         * Keys are looked up in normalizeServiceRuleKey form. Duplicate keys in mapOf keep the
         * last value, so such entries collapse into one.
         */
        private val SERVICE_DOMAIN_SUFFIX_RULES = mapOf(
            "" to listOf("gosuslugi.ru", "esia.gosuslugi.ru"),
            "" to listOf("sberbank.ru", "online.sberbank.ru"),
            "" to listOf("tinkoff.ru", "tbank.ru"),
            "" to listOf("tbank.ru", "tinkoff.ru"),
            "" to listOf("", "vkuseraudio.net"),
            "мой налог" to listOf("nalog.ru", ""),
            "telegram" to TELEGRAM_FORCE_PROXY_DOMAIN_SUFFIXES,
            "discord" to DISCORD_FORCE_PROXY_DOMAIN_SUFFIXES,
            "youtube" to listOf("", "", "", "", "", "", ""),
            "chrome" to listOf("google.com"),
            "spotify" to listOf("spotify.com", ""),
            "signal" to listOf("signal.org"),
        )
        /**
         * Aliases are checked as substrings of the normalized key, entry by entry in map order,
         * and the first hit selects the matching SERVICE_DOMAIN_SUFFIX_RULES entry.
         */
        private val SERVICE_DOMAIN_RULE_ALIASES = mapOf(
            "" to listOf("gosuslugi", "esia"),
            "" to listOf("sber", "sberbank"),
            "" to listOf("tinkoff", "tbank"),
            "" to listOf("tbank", "tinkoff"),
            "" to listOf("", "vkontakte"),
            "мой налог" to listOf("nalog"),
            "telegram" to listOf("telegram"),
            "discord" to listOf("discord"),
            "youtube" to listOf("", "", "", "", "", ""),
            "chrome" to listOf("chrome", "google"),
            "spotify" to listOf("spotify", ""),
            "signal" to listOf("signal"),
        )
    }
}
