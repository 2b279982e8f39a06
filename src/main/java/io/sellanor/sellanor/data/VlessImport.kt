/*
 * Turns pasted subscription text into a list of Server entries for VLESS and Hysteria2 proxies.
 * parseServers first tries to read the text, or its URL-decoded form, as JSON and walks the tree
 * for outbound objects and embedded share links. Only when that finds nothing does it fall back to
 * scanning the raw, URL-decoded and Base64-decoded variants for share links. Both paths build each
 * entry through the same name, location and id helpers, so results can be deduplicated by id and
 * sorted.
 */
package io.sellanor.sellanor.data

import android.util.Base64
import android.util.Log
import io.sellanor.sellanor.CoreType
import io.sellanor.sellanor.Server
import io.sellanor.sellanor.VlessMeta
import io.sellanor.sellanor.stripLeadingFlag
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every member is a constant or a pure helper, so parseServers can be called
 * from any caller without setup.
 */
object VlessImport {
    private const val TAG = "VlessParser"
    /**
     * Captures a whole share link up to the first whitespace, quote or angle bracket, so links
     * embedded in HTML or JSON text stop at their delimiter; the scheme is matched
     * case-insensitively.
     */
    private val LINK_REGEX = Regex("((?:vless|hy2|hysteria2)://[^\\s\"'<>]+)", RegexOption.IGNORE_CASE)
    /**
     * Generic labels rejected as display names; candidates are lowercased and trimmed before the
     * membership test, so "  Proxy " is rejected too, and the host address is shown instead.
     */
    private val BAD_NAMES = setOf("proxy", "vless", "vmess", "trojan", "shadowsocks", "outbound", "inbound", "direct", "block", "dns", "default", "auto", "unknown", "node", "server", "", "vless-tcp")

    /**
     * Returns an empty list for null or blank input; otherwise tries JSON first and share links
     * second, then merges what was found.
     */
    fun parseServers(raw: String?): List<Server> {
        if (raw.isNullOrBlank()) return emptyList()
        val trimmed = raw.trim()
        // Null when the text needs no URL decoding or cannot be decoded; every later use checks
        // for that.
        val decoded = decodeUrlIfNeeded(trimmed)

        val results = mutableListOf<Server>()

        // 1. ПРИОРИТЕТ: JSON парсинг
        // Проверяем и исходную строку, и декодированную по отдельности
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || (decoded?.startsWith("{") == true) || (decoded?.startsWith("[") == true)) {
            Log.d(TAG, "Parsing JSON...")
            results.addAll(scanJsonForServers(trimmed))
            // Skips the second scan when decoding changed nothing, so the same JSON is not walked
            // twice.
            if (decoded != null && decoded != trimmed) {
                results.addAll(scanJsonForServers(decoded))
            }
        }

        // 2. FALLBACK: Ссылки (если JSON не нашел или это просто список ссылок)
        if (results.isEmpty()) {
            // An insertion-ordered set drops exact duplicate candidates while keeping first-seen
            // order for the results.
            val candidates = linkedSetOf<String>()
            extractCandidates(trimmed, candidates)
            if (!decoded.isNullOrBlank()) extractCandidates(decoded, candidates)

            // Links that fail to parse return null and are dropped without a log.
            candidates.forEach { rawLink ->
                parseProxyLink(rawLink)?.let(results::add)
            }
        }

        // distinctBy keeps the first entry for each id. The stable sort then puts non-lockdown
        // servers before lockdown ones, with a secondary key on the network value.
        return results.distinctBy { it.id }.sortedWith(compareBy({ it.isLockdown }, { it.vless?.network == "" }))
    }

    /**
     * Parse errors are swallowed by runCatching, so malformed JSON yields whatever was collected
     * before the failure, often nothing.
     */
    private fun scanJsonForServers(jsonStr: String): List<Server> {
        val servers = mutableListOf<Server>()
        runCatching {
            // The root type is chosen from the first character. If only the decoded form looked
            // like JSON, the raw text fails here and contributes nothing.
            val root = if (jsonStr.startsWith("[")) JSONArray(jsonStr) else JSONObject(jsonStr)
            traverseJson(root, servers, contextName = null)
        }
        return servers
    }

    /**
     * Depth-first walk that collects servers from objects, nested values and bare strings.
     * contextName carries the nearest enclosing remark or name down to children that have none of
     * their own.
     */
    private fun traverseJson(node: Any?, result: MutableList<Server>, contextName: String?) {
        when (node) {
            is JSONObject -> {
                // ПОПЫТКА 1: Это готовый Outbound для Xray/sing-box с VLESS
                val type = node.optString("type").lowercase()
                val protocol = node.optString("protocol").lowercase()
                // The first non-blank of several naming keys becomes this object's name and
                // replaces the inherited context for everything beneath it.
                val nodeName = listOf("remarks", "remark", "", "name", "title", "label").map { node.optString(it) }.firstOrNull { it.isNotBlank() }
                val effectiveName = nodeName ?: contextName

                // Objects are accepted by an explicit "vless" type or protocol field, or by shape
                // alone.
                if (type == "vless" || protocol == "vless" || looksLikeVlessJsonObject(node)) {
                    parseJsonObjectToServer(node, effectiveName)?.let { result.add(it) }
                }

                // Fields that hold a whole share link are parsed with this object's name as a
                // fallback remark.
                listOf("url", "uri", "link", "node", "server_link", "share").forEach { key ->
                    node.optString(key).trim().takeIf(::isSupportedProxyLink)?.let {
                        parseProxyLink(it, effectiveName)?.let(result::add)
                    }
                }

                // ПОПЫТКА 2: Рекурсивно проходим все поля (outbounds, proxies и т.д.)
                node.keys().forEach { key ->
                    traverseJson(node.opt(key), result, effectiveName)
                }
            }

            is JSONArray -> {
                // Array elements inherit the array's context, because arrays have no name field of
                // their own.
                for (i in 0 until node.length()) {
                    traverseJson(node.opt(i), result, contextName)
                }
            }

            is String -> {
                // ПОПЫТКА 3: Если нашли строку, проверяем не ссылка ли это?
                node.trim().takeIf(::isSupportedProxyLink)?.let { parseProxyLink(it, contextName)?.let(result::add) }
            }
        }
    }

    /**
     * Recognises two layouts without a type field: a flat object with a server or address plus a
     * uuid, or an Xray-style settings.vnext[0] whose first user has a non-blank identifier.
     */
    private fun looksLikeVlessJsonObject(json: JSONObject): Boolean {
        val server = json.optString("server").ifBlank { json.optString("address") }
        val uuid = json.optString("uuid").ifBlank { json.optString("") }
        if (server.isNotBlank() && uuid.isNotBlank()) return true
        val settings = json.optJSONObject("settings")
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        val address = vnext?.optString("address").orEmpty()
        val user = vnext?.optJSONArray("users")?.optJSONObject(0)
        val id = user?.optString("").orEmpty()
        return address.isNotBlank() && id.isNotBlank()
    }

    /**
     * Returns the first trimmed value that is non-blank and not the literal text "null", so JSON
     * nulls read through optString count as absent.
     */
    private fun jsonOptFirstNonBlank(obj: JSONObject?, vararg keys: String): String? {
        if (obj == null) return null
        for (key in keys) {
            val value = obj.optString(key).trim()
            if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
        }
        return null
    }

    /**
     * Accepts numbers or numeric strings; a Number is truncated by toInt, so 443.9 becomes 443.
     */
    private fun jsonOptFirstInt(obj: JSONObject?, vararg keys: String): Int? {
        if (obj == null) return null
        for (key in keys) {
            val port = when (val raw = obj.opt(key)) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull()
                else -> null
            }
            // Zero and negative values fall through to the next key, e.g.
            // {"server_port":0,"port":"8443"} gives 8443. No upper bound is checked.
            if (port != null && port > 0) return port
        }
        return null
    }

    private fun jsonOptFirstBoolean(obj: JSONObject?, vararg keys: String): Boolean {
        if (obj == null) return false
        for (key in keys) {
            // The first present key with a recognised value decides. An unrecognised string such
            // as "maybe" or a nested object moves on to the next key, and no match at all means
            // false.
            if (!obj.has(key)) continue
            val value = obj.opt(key)
            when (value) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                is String -> when (value.trim().lowercase(Locale.getDefault())) {
                    "1", "true", "yes", "on" -> return true
                    "0", "false", "no", "off" -> return false
                }
            }
        }
        return false
    }

    /**
     * Unlike jsonOptFirstNonBlank, this does not reject the text "null"; it only trims and skips
     * blanks.
     */
    private fun jsonFirstNonBlank(vararg values: String?): String? = values.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotBlank) }

    /**
     * Joins the non-blank entries with commas, e.g. ["h2"," ","http/1.1"] gives "h2,http/1.1";
     * returns null for a missing or all-blank array.
     */
    private fun jsonJoinArray(array: JSONArray?): String? {
        if (array == null) return null
        val values = mutableListOf<String>()
        for (i in 0 until array.length()) {
            val value = array.optString(i).trim()
            if (value.isNotBlank()) values.add(value)
        }
        return values.takeIf { it.isNotEmpty() }?.joinToString(",")
    }

    /**
     * Maps one outbound object to a Server, reading flat sing-box-style keys and Xray-style
     * settings/streamSettings blocks side by side. It returns null when no address or user id is
     * found.
     */
    private fun parseJsonObjectToServer(json: JSONObject, contextName: String?): Server? {
        val settings = json.optJSONObject("settings")
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        val user = vnext?.optJSONArray("users")?.optJSONObject(0)

        // Flat keys on the object win over vnext[0]; without an address there is no server.
        val address = jsonFirstNonBlank(
            jsonOptFirstNonBlank(json, "server", "address", "host", "hostname"),
            jsonOptFirstNonBlank(vnext, "address", "server", "host")
        ) ?: return null
        // Falls back to 443 when neither layout gives a positive port.
        val port = jsonOptFirstInt(json, "server_port", "port")
            ?: jsonOptFirstInt(vnext, "port")
            ?: 443
        val uuid = jsonFirstNonBlank(
            jsonOptFirstNonBlank(json, "uuid", "", "user_id", "userid"),
            jsonOptFirstNonBlank(user, "", "uuid", "userId")
        ) ?: return null
        // The inherited context name is tried first, ahead of the object's own tag or remark keys.
        val rawName = jsonFirstNonBlank(
            contextName,
            jsonOptFirstNonBlank(json, "tag", "remark", "remarks", "", "name", "title", "display_name", "profile", "label"),
            jsonOptFirstNonBlank(vnext, "remark", "remarks", "name", "tag")
        ).orEmpty()
        // A rejected or blank name falls back to the address, which prettifyName may turn into a
        // country name.
        val name = rawName.takeIf { it.lowercase(Locale.getDefault()).trim() !in BAD_NAMES }.orEmpty()
        val finalName = prettifyName(if (name.isBlank()) address else name, address)
        val loc = LocationResolver.resolve(finalName, address)

        val streamSettings = json.optJSONObject("streamSettings") ?: json.optJSONObject("stream_settings")
        // A top-level transport object is preferred; otherwise streamSettings serves as the
        // transport, so Xray configs answer the transport lookups below.
        val transport = json.optJSONObject("transport") ?: streamSettings
        val wsSettings = transport?.optJSONObject("wsSettings") ?: streamSettings?.optJSONObject("wsSettings") ?: json.optJSONObject("ws-opts") ?: json.optJSONObject("wsOpts")
        val grpcSettings = transport?.optJSONObject("grpcSettings") ?: streamSettings?.optJSONObject("grpcSettings") ?: json.optJSONObject("") ?: json.optJSONObject("")
        val httpSettings = transport?.optJSONObject("httpSettings") ?: streamSettings?.optJSONObject("httpSettings")
        val splitHttpSettings = transport?.optJSONObject("splitHttpSettings") ?: streamSettings?.optJSONObject("splitHttpSettings") ?: streamSettings?.optJSONObject("splithttpSettings")
        val httpUpgradeSettings = transport?.optJSONObject("httpupgradeSettings") ?: transport?.optJSONObject("httpUpgradeSettings") ?: streamSettings?.optJSONObject("httpupgradeSettings") ?: streamSettings?.optJSONObject("httpUpgradeSettings")
        val httpOpts = json.optJSONObject("http-opts") ?: json.optJSONObject("httpOpts")

        val netRaw = jsonFirstNonBlank(
            jsonOptFirstNonBlank(transport, "type", "network"),
            jsonOptFirstNonBlank(streamSettings, "network"),
            jsonOptFirstNonBlank(json, "network", "transport")
        ) ?: "tcp"
        // Spelling variants are folded to one token each, e.g. "split_http" and "split-http"
        // become "splithttp"; any other value is only lowercased.
        val network = when (netRaw.lowercase(Locale.getDefault())) {
            "websocket" -> ""
            "gun" -> ""
            "http", "xhttp" -> ""
            "splithttp", "split-http", "split_http" -> "splithttp"
            "httpupgrade", "http-upgrade", "http_upgrade" -> "httpupgrade"
            else -> netRaw.lowercase(Locale.getDefault())
        }

        // The Host header is looked up in WebSocket settings, then transport, then http-opts,
        // before a top-level "host" key.
        val headers = wsSettings?.optJSONObject("headers")
            ?: transport?.optJSONObject("headers")
            ?: httpOpts?.optJSONObject("headers")
        val host = jsonFirstNonBlank(
            jsonOptFirstNonBlank(headers, "Host", "host", "HOST"),
            jsonOptFirstNonBlank(json, "host")
        )
        // Path sources are tried from most specific to the flat key. An http-opts path array is
        // comma-joined first, so ["/a","/b"] becomes "/a,/b".
        val rawPath = jsonFirstNonBlank(
            jsonOptFirstNonBlank(transport, "path"),
            jsonOptFirstNonBlank(wsSettings, "path"),
            jsonJoinArray(httpOpts?.optJSONArray("path")),
            jsonOptFirstNonBlank(httpOpts, "path"),
            jsonOptFirstNonBlank(httpSettings, "path"),
            jsonOptFirstNonBlank(splitHttpSettings, "path"),
            jsonOptFirstNonBlank(httpUpgradeSettings, "path"),
            jsonOptFirstNonBlank(json, "path")
        )
        // Percent-escapes in the path are decoded once; a malformed escape leaves the path as
        // written.
        val path = rawPath?.let { decodeUrl(it) }
        val serviceName = jsonFirstNonBlank(
            jsonOptFirstNonBlank(transport, "service_name", "serviceName"),
            jsonOptFirstNonBlank(grpcSettings, "serviceName", "service_name", "grpc-service-name", "grpc_service_name"),
            jsonOptFirstNonBlank(json.optJSONObject(""), "grpc-service-name", "serviceName", "service_name"),
            jsonOptFirstNonBlank(json, "serviceName", "service_name")
        )

        // "tls" counts as settings only when it is an object (the sing-box form); otherwise
        // dedicated tlsSettings blocks are tried.
        val tlsSettings = json.opt("tls").let { tlsValue ->
            tlsValue as? JSONObject
        } ?: json.optJSONObject("tlsSettings")
            ?: json.optJSONObject("tls_settings")
            ?: streamSettings?.optJSONObject("tlsSettings")
            ?: streamSettings?.optJSONObject("tls_settings")
        val tlsOpt = json.opt("tls")
        val hasTlsFlag = tlsOpt == true
        val tlsEnabledFlag = jsonOptFirstBoolean(json, "tls", "tlsEnabled", "tls_enabled", "enable_tls", "utls")
        // TLS is treated as switched off only when no truthy flag exists and no TLS settings
        // object exists, so a bare object with no TLS keys ends up as "none".
        val hasTlsDisabledFlag = !hasTlsFlag && !tlsEnabledFlag && tlsSettings == null
        val realitySettings = json.optJSONObject("realitySettings") ?: streamSettings?.optJSONObject("realitySettings") ?: json.optJSONObject("reality-opts") ?: json.optJSONObject("realityOpts")
        val security = jsonFirstNonBlank(
            jsonOptFirstNonBlank(streamSettings, "security"),
            jsonOptFirstNonBlank(json, "security")
        )?.lowercase(Locale.getDefault())
        // An explicit security value wins, with "xtls" folded into "tls". For example
        // {"tls":{"server_name":"a.com"}} with no security key has a settings object, so it
        // resolves to "tls". Reality settings without a security key resolve to "reality".
        val normalizedSecurity = when (security) {
            "tls", "xtls" -> "tls"
            "reality" -> "reality"
            "none" -> "none"
            else -> if (realitySettings != null) "reality" else if (!hasTlsDisabledFlag) "tls" else "none"
        }

        // SNI prefers the reality server name, then the TLS server name, then flat keys, and falls
        // back to the address.
        val tlsSni = jsonFirstNonBlank(
            jsonOptFirstNonBlank(realitySettings, "serverName", "server_name"),
            jsonOptFirstNonBlank(tlsSettings, "server_name", "serverName"),
            jsonOptFirstNonBlank(json, "", "serverName", "servername"),
            address
        ) ?: address
        // Defaults to the "chrome" fingerprint when no block names one.
        val fp = jsonFirstNonBlank(
            jsonOptFirstNonBlank(realitySettings, "fingerprint"),
            jsonOptFirstNonBlank(tlsSettings, "fingerprint"),
            jsonOptFirstNonBlank(streamSettings, "fingerprint"),
            jsonOptFirstNonBlank(json, "", "fingerprint", "client-fingerprint", "clientFingerprint")
        ) ?: "chrome"
        // A scalar shortId is tried before an array, whose entries are comma-joined.
        val shortId = jsonFirstNonBlank(
            jsonOptFirstNonBlank(realitySettings, "shortId", "short_id"),
            jsonJoinArray(realitySettings?.optJSONArray("shortId")),
            jsonOptFirstNonBlank(json, "shortId", "short_id")
        )
        val publicKey = jsonFirstNonBlank(
            jsonOptFirstNonBlank(realitySettings, "publicKey", "public_key"),
            jsonOptFirstNonBlank(json, "publicKey", "public_key", "")
        )
        val spiderX = jsonFirstNonBlank(
            jsonOptFirstNonBlank(realitySettings, "spiderX", "spiderx"),
            jsonOptFirstNonBlank(json, "spiderX", "spiderx", "")
        )
        // Arrays are tried before strings, so an alpn list in reality or TLS settings outranks a
        // plain string anywhere.
        val alpn = jsonFirstNonBlank(
            jsonJoinArray(realitySettings?.optJSONArray("alpn")),
            jsonJoinArray(tlsSettings?.optJSONArray("alpn")),
            jsonOptFirstNonBlank(realitySettings, "alpn"),
            jsonOptFirstNonBlank(tlsSettings, "alpn"),
            jsonOptFirstNonBlank(json, "alpn")
        )
        val flow = jsonFirstNonBlank(
            jsonOptFirstNonBlank(json, "flow"),
            jsonOptFirstNonBlank(user, "flow")
        )
        // Marked auto when a flag says so or the name or inherited context carries an auto token.
        val isAuto = jsonOptFirstBoolean(json, "autoRecommended", "auto_recommended", "is_auto", "auto") ||
            hasAutoToken(rawName) ||
            hasAutoToken(contextName)
        // The lockdown token test uses the raw name, before generic names are filtered out.
        val isSecret = jsonOptFirstBoolean(json, "lockdown", "is_lockdown", "lock_down", "isLockdown") || hasLockdownToken(rawName)
        // Because the display name is part of the id material, renaming an otherwise identical
        // server changes its id.
        val finalId = buildStableServerId(uuid, address, port, network, tlsSni, path, flow, serviceName, host, finalName)

        // Encryption is fixed to "none" here, while the link parser takes it from the query.
        val meta = VlessMeta(
            userId = uuid,
            host = address,
            port = port,
            flow = flow,
            encryption = "none",
            security = normalizedSecurity,
            publicKey = publicKey,
            shortId = shortId,
            sni = tlsSni,
            fingerprint = fp,
            network = network,
            path = path,
            hostHeader = host,
            serviceName = serviceName,
            spiderX = spiderX,
            alpn = alpn,
            allowInsecure = sanitizeAllowInsecure(
                jsonOptFirstBoolean(tlsSettings, "insecure", "allowInsecure", "allow_insecure", "skip-cert-verify", "skip_cert_verify") ||
                    jsonOptFirstBoolean(json, "allowInsecure", "allow_insecure", "skip-cert-verify", "skip_cert_verify")
            ),
            protocol = "vless"
        )
        return Server(finalId, finalName, loc.countryCode, loc.city, 0f, 0f, 0, 0, address, isAuto, isLockdown = isSecret, vless = meta)
    }

    /**
     * Adds link candidates to bag from the input and from its URL-decoded and Base64-decoded
     * variants, including Base64 of the URL-decoded text; duplicate variants are removed before
     * scanning.
     */
    private fun extractCandidates(input: String, bag: MutableSet<String>) {
        // Исходная строка, URL-декодированная и варианты из base64
        val sources = listOfNotNull(
            input,
            decodeUrlIfNeeded(input),
            tryDecodeBase64(input),
            tryDecodeBase64(decodeUrlIfNeeded(input) ?: "")
        ).distinct()
        for (source in sources) {
            // Regex matches give clean links even when they sit inside surrounding text.
            LINK_REGEX.findAll(source).forEach { match ->
                bag.add(match.value.trimEnd(*charArrayOf()))
            }
            // Each trimmed piece that contains a supported scheme is also added whole. Text before
            // the scheme does not matter, because the parsers keep only what follows "://".
            for (part in Regex("").split(source)) {
                val line = part.trim()
                if (line.contains("vless://", ignoreCase = true)) {
                    bag.add(line.trimEnd(*charArrayOf()))
                }
                if (line.contains("", ignoreCase = true) || line.contains("hysteria2://", ignoreCase = true)) {
                    bag.add(line.trimEnd(*charArrayOf()))
                }
            }
        }
    }

    /**
     * Tests the trimmed value against the scheme prefixes that parseProxyLink dispatches on,
     * ignoring case.
     */
    private fun isSupportedProxyLink(value: String): Boolean {
        val raw = value.trim()
        return raw.startsWith("vless://", ignoreCase = true) || raw.startsWith("", ignoreCase = true) || raw.startsWith("hysteria2://", ignoreCase = true)
    }

    /**
     * Hysteria2 prefixes go to their own parser; everything else is handed to the VLESS parser,
     * which rejects input without '@'.
     */
    private fun parseProxyLink(link: String, contextName: String? = null): Server? {
        val trimmed = link.trim()
        return if (trimmed.startsWith("", ignoreCase = true) || trimmed.startsWith("hysteria2://", ignoreCase = true)) {
            parseHysteria2Link(trimmed, contextName)
        } else {
            parseVlessLink(trimmed, contextName)
        }
    }

    /**
     * Parses a VLESS share link: the fragment is the remark, the userinfo is the uuid, and the
     * query carries transport and security. Any exception makes the link count as unparsable.
     */
    private fun parseVlessLink(link: String, contextName: String?): Server? {
        try {
            val normalized = link.trim().trimEnd(*charArrayOf())
            // For normal links this decode returns null, because the text contains "://", so the
            // link is used as written.
            val decoded = decodeUrlIfNeeded(normalized) ?: normalized
            // The fragment is URL-decoded; if that throws, the raw fragment is kept.
            val rawRemark = decoded.substringAfter("#", "").takeIf { it.isNotBlank() }?.let {
                runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
            }
            val body = decoded.substringBefore("#").substringAfter("://")
            // Without '@' there is no uuid, so the link is rejected before splitting.
            if (!body.contains("@")) return null

            val query = parseQuery(body.substringAfter("?", ""))
            val pre = body.substringBefore("?")
            // Text after a second '@' is ignored: only the first two pieces are read.
            val uuidPart = pre.split("@")
            val uuid = uuidPart[0]
            val hostPort = uuidPart[1]
            val host = hostPort.substringBeforeLast(":")
            val port = hostPort.substringAfterLast(":").toIntOrNull() ?: 443
            // The URL fragment outranks the remark-style query keys, which outrank the inherited
            // context name.
            val remarkCandidate = vlessFirstNonBlank(
                rawRemark,
                query["remarks"],
                query[""],
                query["name"],
                query["title"],
                query["label"],
                contextName
            )
            val isAuto = vlessQueryFlag(query, "is_auto", "auto_recommended", "auto") || hasAutoToken(remarkCandidate) || hasAutoToken(contextName)
            val remark = remarkCandidate?.takeIf { it.lowercase(Locale.getDefault()).trim() !in BAD_NAMES }.orEmpty()

            val displayName = if (remark.isBlank()) host else remark
            val name = prettifyName(displayName, host)
            val loc = LocationResolver.resolve(name, host)

            val isSecret = vlessQueryFlag(query, "lockdown", "is_lockdown", "lock_down") || hasLockdownToken(displayName)
            // parseQuery lowercases keys, so only lowercase spellings are looked up here, e.g.
            // "publickey".
            val publicKey = query[""] ?: query["publickey"] ?: query["public_key"]
            val shortId = query[""] ?: query["shortid"] ?: query["short_id"]
            val spiderX = query[""] ?: query["spiderx"] ?: query["spider_x"]
            val alpn = query["alpn"]
            val headerType = query["headertype"] ?: query["header"]

            var security = query["security"]
            // Blank or "auto" security is treated as unset. It then becomes "reality" only when a
            // public key or short id is present; otherwise it stays null in the metadata.
            if (security.isNullOrBlank() || security.equals("auto", true)) security = null
            if (security == null) {
                if (!publicKey.isNullOrBlank() || !shortId.isNullOrBlank()) security = "reality"
            }

            val rawNet = query["type"] ?: query["network"] ?: "tcp"
            val network = when (rawNet.lowercase(Locale.getDefault())) {
                "websocket" -> ""
                "" -> ""
                "http", "" -> ""
                "splithttp", "split-http", "split_http" -> "splithttp"
                "httpupgrade", "http-upgrade", "http_upgrade" -> "httpupgrade"
                else -> rawNet.lowercase(Locale.getDefault())
            }

            val rawPath = query["path"]
            // A missing path becomes an empty string. Query values were already decoded once, so
            // this second decode turns "%2520" into a space.
            val path = decodeUrl(rawPath)

            val hostHeader = vlessFirstNonBlank(query["host"], query["header_host"], query["hostheader"])
            val serviceName = vlessFirstNonBlank(query["servicename"], query["service_name"], query["grpc-service-name"], query["grpc_service_name"])
            val finalId = buildStableServerId(uuid, host, port, network, query[""] ?: host, path, query["flow"], serviceName, hostHeader, name)

            val meta = VlessMeta(
                userId = uuid,
                host = host,
                port = port,
                flow = query["flow"],
                encryption = query["encryption"] ?: "none",
                security = security,
                publicKey = publicKey,
                shortId = shortId,
                sni = query[""] ?: host,
                fingerprint = query[""] ?: "chrome",
                network = network,
                path = path,
                hostHeader = hostHeader,
                serviceName = serviceName,
                spiderX = spiderX,
                alpn = alpn,
                headerType = headerType,
                allowInsecure = sanitizeAllowInsecure((query["allowinsecure"] == "1" || query["allow_insecure"] == "1")),
                protocol = "vless"
            )
            return Server(finalId, name, loc.countryCode, loc.city, 0f, 0f, 0, 0, host, isAuto, isLockdown = isSecret, vless = meta)
        } catch (e: Exception) {
            return null
        }
    }

    private fun vlessFirstNonBlank(vararg values: String?): String? = values.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotBlank) }

    /**
     * The first key with a recognised value decides; unknown values and absent keys fall through,
     * and false is the result when nothing matches.
     */
    private fun vlessQueryFlag(map: Map<String, String>, vararg keys: String): Boolean {
        for (key in keys) {
            when (map[key]?.trim()?.lowercase(Locale.getDefault())) {
                "1", "true", "yes", "on" -> return true
                "0", "false", "no", "off" -> return false
            }
        }
        return false
    }

    /**
     * Parses a Hysteria2 share link. The password comes from the userinfo or from auth-style query
     * keys; the link is rejected when there is no password or usable host. Entries are tagged for
     * the sing-box core with fixed TLS and UDP.
     */
    private fun parseHysteria2Link(link: String, contextName: String?): Server? {
        try {
            val normalized = link.trim().trimEnd(*charArrayOf())
            val decoded = decodeUrlIfNeeded(normalized) ?: normalized
            val rawRemark = decoded.substringAfter("#", "").takeIf { it.isNotBlank() }?.let {
                runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
            }
            val body = decoded.substringBefore("#").substringAfter("://")
            if (body.isBlank()) return null

            val query = parseQuery(body.substringAfter("?", ""))
            val pre = body.substringBefore("?")
            // Splitting at the last '@' keeps passwords that contain '@' intact: "p@ss@host:443"
            // gives the password "p@ss".
            val atIndex = pre.lastIndexOf('@')
            val authPart = if (atIndex >= 0) pre.substring(0, atIndex) else null
            val hostPart = if (atIndex >= 0) pre.substring(atIndex + 1) else pre
            val hostPort = parseHostPort(hostPart) ?: return null
            val address = hostPort.first
            val port = hostPort.second
            val password = hysteriaFirstNonBlank(
                authPart?.let { decodeUrl(it) },
                query["password"],
                query["auth"],
                query["auth_str"],
                query["auth-str"]
            ) ?: return null

            val remarkCandidate = hysteriaFirstNonBlank(
                rawRemark,
                query["remarks"],
                query[""],
                query["name"],
                query["title"],
                query["label"],
                contextName
            )
            // Same auto rules as the VLESS parser: query flags, then tokens in the remark or
            // context.
            val isAuto = hysteriaQueryFlag(query, "is_auto", "auto_recommended", "auto") || hasAutoToken(remarkCandidate) || hasAutoToken(contextName)
            val remark = remarkCandidate
                ?.takeIf { it.lowercase(Locale.getDefault()).trim() !in BAD_NAMES }
                .orEmpty()
            val finalName = prettifyName(remark.ifBlank { address }, address)
            val loc = LocationResolver.resolve(finalName, address)

            // With no usable remark, the lockdown token test falls back to the address.
            val isSecret = hysteriaQueryFlag(query, "lockdown", "is_lockdown", "lock_down") || hasLockdownToken(remark.ifBlank { address })
            val sni = hysteriaFirstNonBlank(
                query[""],
                query["server_name"],
                query["servername"],
                address
            ) ?: address
            val alpn = hysteriaFirstNonBlank(query["alpn"])
            val obfs = hysteriaFirstNonBlank(query[""])
            val obfsPassword = hysteriaFirstNonBlank(
                query["obfs-password"],
                query["obfs_password"],
                query["obfspassword"]
            )
            val allowInsecure = sanitizeAllowInsecure(
                hysteriaQueryFlag(query, "insecure", "allowinsecure", "allow_insecure", "skip-cert-verify", "skip_cert_verify")
            )

            // The arguments are positional: obfs and the obfs password fill the path and flow
            // slots, and alpn fills the host-header slot, so changing any of them changes the id.
            val finalId = buildStableServerId(password, address, port, "hysteria2", sni, obfs, obfsPassword, null, alpn, finalName, "")
            return Server(
                finalId,
                finalName,
                loc.countryCode,
                loc.city,
                0f,
                0f,
                0,
                0,
                address,
                isAuto,
                isLockdown = isSecret,
                coreType = CoreType.SINGBOX,
                vless = VlessMeta(
                    userId = password,
                    host = address,
                    port = port,
                    security = "tls",
                    sni = sni,
                    network = "udp",
                    alpn = alpn,
                    allowInsecure = allowInsecure,
                    password = password,
                    obfs = obfs,
                    obfsPassword = obfsPassword,
                    protocol = "hysteria2"
                )
            )
        } catch (e: Exception) {
            return null
        }
    }

    private fun hysteriaFirstNonBlank(vararg values: String?): String? = values.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotBlank) }

    private fun hysteriaQueryFlag(map: Map<String, String>, vararg keys: String): Boolean {
        for (key in keys) {
            when (map[key]?.trim()?.lowercase(Locale.getDefault())) {
                "1", "true", "yes", "on" -> return true
                "0", "false", "no", "off" -> return false
            }
        }
        return false
    }

    /**
     * Splits "host:port" for Hysteria2. A port outside 1..65535 or a non-numeric port such as
     * "1000-2000" falls back to 443.
     */
    private fun parseHostPort(raw: String): Pair<String, Int>? {
        val value = raw.trim()
        if (value.isBlank()) return null
        // Bracketed IPv6: "[2001:db8::1]:8443" gives 2001:db8::1 and 8443. "[]" and a missing ']'
        // (indexOf returns -1) both fail the end <= 1 test and are rejected.
        if (value.startsWith("[")) {
            val end = value.indexOf(']')
            if (end <= 1) return null
            val host = value.substring(1, end).trim()
            val port = value.substring(end + 1).removePrefix(":").trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: 443
            return if (host.isBlank()) null else host to port
        }

        val first = value.lastIndexOf(':')
        // Only a single colon with text before it splits. A bare IPv6 address with several colons,
        // or a value like ":443", is kept whole with port 443.
        return if (first > 0 && value.indexOf(':') == first) {
            val host = value.substring(0, first).trim()
            val port = value.substring(first + 1).trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: 443
            if (host.isBlank()) null else host to port
        } else {
            value to 443
        }
    }

    /**
     * Builds an id from a prefix, the credential, host and port, followed by the hash of the
     * remaining fields joined with '|'. All material except the path is lowercased, and the
     * network value is not trimmed.
     */
    private fun buildStableServerId(
        uuid: String,
        host: String,
        port: Int,
        network: String?,
        sni: String?,
        path: String?,
        flow: String?,
        serviceName: String? = null,
        hostHeader: String? = null,
        nameSeed: String? = null,
        idPrefix: String = "vless"
    ): String {
        val material = listOf(
            (network ?: "").lowercase(Locale.getDefault()),
            (sni ?: "").trim().lowercase(Locale.getDefault()),
            (path ?: "").trim(),
            (flow ?: "").trim().lowercase(Locale.getDefault()),
            (serviceName ?: "").trim().lowercase(Locale.getDefault()),
            (hostHeader ?: "").trim().lowercase(Locale.getDefault()),
            (nameSeed ?: "").trim().lowercase(Locale.getDefault())
        ).joinToString("|")
        // The hash is appended with no separator and may be negative, e.g. port 443 with hash
        // -12345 ends in "_443-12345".
        return "${idPrefix}_${uuid}_${host}_${port}${material.hashCode()}"
    }

    /**
     * Lockdown is detected from the substrings "lockdown" or "lock down", or from a further
     * pattern, all after lowercasing.
     */
    private fun hasLockdownToken(raw: String): Boolean = raw.lowercase(Locale.getDefault()).let { it.contains("lockdown") || it.contains("lock down") || Regex("").containsMatchIn(it) }

    private fun hasAutoToken(raw: String?): Boolean {
        val value = raw?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        if (value.isBlank()) return false
        // Whole-value matches on "auto" or "default" count as the token.
        if (value == "auto" || value == "default") return true
        // "auto" must be bounded by start or end, whitespace, brackets, hyphen or underscore:
        // "[Auto] DE" and "nl-auto" match, "automatic" does not.
        return Regex("(^|\\s|\\[|\\(|\\{|\\-|_)auto(\\s|$|\\]|\\)|\\}|\\-|_)").containsMatchIn(value)
    }

    /**
     * Only names that look like a host are replaced. When the resolver finds a country, its name
     * without a leading flag is shown; plain labels pass through unchanged.
     */
    private fun prettifyName(name: String, host: String): String {
        return if (isDomainOrIp(name)) {
            val loc = LocationResolver.resolve(name, host)
            if (loc.countryCode != "") loc.countryName.stripLeadingFlag() else name.stripLeadingFlag()
        } else {
            name
        }
    }

    private fun isDomainOrIp(txt: String) = txt.contains(".") && !txt.contains(" ")

    /**
     * Tries Android and java.util decoders, standard and URL-safe alphabets, each unpadded and
     * padded, and returns the first non-blank result of at most 500,000 characters. All eight
     * attempts run eagerly. Invalid UTF-8 bytes become replacement characters rather than
     * failures.
     */
    private fun tryDecodeBase64(input: String): String? {
        val clean = input.replace(Regex(""), "")
        if (clean.isBlank()) return null
        // Pads to a multiple of four: a 10-character input gets two '=' characters, and a
        // 12-character input gets none.
        val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
        return listOfNotNull(
            runCatching { String(Base64.decode(clean, Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(Base64.decode(padded, Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(Base64.decode(clean, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(java.util.Base64.getDecoder().decode(clean), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(java.util.Base64.getDecoder().decode(padded), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(java.util.Base64.getUrlDecoder().decode(clean), Charsets.UTF_8) }.getOrNull(),
            runCatching { String(java.util.Base64.getUrlDecoder().decode(padded), Charsets.UTF_8) }.getOrNull()
        ).firstOrNull { it.length <= 500_000 && !it.isBlank() }
    }

    private fun decodeUrlIfNeeded(value: String): String? {
        // Text that already holds "://" is not URL-encoded: decoding it would alter its links' own escapes.
        if (!value.contains('%') && !value.contains('+') || value.contains("://")) return null
        // URLDecoder turns '+' into a space and throws on a malformed escape such as "%G1", which
        // makes this return null.
        return runCatching { URLDecoder.decode(value, "UTF-8") }.getOrNull()
    }

    /**
     * Splits the query into pairs and lowercases the keys. A later duplicate key overwrites an
     * earlier one, and pieces that don't split into exactly two parts are dropped.
     */
    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query.split(*charArrayOf())
            .mapNotNull { pair ->
                val parts = pair.split(*charArrayOf(), limit = 2)
                if (parts.size != 2) return@mapNotNull null
                parts[0].lowercase() to decodeUrl(parts[1])
            }
            .toMap()
    }

    /**
     * Null becomes an empty string, and a malformed escape returns the input unchanged instead of
     * throwing.
     */
    private fun decodeUrl(value: String?): String = value.orEmpty().let { raw ->
        runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
    }

    // Небезопасный TLS не разрешается никогда
    private fun sanitizeAllowInsecure(requested: Boolean): Boolean = false

    /**
     * Guesses a country from host prefixes, then from the host's last label, then from known
     * substrings, then from country codes or names in the name and host.
     */
    private object LocationResolver {
        private val countryMap = mapOf(
            "" to "Russia", "" to "", "" to "Germany", "" to "Netherlands",
            "" to "", "" to "France", "" to "Ukraine", "" to "Kazakhstan",
            "" to "Turkey", "" to "Poland", "" to "Finland", "" to "Sweden",
            "" to "Austria", "" to "Bulgaria", "ee" to "Estonia", "" to "Lithuania",
            "" to "Latvia", "" to "", "" to "Italy", "" to "Spain",
            "" to "Canada", "" to "Japan", "" to "", "" to "India"
        )
        private val manualMap = mapOf("" to "", "yandex" to "", "mail.ru" to "", "" to "", "storage.yandex" to "", "selectel" to "")

        fun resolve(name: String, host: String): CityInfo {
            // Joining name and host with a dot lets one substring test see both, e.g.
            // "berlin.x.example".
            val txt = "$name.$host".lowercase()
            if (host.startsWith("") || host.startsWith("217.16") || host.startsWith("87.250")) return mkInfo("", "Russia")

            // The last dot-separated label of the host is looked up as a country code, e.g. a host
            // ending in ".ee" yields EE and Estonia.
            host.substringAfterLast('.', "").lowercase().takeIf { countryMap.containsKey(it) }?.let {
                return mkInfo(it.uppercase(), countryMap[it]!!)
            }
            manualMap.forEach { (k, v) -> if (txt.contains(k)) return mkInfo(v.uppercase(), countryMap[v]!!) }
            // Map entries are checked in declaration order and the first hit wins. A code must be
            // next to a dot or surrounded by spaces, while a full country name may appear
            // anywhere, e.g. "Germany 1".
            countryMap.forEach { (code, name) ->
                if (txt.contains("$code.") || txt.contains(".$code") || txt.contains(" $code ")) return mkInfo(code.uppercase(), name)
                if (txt.contains(name.lowercase())) return mkInfo(code.uppercase(), name)
            }
            return mkInfo("", "Unknown")
        }
        /**
         * Passes the country name into both name slots of CityInfo and zero for both float
         * arguments.
         */
        private fun mkInfo(code: String, name: String) = CityInfo(name, code, name, 0f, 0f)
    }
}
