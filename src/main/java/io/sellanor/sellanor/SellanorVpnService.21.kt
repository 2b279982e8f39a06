package io.sellanor.sellanor

import android.content.Intent
import android.net.VpnService
import android.os.Parcelable
import androidx.core.content.IntentCompat
import io.sellanor.sellanor.data.LanProxyCredentials
import io.sellanor.sellanor.data.UserPreferences
import java.util.Locale
import kotlin.random.Random
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SellanorVpnService : VpnService() {
    private lateinit var activeProfile: Profile

    // Points the core's SOCKS inbound (tagged "socks-in", or else the first loopback SOCKS inbound)
    // at newPort. Returns null when nothing matches or the config cannot be parsed.
    private fun rewriteCoreSocksInboundPort(config: String, newPort: Int): String? {
        // Out-of-range ports are rejected before any parsing.
        if (newPort !in 1..65535) return null
        return runCatching {
            // These `return null` calls leave the whole function, because runCatching is inline. A
            // non-object root or missing "inbounds" returns null without the failure log.
            val root = Json.parseToJsonElement(config) as? JsonObject ?: return null
            val inbounds = root["inbounds"] as? JsonArray ?: return null
            var changed = false
            var explicitTaggedSocksInbound = false
            val rewrittenInbounds = buildJsonArray {
                inbounds.forEach { element ->
                    val inboundObject = element as? JsonObject
                    if (inboundObject == null) {
                        add(element)
                        return@forEach
                    }
                    val protocol =
                        (inboundObject["protocol"] as? JsonPrimitive)?.content?.lowercase(Locale.US)
                    if (protocol != "socks") {
                        add(element)
                        return@forEach
                    }

                    val tag = (inboundObject["tag"] as? JsonPrimitive)?.content
                    val listen = (inboundObject["listen"] as? JsonPrimitive)?.content
                    val matchesCoreSocks =
                        tag == "socks-in" || (!changed && isLoopbackListen(listen))
                    if (matchesCoreSocks) {
                        val patched = inboundObject.toMutableMap().apply {
                            put("port", JsonPrimitive(newPort))
                            // Keep the bind host; drop the alternate port key.
                            remove("listen_port")
                        }
                        add(JsonObject(patched))
                        changed = true
                        if (tag == "socks-in") {
                            explicitTaggedSocksInbound = true
                        }
                    } else {
                        add(element)
                    }
                }
            }
            // Null tells the caller that no inbound was rewritten; the original config is not
            // returned.
            if (!changed) return null
            if (!explicitTaggedSocksInbound) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Rewriting SOCKS inbound port without explicit tag match; fallback loopback inbound used"
                )
            }
            val patchedRoot = root.toMutableMap().apply {
                put("inbounds", rewrittenInbounds)
            }
            Json.encodeToString(JsonObject.serializer(), JsonObject(patchedRoot))
        }.onFailure { error ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Failed to rewrite core SOCKS inbound port to $newPort",
                error
            )
        }.getOrNull()
    }

    private fun resolveSocksInboundCredentials(
        inbound: JsonObject
    ): LanProxyCredentials? {
        val settings = inbound["settings"] as? JsonObject ?: return null
        // A missing "auth" counts as "noauth". Only "password" mode yields credentials.
        val authMode = (settings["auth"] as? JsonPrimitive)?.content?.lowercase(Locale.US) ?: "noauth"
        if (authMode != "password") return null
        val accounts = settings["accounts"] as? JsonArray
        val inlineAccount = accounts?.firstNotNullOfOrNull { entry ->
            val accountObj = entry as? JsonObject ?: return@firstNotNullOfOrNull null
            // Both key spellings are accepted, and "user"/"pass" win when present. The first entry
            // with a non-blank name and password is used.
            val username = (accountObj["user"] as? JsonPrimitive)?.content
                ?: (accountObj["username"] as? JsonPrimitive)?.content
            val password = (accountObj["pass"] as? JsonPrimitive)?.content
                ?: (accountObj["password"] as? JsonPrimitive)?.content
            if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                LanProxyCredentials(username.trim(), password.trim())
            } else {
                null
            }
        }
        // When no inline account is usable, the stored core proxy credentials are used instead.
        return inlineAccount ?: UserPreferences.getCoreProxyCredentials(applicationContext)
    }

    private fun isLoopbackListen(listen: String?): Boolean {
        if (listen.isNullOrBlank()) return false
        val value = listen.trim().lowercase(Locale.US).removePrefix("[").removeSuffix("]")
        return value == "127.0.0.1" ||
            value == "localhost" ||
            value == "::1" ||
            value == "0:0:0:0:0:0:0:1"
    }

    private fun buildSocksInbound(
        tag: String,
        listen: String,
        port: Int,
        allowUdp: Boolean,
        authConfig: SocksAuthConfig
    ): JsonObject = buildJsonObject {
        put("protocol", "socks")
        put("tag", tag)
        put("listen", listen)
        put("port", port)
        put(
            "settings",
            buildJsonObject {
                put("udp", allowUdp)
                put("auth", authConfig.mode)
                // The "accounts" key is omitted entirely when there are no accounts.
                if (authConfig.accounts.isNotEmpty()) {
                    put(
                        "accounts",
                        buildJsonArray {
                            authConfig.accounts.forEach { account ->
                                add(
                                    buildJsonObject {
                                        put("user", account.username)
                                        put("pass", account.password)
                                    }
                                )
                            }
                        }
                    )
                }
            }
        )

        put(
            "sniffing",
            buildJsonObject {
                put("enabled", true)
                put("metadataOnly", false)
                put("routeOnly", false)
                put(
                    "destOverride",
                    buildJsonArray {
                        add("http")
                        add("tls")
                        add("quic")
                    }
                )
            }
        )
    }

    private fun buildLanInbound(): JsonObject? {
        if (!activeProfile.allowLanAccess) return null
        // Out-of-range values are clamped; for example, 80 becomes 1000 and 70000 becomes 65535.
        val configuredPort = activeProfile.lanProxyPort.coerceIn(1000, 65535)
        // Ports 10808 and 10809 are moved up by one; for example, 10809 becomes 10810.
        val safePort = if (
            configuredPort == 10808 ||
            configuredPort == 10809
        ) {
            (configuredPort + 1).coerceAtMost(65535)
        } else {
            configuredPort
        }
        if (safePort != configuredPort) {
            DiagnosticsLogger.log(tag = "SellanorVpnService", message = "LAN proxy port fallback: $safePort")
        }
        val authConfig = if (activeProfile.lanProxyAuthEnabled) {
            val credentials = UserPreferences.getLanProxyCredentials(applicationContext)
            SocksAuthConfig.password(credentials)
        } else {
            SocksAuthConfig.noAuth
        }
        return buildSocksInbound(
            tag = "socks-lan",
            listen = "0.0.0.0",
            port = safePort,
            allowUdp = true,
            authConfig = authConfig
        )
    }

    private fun buildHttpInbound(): JsonObject = buildJsonObject {
        put("protocol", "http")
        put("tag", "http-in")
        put("listen", "127.0.0.1")
        // This inbound is loopback-only on a fixed port that the profile does not configure.
        put("port", 10809)
        put("settings", buildJsonObject { })
    }

    private fun buildDefaultPolicy(): JsonObject = buildJsonObject {
        put(
            "levels",
            buildJsonObject {
                put(
                    "0",
                    buildJsonObject {
                        put("handshake", 4)
                        put("connIdle", 1800)
                        put("uplinkOnly", 300)
                        put("downlinkOnly", 300)
                    }
                )
            }
        )
    }

    private fun Intent?.extractProfile(): Profile {
        val parsed = extractParcelableExtraSafely("io.sellanor.sellanor.PROFILE", Profile::class.java)
        // With no usable profile extra, this reads activeProfile, which throws if it has not been
        // initialized yet.
        return parsed ?: activeProfile
    }

    private fun Intent?.extractServer(extra: String): Server? {
        return extractParcelableExtraSafely(extra, Server::class.java)
    }

    private fun <T : Parcelable> Intent?.extractParcelableExtraSafely(
        extra: String,
        clazz: Class<T>
    ): T? {
        if (this == null) return null
        return try {
            setExtrasClassLoader(clazz.classLoader)
            // The extras must unmarshal with the app's class loader; malformed extras are
            // logged and ignored.
            extras?.classLoader = clazz.classLoader
            IntentCompat.getParcelableExtra(this, extra, clazz)
        } catch (error: Exception) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Invalid Parcelable extra ignored: action=${action ?: "null"} key=$extra type=${clazz.simpleName}",
                error
            )
            null
        }
    }

    private fun String?.orNullIfBlank(): String? =
        this?.takeIf { it.isNotBlank() }

    private fun buildAlpnArray(value: String): JsonArray? {
        // Commas and semicolons both separate entries; for example, "h2, http/1.1;" gives ["h2",
        // "http/1.1"]. If nothing remains, the result is null.
        val alpn = value
            .split(',', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (alpn.isEmpty()) return null
        return buildJsonArray {
            alpn.forEach { add(it) }
        }
    }

    private fun sanitizePath(path: String?): String {
        // Null or blank becomes "/", and a missing leading slash is added; for example, "ws"
        // becomes "/ws".
        val value = path?.takeIf { it.isNotBlank() } ?: "/"
        return if (value.startsWith("/")) value else "/$value"
    }

    private fun randomizedPath(path: String?, profile: Profile): String {
        val base = sanitizePath(path)
        // Randomization runs when the profile asks for it or the path contains a {rand}
        // placeholder in any letter case.
        val shouldRand = profile.randomizeTransportPath || base.contains("{rand}", ignoreCase = true)
        if (!shouldRand) return base
        // Four random bytes give eight lowercase hex characters.
        val randToken = Random.nextBytes(4).joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        val replaced = if (base.contains("{rand}", ignoreCase = true)) {
            // Every placeholder gets the same token, and that token is also appended below. For
            // example, "/api/{RAND}/" becomes "/api/3f9a01c2/3f9a01c2".
            base.replace(Regex("\\{rand}", RegexOption.IGNORE_CASE), randToken)
        } else {
            base
        }
        // Trailing slashes are trimmed so exactly one slash precedes the token; a base of "/"
        // yields "/<token>".
        val normalized = replaced.trimEnd('/')
        return "$normalized/$randToken"
    }

}
