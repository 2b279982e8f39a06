/*
 * Looks up the public IP, either directly or through the local SOCKS proxy. A fresh cached value
 * is served first. On a miss it queries three public services in turn and caches the first usable
 * answer in the view model's proxy or network slot. If every service fails, it falls back to the
 * stored entry, and for proxy lookups only when that entry matches the current server.
 */
package io.sellanor.sellanor

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.sellanor.sellanor.ProfileViewModel.IpCache
import io.sellanor.sellanor.ProfileViewModel.IpEndpoint
import io.sellanor.sellanor.ProfileViewModel.IpLookup
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.CacheControl
import okhttp3.Request
import org.json.JSONObject

internal class PublicIpFetcher(
    private val forceRefresh: Boolean,
    private val useProxy: Boolean,
    private val model: ProfileViewModel,
    private val serverId: String
) {
    suspend operator fun invoke(scope: CoroutineScope): IpLookup? {
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            val cache = if (useProxy) model.cachedProxyIp else model.cachedNetworkIp
            // A proxy entry is reused only when it was stored for this serverId. Entries at or
            // past ipCacheTtlMillis, or with a blank IP, fall through to a network lookup.
            if (
                cache != null &&
                (!useProxy || cache.serverId == serverId) &&
                now - cache.timestamp < model.ipCacheTtlMillis &&
                cache.ip.isNotBlank()
            ) {
                return IpLookup(cache.ip, cache.country)
            }
        }
        // The list order sets priority. Each parser returns null when the body gives nothing
        // usable.
        val providers = listOf(
            IpEndpoint("https://api.ipify.org?format=json") { ipLookupFromIpify(it) },
            IpEndpoint("https://api.myip.com") { ipLookupFromMyIp(it) },
            IpEndpoint("https://ifconfig.me/ip") { body ->
                val ip = body.trim()
                if (ip.isBlank()) null else IpLookup(ip, null)
            }
        )
        // Built per call from the shared client, so these 4-second limits and the proxy stay local
        // to this lookup.
        val proxyClient = model.appContainer.httpClientFactory.client().newBuilder()
            .callTimeout(4, TimeUnit.SECONDS)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .apply {
                if (useProxy) {
                    // Route through the local SOCKS proxy
                    proxy(
                        Proxy(
                            Proxy.Type.SOCKS,
                            InetSocketAddress("127.0.0.1", 10808)
                        )
                    )
                }
            }
            .build()
        // FORCE_NETWORK plus the no-cache headers keep any HTTP cache from answering, so the IP
        // reflects the current route.
        providers.forEach { provider ->
            val request = Request.Builder()
                .url(provider.url)
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .header("Expires", "0")
                .header("Connection", "keep-alive")
                .build()
            // A failed call moves on to the next provider instead of ending the lookup.
            val response = try {
                FirebasePerfOkHttpClient.execute(proxyClient.newCall(request))
            } catch (e: Exception) {
                return@forEach
            }
            // Body-read or parse errors also move on; use closes the response either way.
            val result = try {
                response.use { resp ->
                    val body = resp.body?.string().orEmpty()
                    provider.parser(body)
                }
            } catch (e: Exception) {
                return@forEach
            }
            // This blank check also catches ipify bodies without an ip field, since that parser
            // does not reject them.
            if (result != null && !result.ip.isNullOrBlank()) {
                val cacheEntry = IpCache(
                    ip = result.ip,
                    country = result.countryCode,
                    timestamp = System.currentTimeMillis(),
                    serverId = if (useProxy) serverId else null
                )
                if (useProxy) {
                    model.cachedProxyIp = cacheEntry
                } else {
                    model.cachedNetworkIp = cacheEntry
                }
                return result
            }
        }
        // All providers failed: fall back to any cached value regardless of age
        val fallback = if (useProxy) model.cachedProxyIp else model.cachedNetworkIp
        // Example: with useProxy true and an entry stored for server A, a lookup for server B
        // returns null.
        return fallback?.takeIf { if (useProxy) it.serverId == serverId else true }
            ?.let { IpLookup(it.ip, it.country) }
    }

    private fun ipLookupFromIpify(body: String): IpLookup? {
        // optString gives an empty string when ip is absent.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val ip = json.optString("ip")
        return IpLookup(ip, null)
    }

    private fun ipLookupFromMyIp(body: String): IpLookup? {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val ip = json.optString("ip")
        // cc becomes the country code and can be empty when missing.
        val country = json.optString("cc")
        return if (ip.isBlank()) null else IpLookup(ip, country)
    }
}
