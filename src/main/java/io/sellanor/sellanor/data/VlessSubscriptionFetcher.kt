/*
 * Downloads a proxy subscription over HTTP and extracts traffic counters and display metadata from
 * its headers and body. fetch first checks a ten-minute in-memory cache, then probes a local SOCKS
 * port and tries OkHttp and HttpURLConnection routes in a fixed order, keeping the first payload
 * that arrives. fetchOnce decompresses the body, reads counters from the subscription-userinfo
 * header and builds metadata through parseMeta, where header values take precedence over anything
 * found in the body. extractMetaFromPayload scans the raw body, and its Base64-decoded form when
 * it looks encoded, with JSON, line-based and HTML parsers, then merges the first non-null value
 * for each field.
 */
package io.sellanor.sellanor.data

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import io.sellanor.sellanor.network.ByteArrayPool
import io.sellanor.sellanor.network.HttpClientProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object VlessSubscriptionFetcher {
    private const val TAG = "VlessFetcher"
    private const val USER_AGENT = ""

    private const val LOCAL_SOCKS_HOST = ""
    /**
     * Port of the local SOCKS endpoint; the same address is used for the reachability probe,
     * proxyClient and the proxied HttpURLConnection route.
     */
    private const val LOCAL_SOCKS_PORT = 10808
    /**
     * Connect timeout for the probe in milliseconds, kept short because the probe runs on every
     * cache miss before any download starts.
     */
    private const val LOCAL_SOCKS_PROBE_TIMEOUT_MS = 180
    /**
     * 10 * 60 * 1000 = 600000 ms, so a payload stored at minute 0 is served from the cache until
     * minute 10 and refetched after that.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L

    /**
     * Lazy, so the shared client is only obtained on the first fetch that misses the cache.
     */
    private val client by lazy {
        HttpClientProvider.client()
    }
    /**
     * Built with newBuilder from the base client, so it inherits that client's settings and only
     * adds a SOCKS proxy route for every call.
     */
    private val proxyClient by lazy {
        client.newBuilder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT)))
            .build()
    }

    /**
     * Keyed by the exact URL string, so two spellings of the same address are cached separately.
     * Entries are only written after a successful fetch and are overwritten, never removed.
     */
    private val cache = mutableMapOf<String, CacheEntry>()

    /**
     * Runs on the IO dispatcher. A cache hit younger than the TTL returns without any network or
     * probe work. If every route fails, it throws IllegalStateException, and nothing is cached, so
     * the next call tries the network again.
     */
    suspend fun fetch(urlString: String): VlessSubscriptionPayload = withContext(Dispatchers.IO) {
        val cached = cache[urlString]
        if (cached != null && System.currentTimeMillis() - cached.timestamp < CACHE_TTL_MS) {
            return@withContext cached.payload
        }

        Log.d(TAG, "Fetch start")
        val request = buildRequest(urlString)
        // The probe runs on every cache miss, so a proxy that starts or stops between calls
        // changes the route order of the next fetch.
        val hasLocalProxy = isLocalSocksProxyAvailable()
        if (hasLocalProxy) {
            Log.d(TAG, "Local core SOCKS detected, trying subscription fetch via active VPN server")
        }

        // With the proxy present, the order is OkHttp via SOCKS, HttpURLConnection via SOCKS,
        // OkHttp direct, then HttpURLConnection direct. Each runCatching turns an exception into
        // null after logging it, so the elvis chain moves on to the next route.
        val primary = if (hasLocalProxy) {
            runCatching { fetchOnce(proxyClient, request) }
                .onFailure { Log.w(TAG, "Proxy fetch failed", it) }
                .getOrNull()
                ?: runCatching { fetchViaJava(urlString, viaLocalSocks = true) }
                    .onFailure { Log.w(TAG, "Proxy Java fetch failed", it) }
                    .getOrNull()
                ?: runCatching { fetchOnce(client, request) }
                    .onFailure { Log.w(TAG, "Direct fetch fallback failed", it) }
                    .getOrNull()
                ?: runCatching { fetchViaJava(urlString, viaLocalSocks = false) }
                    .onFailure { Log.w(TAG, "Direct Java fetch fallback failed", it) }
                    .getOrNull()
        } else {
            // Without a reachable proxy, only the two direct routes are tried, OkHttp first.
            runCatching { fetchOnce(client, request) }
                .onFailure { Log.w(TAG, "Primary fetch failed", it) }
                .getOrNull()
                ?: runCatching { fetchViaJava(urlString, viaLocalSocks = false) }
                    .onFailure { Log.w(TAG, "Java fetch failed", it) }
                    .getOrNull()
        }

        val payload = primary ?: throw IllegalStateException("Unable to fetch subscription")
        // The timestamp is taken after the download finishes, so the TTL counts from completion,
        // not from the start of the request.
        cache[urlString] = CacheEntry(payload = payload, timestamp = System.currentTimeMillis())
        Log.d(TAG, "Fetch success, body length=${payload.body.length}")
        payload
    }

    /**
     * Setting Accept-Encoding by hand turns off OkHttp's transparent gzip handling, which is why
     * fetchOnce decompresses the bytes itself.
     */
    private fun buildRequest(urlString: String): Request {
        val effectiveUserAgent = USER_AGENT
        
        return Request.Builder()
            .url(urlString)
            .get()
            .header("Accept-Encoding", "gzip, deflate")
            .header("User-Agent", effectiveUserAgent)
            .header("Connection", "keep-alive")
            .build()
    }

    private fun fetchOnce(
        client: OkHttpClient,
        request: Request
    ): VlessSubscriptionPayload {
        // use closes the response and its body on every exit path, including the throws below.
        FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (response.code == 403) throw IllegalStateException("HTTP 403 (forbidden)")
            if (response.code == 429) throw IllegalStateException("HTTP 429 (rate limited)")
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val bodyBytes = response.body?.bytes() ?: throw IllegalStateException("Empty body")
            // Gzip is chosen either by the header or by the magic bytes, so a body starting 0x1F
            // 0x8B with no Content-Encoding is still gunzipped. Deflate is only used when the
            // header says so.
            val decompressed = when {
                response.header("Content-Encoding")?.lowercase() == "gzip" -> bodyBytes.gunzip()
                bodyBytes.startsWithGzip() -> bodyBytes.gunzip()
                response.header("Content-Encoding")?.lowercase() == "deflate" -> bodyBytes.inflate()
                else -> bodyBytes
            }
            val body = decompressed.toString(Charsets.UTF_8)
            // When neither header is present, remoteInfo stays null. A present header that yields
            // no numeric field also gives null, through parseUserInfo.
            val headerInfo = response.header("subscription-userinfo")
                ?: response.header("Subscription-Userinfo")
            val parsed = headerInfo?.let { parseUserInfo(it) }
            // Metadata is only built on this route; fetchViaJava returns a payload without it.
            val meta = parseMeta(response, body)
            Log.d(TAG, "fetchOnce ok length=${body.length} headerInfo=${parsed != null}")
            return VlessSubscriptionPayload(body = body, remoteInfo = parsed, meta = meta)
        }
    }

    /**
     * Fallback route using HttpURLConnection, with an 8-second connect timeout and an 8-second
     * read timeout. An HTTP error status makes inputStream throw IOException, so failures still
     * reach fetch's runCatching. It never sets remoteInfo or meta.
     */
    private fun fetchViaJava(urlString: String, viaLocalSocks: Boolean = false): VlessSubscriptionPayload {
        val url = URL(urlString)
        val connection = if (viaLocalSocks) {
            FirebasePerfUrlConnection.instrument(
                url.openConnection(
                    Proxy(Proxy.Type.SOCKS, InetSocketAddress(LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT))
                )
            ) as URLConnection
        } else {
            FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
        }
        // Only HTTP and HTTPS connections are accepted; any other URL scheme throws here and
        // counts as a failed route.
        val httpConnection = when (connection) {
            is HttpsURLConnection -> connection
            is HttpURLConnection -> connection
            else -> throw IllegalStateException("Unsupported connection")
        }
        httpConnection.setRequestProperty("User-Agent", USER_AGENT)
        httpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate")
        httpConnection.connectTimeout = 8000
        httpConnection.readTimeout = 8000
        // Unlike fetchOnce, decompression is chosen only from the Content-Encoding header, with no
        // magic-byte check.
        val body = httpConnection.inputStream.use { input ->
            val stream = when (httpConnection.contentEncoding?.lowercase()) {
                "gzip" -> GZIPInputStream(input)
                "deflate" -> InflaterInputStream(input)
                else -> input
            }
            stream.readAll()
        }
        return VlessSubscriptionPayload(body = body, remoteInfo = null, meta = null)
    }

    /**
     * Succeeds if a plain TCP connect completes within the probe timeout. It does not check that
     * the listener actually speaks SOCKS.
     */
    private fun isLocalSocksProxyAvailable(): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(LOCAL_SOCKS_HOST, LOCAL_SOCKS_PORT),
                    LOCAL_SOCKS_PROBE_TIMEOUT_MS
                )
            }
        }.isSuccess
    }

    /**
     * Parses semicolon-separated key=value pairs. For example, "upload=10; download=20; total=abc"
     * gives upload 10, download 20 and total null. Returns null when no recognised key carries a
     * number, so an empty SubscriptionRemoteInfo is never built.
     */
    private fun parseUserInfo(header: String): SubscriptionRemoteInfo? {
        if (header.isBlank()) return null
        val parts = header.split(";").map { it.trim() }.filter { it.contains("=") }
        if (parts.isEmpty()) return null
        var upload: Long? = null
        var download: Long? = null
        var total: Long? = null
        var expire: Long? = null
        for (part in parts) {
            // Keys are lowercased, so "Upload=5" counts as upload. If a key appears twice, the
            // later pair overwrites the earlier one.
            val key = part.substringBefore("=", "").trim().lowercase()
            // A non-numeric value becomes null and still overwrites any earlier value for the same
            // key.
            val value = part.substringAfter("=", "").trim().toLongOrNull()
            when (key) {
                "upload" -> upload = value
                "download" -> download = value
                "total" -> total = value
                "expire" -> expire = value
            }
        }
        if (upload == null && download == null && total == null && expire == null) return null
        return SubscriptionRemoteInfo(
            uploadBytes = upload,
            downloadBytes = download,
            totalBytes = total,
            expireSeconds = expire
        )
    }

    /**
     * For each field, the header value wins over the body value. The avatar falls back last to a
     * userpic URL derived from the header's Telegram link.
     */
    private fun parseMeta(response: Response, body: String): SubscriptionMeta? {
        // The first non-blank decoded header among these names becomes the title. If none is
        // present, the filename from Content-Disposition is used.
        val headerTitle = response.headerValue(
            "profile-title",
            "Profile-Title",
            "profile-name",
            "Profile-Name",
            "subscription-title",
            "Subscription-Title",
            "subscription-name",
            "Subscription-Name",
            "x-subscription-title",
            "X-Subscription-Title",
            "x-subscription-name",
            "X-Subscription-Name"
        ) ?: parseContentDispositionTitle(response.header("Content-Disposition"))

        val headerDescription = response.headerValue(
            "profile-description",
            "Profile-Description",
            "profile-message",
            "Profile-Message",
            "profile-remark",
            "Profile-Remark",
            "subscription-description",
            "Subscription-Description",
            "subscription-message",
            "Subscription-Message",
            "x-profile-description",
            "X-Profile-Description",
            "announce",
            "Announce",
            "announcement",
            "Announcement",
            "profile-announce",
            "Profile-Announce",
            "subscription-announce",
            "Subscription-Announce"
        )

        val headerAvatar = response.headerValue(
            "profile-avatar",
            "Profile-Avatar",
            "subscription-avatar",
            "Subscription-Avatar",
            "x-profile-avatar",
            "X-Profile-Avatar",
            "x-subscription-avatar",
            "X-Subscription-Avatar",
            "profile-icon",
            "Profile-Icon",
            "subscription-icon",
            "Subscription-Icon",
            "x-profile-icon",
            "X-Profile-Icon",
            "x-subscription-icon",
            "X-Subscription-Icon",
            "profile-image",
            "Profile-Image",
            "subscription-image",
            "Subscription-Image",
            "profile-avatar-url",
            "Profile-Avatar-Url",
            "subscription-avatar-url",
            "Subscription-Avatar-Url",
            "profile-icon-url",
            "Profile-Icon-Url",
            "subscription-icon-url",
            "Subscription-Icon-Url",
            "profile-logo",
            "Profile-Logo",
            "subscription-logo",
            "Subscription-Logo",
            "profile-logo-url",
            "Profile-Logo-Url",
            "subscription-logo-url",
            "Subscription-Logo-Url"
        )

        // The link is normalised before it is used, so a bare handle or a scheme-less value is
        // turned into an https URL.
        val headerTelegram = normalizeTelegramLink(response.headerValue(
            "profile-telegram",
            "Profile-Telegram",
            "subscription-telegram",
            "Subscription-Telegram",
            "profile-telegram-url",
            "Profile-Telegram-Url",
            "subscription-telegram-url",
            "Subscription-Telegram-Url",
            "telegram",
            "Telegram",
            "telegram-url",
            "Telegram-Url",
            "x-telegram-url",
            "X-Telegram-Url",
            "x-profile-telegram",
            "X-Profile-Telegram",
            "support-url",
            "Support-Url",
            "support_url",
            "Support_Url",
            "x-support-url",
            "X-Support-Url"
        ))

        val headerTelegramAvatar = telegramAvatarUrl(headerTelegram)

        // The body is parsed even when the headers already supplied every field; its values are
        // only used where a header value is null.
        val bodyMeta = extractMetaFromPayload(body)
        val title = headerTitle ?: bodyMeta?.title
        val description = headerDescription ?: bodyMeta?.description
        // Avatar precedence is header, then body, then the Telegram userpic derived from the
        // header link.
        val avatar = headerAvatar ?: bodyMeta?.avatarUrl ?: headerTelegramAvatar
        val telegram = headerTelegram ?: bodyMeta?.telegramUrl

        return SubscriptionMeta(
            title = title,
            description = description,
            avatarUrl = avatar,
            telegramUrl = telegram
        ).normalized()
    }

    /**
     * timestamp holds epoch milliseconds from System.currentTimeMillis, which fetch compares
     * against CACHE_TTL_MS.
     */
    data class CacheEntry(
        val payload: VlessSubscriptionPayload,
        val timestamp: Long
    )

    /**
     * Public, so a body stored earlier can be re-parsed without a network call. Returns null for a
     * blank body. For each field, the raw body's value wins over the decoded one, and within each
     * form JSON beats line-based parsing, which beats HTML.
     */
    fun extractMetaFromPayload(body: String): SubscriptionMeta? {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return null
        
        // Helper to parse a single body string
        fun parseBody(content: String): Triple<String?, String?, String?> {
            val json = parseMetaFromJson(content)
            val text = parseMetaFromBody(content)
            val html = parseMetaFromHtml(content)
            
            val t = json?.title ?: text?.title ?: html?.title
            val d = json?.description ?: text?.description ?: html?.description
            val a = json?.avatarUrl ?: text?.avatarUrl ?: html?.avatarUrl
            return Triple(t, d, a)
        }

        val (pTitle, pDesc, pAvatar) = parseBody(trimmed)
        /**
         * Decoding is only attempted when the body looks like Base64 (at least 80 characters, 95%
         * from the Base64 alphabet); otherwise the decoded triple is all null.
         */
        val decoded = decodeBodyIfBase64(trimmed)
        val (dTitle, dDesc, dAvatar) = if (decoded != null) parseBody(decoded) else Triple(null, null, null)

        val finalTitle = pTitle ?: dTitle
        val finalDesc = pDesc ?: dDesc
        val finalAvatar = pAvatar ?: dAvatar
        
        /**
         * The parsers run again here because parseBody's Triple drops the Telegram field, which
         * has to be recovered with the same precedence.
         */
        val json = parseMetaFromJson(trimmed)
        val text = parseMetaFromBody(trimmed)
        val html = parseMetaFromHtml(trimmed)
        val decodedJson = decoded?.let { parseMetaFromJson(it) }
        val decodedText = decoded?.let { parseMetaFromBody(it) }
        val decodedHtml = decoded?.let { parseMetaFromHtml(it) }

        val finalTelegram = normalizeTelegramLink(
            json?.telegramUrl ?: text?.telegramUrl ?: html?.telegramUrl ?: 
            decodedJson?.telegramUrl ?: decodedText?.telegramUrl ?: decodedHtml?.telegramUrl
        )

        return SubscriptionMeta(
            title = finalTitle,
            description = finalDesc,
            avatarUrl = finalAvatar ?: telegramAvatarUrl(finalTelegram),
            telegramUrl = finalTelegram
        ).normalized()
    }

    /**
     * Names are tried in the given order. A missing header is skipped, and so is one that decodes
     * to blank text, so a later name can still supply the value.
     */
    private fun okhttp3.Response.headerValue(vararg names: String): String? {
        for (name in names) {
            val raw = header(name) ?: continue
            val value = decodeHeaderValue(raw).trim()
            if (value.isNotBlank()) return value
        }
        return null
    }

    /**
     * The RFC 5987 form filename* is preferred over the plain filename. In filename*=UTF-8''abc,
     * only abc is captured, without the charset prefix. The captured text is then passed through
     * decodeHeaderValue.
     */
    private fun parseContentDispositionTitle(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val starMatch = Regex("filename\\*=(?:UTF-8''|utf-8'')?([^;]+)")
            .find(value)
            ?.groupValues
            ?.getOrNull(1)
        val plainMatch = Regex("filename=\"?([^\";]+)\"?")
            .find(value)
            ?.groupValues
            ?.getOrNull(1)
        val raw = starMatch ?: plainMatch ?: return null
        return decodeHeaderValue(raw).trim()
    }

    /**
     * Base64 decoding is tried first and wins if it yields mostly printable text. Otherwise the
     * value is URL-decoded when it contains '%' or '+'. A URL-decoding error leaves the trimmed
     * value unchanged.
     */
    private fun decodeHeaderValue(raw: String): String {
        var value = raw.trim()
        val decodedBase64 = decodeMaybeBase64(value)
        if (!decodedBase64.isNullOrBlank()) return decodedBase64
        if (value.contains('%') || value.contains('+')) {
            runCatching {
                value = URLDecoder.decode(value, Charsets.UTF_8.name())
            }
        }
        return value
    }

    private fun decodeMaybeBase64(raw: String): String? {
        // An optional base64: marker in either casing is stripped before decoding.
        val clean = raw.removePrefix("base64:")
            .removePrefix("BASE64:")
            .trim()
        if (clean.isBlank()) return null
        val decoded = decodeBase64Value(clean) ?: return null
        return if (decoded.isMostlyPrintable()) decoded else null
    }

    /**
     * Tries the standard alphabet first, then the URL-safe alphabet without line wrapping. Returns
     * null only when both throw.
     */
    private fun decodeBase64Value(value: String): String? {
        return runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrElse {
            runCatching {
                String(Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
            }.getOrNull()
        }
    }

    /**
     * Used to reject Base64 decodes that produce binary noise.
     */
    private fun String.isMostlyPrintable(): Boolean {
        if (isBlank()) return false
        var printable = 0
        for (ch in this) {
            if (ch.isLetterOrDigit() || ch.isWhitespace() || "".contains(ch)) {
                printable++
            }
        }
        // The threshold is 60%: with 10 characters, 6 counted ones pass (0.6) and 5 fail (0.5).
        return printable.toFloat() / length.toFloat() >= 0.6f
    }

    /**
     * org.json's optString returns an empty string for a missing key, so the result is never null
     * but can be blank when neither the keys nor the fallback key hold text.
     */
    private fun JSONObject.firstNonBlankOptString(keys: List<String>, fallback: String): String {
        return keys.map { optString(it) }.firstOrNull { it.isNotBlank() } ?: optString(fallback)
    }

    /**
     * Only text starting with '{' or '[' is tried. Malformed JSON or a tree with no metadata
     * yields null.
     */
    private fun parseMetaFromJson(body: String): SubscriptionMeta? {
        val trimmed = body.trim()
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return null
        val payload = runCatching {
            when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                else -> JSONObject(trimmed)
            }.visit()
        }.getOrNull() ?: return null
        return payload.normalized()
    }

    /**
     * Reads only this object's own keys; values in nested objects are collected by visit.
     */
    private fun JSONObject.extract(): SubscriptionMeta? {
        val title = firstNonBlankOptString(listOf("title", "name", "profile", "remark", "remarks"), "")
        val description = firstNonBlankOptString(
            listOf(
                "description", "desc", "comment", "note", "info", "message", "msg", "notice",
                "announcement", "announce", "banner", "promo", "bonus", "reward", "invite",
                "text", "subtitle", "details"
            ),
            "details"
        )
        val avatar = firstNonBlankOptString(
            listOf(
                "avatar", "icon", "logo", "image", "", "photo", "avatar_url", "icon_url",
                "logo_url", "image_url", "photo_url", "avatarUrl", "iconUrl", "logoUrl",
                "imageUrl", "photoUrl"
            ),
            "photoUrl"
        )
        val telegram = normalizeTelegramLink(firstNonBlankOptString(
            listOf(
                "telegram", "", "telegram_url", "tg_url", "telegramUrl", "tgUrl",
                "telegram-link", "telegramLink", "support-url", "support_url", "supportUrl",
                "support", "contact"
            ),
            "contact"
        ))
        // A blank avatar is replaced by the userpic derived from the Telegram link, which itself
        // may be null.
        val avatarFinal = avatar.ifBlank { telegramAvatarUrl(telegram) }
        return SubscriptionMeta(
            title = title,
            description = description,
            avatarUrl = avatarFinal,
            telegramUrl = telegram
        ).normalized()
    }

    /**
     * Merges field by field, and first wins: a field from second is only used where first has
     * null.
     */
    private fun mergeMeta(first: SubscriptionMeta?, second: SubscriptionMeta?): SubscriptionMeta? {
        if (first == null) return second?.normalized()
        if (second == null) return first.normalized()
        return SubscriptionMeta(
            title = first.title ?: second.title,
            description = first.description ?: second.description,
            avatarUrl = first.avatarUrl ?: second.avatarUrl,
            telegramUrl = first.telegramUrl ?: second.telegramUrl
        ).normalized()
    }

    /**
     * Walks the JSON tree depth-first, giving up below depth 8 (the root is depth 0, so nodes at
     * depth 9 return null). An object's own fields come first, then its children in key order.
     * Primitives yield null.
     */
    private fun Any?.visit(depth: Int = 0): SubscriptionMeta? {
        if (this == null || depth > 8) return null
        return when (this) {
            is JSONObject -> {
                var merged: SubscriptionMeta? = extract()
                val keys = keys()
                while (keys.hasNext()) {
                    val child = opt(keys.next())
                    merged = mergeMeta(merged, child.visit(depth + 1))
                    // Stops scanning children once all four fields are filled, since later values
                    // could never replace them.
                    if (merged?.title != null && merged.description != null && merged.avatarUrl != null && merged.telegramUrl != null) break
                }
                merged
            }
            is JSONArray -> {
                var merged: SubscriptionMeta? = null
                // Only the first 40 elements of an array are examined, to bound the work on large
                // lists.
                val max = minOf(length(), 40)
                repeat(max) { index ->
                    merged = mergeMeta(merged, opt(index).visit(depth + 1))
                    // Because repeat is inline, this return exits visit itself as soon as all four
                    // fields are set.
                    if (merged?.title != null && merged?.description != null && merged?.avatarUrl != null && merged?.telegramUrl != null) return merged
                }
                merged
            }
            else -> null
        }
    }

    /**
     * Reads "key: value" or "key=value" lines from the first 60 lines only. The first match wins
     * for each field. If no description key is found, the first suitable comment line is used as
     * the description.
     */
    private fun parseMetaFromBody(body: String): SubscriptionMeta? {
        // Keys recognised in "key: value" / "key=value" lines
        val metaKeys = setOf(
            "profile", "name", "title",
            "description", "desc", "remark", "comment", "note", "info", "message", "msg", "announce", "announcement",
            "notice", "subtitle", "banner", "promo", "bonus", "reward", "invite", "text", "details",
            "avatar", "icon", "logo", "image", "photo",
            "avatar_url", "avatarurl", "icon_url", "iconurl", "logo_url", "logourl", "image_url", "imageurl", "photo_url", "photourl", "pic",
            "telegram", "telegram_url", "tg_url", "telegramurl", "tgurl", "telegram_link", "telegramlink", "tg",
            "support-url", "support_url", "supporturl", "support", "support_link", "supportlink"
        )
        
        var title: String? = null
        var description: String? = null
        var avatarUrl: String? = null
        var telegramUrl: String? = null

        val lines = body.lineSequence().map { it.trim() }.take(60).toList()
        
        lines.forEach { line ->
            val trimmed = line.trimStart(*charArrayOf()).trim()
            if (trimmed.isBlank()) return@forEach
            // The key is the text before the first ':' and then before the first '=', lowercased.
            // For example, "Title: My VPN" gives key title and value "My VPN".
            val key = trimmed.substringBefore(":").substringBefore("=").trim().lowercase()
            // The value is taken after the first colon, or after the first '=' when nothing
            // non-blank follows a colon.
            val value = trimmed.substringAfter(":", "").ifBlank { trimmed.substringAfter("=", "") }.trim()
            
            // Lines whose key is not in metaKeys, or whose value is blank, are ignored.
            if (value.isNotBlank() && metaKeys.contains(key)) {
                when {
                    key in setOf(
                        "description", "desc", "remark", "comment", "note", "info", "message", "msg", "announce", "announcement",
                        "notice", "subtitle", "banner", "promo", "bonus", "reward", "invite", "text", "details"
                    ) -> {
                        if (description == null) description = value
                    }
                    key in setOf("profile", "name", "title") -> {
                        if (title == null) title = value
                    }
                    key in setOf(
                        "avatar", "icon", "logo", "image", "photo", "avatar_url", "avatarurl",
                        "icon_url", "iconurl", "logo_url", "logourl", "image_url", "imageurl", "photo_url", "photourl", "pic"
                    ) -> {
                        if (avatarUrl == null) avatarUrl = value
                    }
                    // Only keys already found in metaKeys reach this branch, so it catches the
                    // remaining telegram, tg and support variants.
                    key.contains("telegram") || key.contains("support") || key == "tg" || key == "tg_url" || key == "telegram_url" || key == "telegramurl" || key == "tgurl" || key == "telegram_link" || key == "telegramlink" -> {
                        if (telegramUrl == null) telegramUrl = value
                    }
                }
            }
        }
        
        // If not found by key, look for plain comment lines as description
        if (description == null) {
            // Only lines starting with #, ;, ! or // are considered. Candidates shorter than three
            // characters, or containing "://", are skipped.
            val foundPlainComment = lines
                .firstOrNull { candidate ->
                    val t = candidate.trim()
                    if (!t.startsWith("#") && !t.startsWith(";") && !t.startsWith("!") && !t.startsWith("//")) {
                        return@firstOrNull false
                    }
                    val stripped = t.trimStart(*charArrayOf()).trim()
                    // Skip very short comments and lines that look like links
                    stripped.length >= 3 && !stripped.contains("://") && !Regex("").matches(stripped)
                }
            if (foundPlainComment != null) {
                description = foundPlainComment.trimStart(*charArrayOf()).trim()
            }
        }
        
        // The Telegram value is normalised before being used to derive an avatar, so a handle
        // still produces a usable URL.
        telegramUrl = normalizeTelegramLink(telegramUrl)
        avatarUrl = avatarUrl ?: telegramAvatarUrl(telegramUrl)
        return SubscriptionMeta(title, description, avatarUrl, telegramUrl).normalized()
    }

    /**
     * Runs only when the lowercased body contains <html, <meta or <title; otherwise returns null
     * without running any regex.
     */
    private fun parseMetaFromHtml(body: String): SubscriptionMeta? {
        val lower = body.lowercase()
        if (!lower.contains("<html") && !lower.contains("<meta") && !lower.contains("<title")) return null
        val title = Regex("(?is)<title[^>]*>(.*?)</title>")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { stripHtml(it) }
        // The description falls back from the plain meta name to the Open Graph tag and then the
        // Twitter tag. The avatar uses the reverse priority, Open Graph first.
        val description = findMetaContent(body, "description")
            ?: findMetaContent(body, "og:description")
            ?: findMetaContent(body, "twitter:description")
        val avatar = findMetaContent(body, "og:image")
            ?: findMetaContent(body, "twitter:image")
            ?: findMetaContent(body, "image")
        val telegram = normalizeTelegramLink(
            findMetaContent(body, "telegram")
                ?: findMetaContent(body, "")
                ?: findMetaContent(body, "telegram:url")
                ?: findMetaContent(body, "telegram_url")
                ?: findMetaContent(body, "support-url")
                ?: findMetaContent(body, "support_url")
                ?: findMetaContent(body, "contact:telegram")
        )
        val finalDescription = description?.let { stripHtml(it) }
        val finalAvatar = avatar ?: telegramAvatarUrl(telegram)
        return SubscriptionMeta(
            title = title,
            description = finalDescription,
            avatarUrl = finalAvatar,
            telegramUrl = telegram
        ).normalized()
    }

    private fun normalizeTelegramLink(value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("", ignoreCase = true) -> "https://${trimmed}"
            trimmed.startsWith("@") -> "https://t.me/" + trimmed.removePrefix("@")
            trimmed.contains("telegram.me/", ignoreCase = true) || trimmed.contains("telegram.org/", ignoreCase = true) -> "https://${trimmed.removePrefix("http://").removePrefix("https://")}"
            else -> "https://t.me/" + trimmed.removePrefix("@")
        }
    }

    private fun telegramAvatarUrl(url: String?): String? {
        val normalized = normalizeTelegramLink(url) ?: return null
        val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
        val host = uri.host?.lowercase().orEmpty()
        if (!host.contains("") && !host.contains("telegram.me") && !host.contains("telegram.org")) return null
        val segment = uri.pathSegments.firstOrNull()?.trim()?.trimStart(*charArrayOf()) ?: return null
        if (segment.isBlank()) return null
        return "https://t.me/i/userpic/320/$segment.jpg"
    }

    /**
     * Two patterns cover both attribute orders, name or property before content and the reverse.
     * The first non-blank captured value is returned.
     */
    private fun findMetaContent(html: String, nameOrProperty: String): String? {
        val patterns = listOf(
            """(?is)<meta[^>]+(?:name|property)=["']$nameOrProperty["'][^>]+content=["'](.*?)["']""",
            """(?is)<meta[^>]+content=["'](.*?)["'][^>]+(?:name|property)=["']$nameOrProperty"""
        )
        for (pattern in patterns) {
            val match = Regex(pattern).find(html)?.groupValues?.getOrNull(1)?.trim()
            if (!match.isNullOrBlank()) return match
        }
        return null
    }

    private fun stripHtml(value: String): String {
        return value
            .replace(Regex(""), " ")
            .trim()
            .decodeHtmlEntities()
    }

    private fun String.decodeHtmlEntities(): String {
        return replace("", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("", "<")
            .replace("", ">")
            .replace("", " ")
            .replace(Regex(""), " ")
            .trim()
    }

    /**
     * Requires at least 80 characters, with at least 95% of them in the standard or URL-safe
     * Base64 alphabet. For example, 100 characters with 4 outside it give 0.96 and pass; 6 outside
     * give 0.94 and fail.
     */
    private fun decodeBodyIfBase64(body: String): String? {
        val compact = body.trim().replace(Regex(""), "")
        if (compact.length < 80) return null
        val base64Chars = compact.count { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' || it == '-' || it == '_' }
        if (base64Chars.toFloat() / compact.length.toFloat() < 0.95f) return null
        val normalized = compact
        // Pads to a multiple of 4: a length of 82 gives 82 % 4 = 2, so two '=' are added, while a
        // length of 80 gets none.
        val padded = normalized + "=".repeat((4 - (normalized.length % 4)) % 4)
        val decoded = decodeBase64Value(padded) ?: decodeBase64Value(normalized) ?: return null
        // The decoded text must be longer than 20 characters and mostly printable; otherwise the
        // body is treated as not encoded.
        return decoded.takeIf { it.length > 20 && it.isMostlyPrintable() }
    }

    private fun ByteArray.startsWithGzip(): Boolean {
        // Checks the two-byte gzip magic number, 0x1F followed by 0x8B.
        return size >= 2 && this[0] == 0x1F.toByte() && this[1] == 0x8B.toByte()
    }

    private fun ByteArray.gunzip(): ByteArray {
        ByteArrayInputStream(this).use { input ->
            GZIPInputStream(input).use { gzip ->
                return gzip.readAllBytesSafely()
            }
        }
    }

    private fun ByteArray.inflate(): ByteArray {
        ByteArrayInputStream(this).use { input ->
            InflaterInputStream(input).use { inflater ->
                return inflater.readAllBytesSafely()
            }
        }
    }

    /**
     * The pooled buffer is returned in finally even when reading throws. Both the output and this
     * stream are closed there too.
     */
    private fun InputStream.readAllBytesSafely(): ByteArray {
        val buffer = ByteArrayPool.borrow()
        val output = ByteArrayOutputStream()
        try {
            var read = this.read(buffer)
            while (read > 0) {
                output.write(buffer, 0, read)
                read = this.read(buffer)
            }
            return output.toByteArray()
        } finally {
            ByteArrayPool.recycle(buffer)
            output.close()
            this.close()
        }
    }

    /**
     * Same read loop as readAllBytesSafely, but it decodes the collected bytes as UTF-8 into a
     * String.
     */
    private fun InputStream.readAll(): String {
        val buffer = ByteArrayPool.borrow()
        val output = java.io.ByteArrayOutputStream()
        try {
            var read = this.read(buffer)
            while (read > 0) {
                output.write(buffer, 0, read)
                read = this.read(buffer)
            }
            return output.toString(Charsets.UTF_8.name())
        } finally {
            ByteArrayPool.recycle(buffer)
            output.close()
            this.close()
        }
    }
}
