package io.sellanor.sellanor.network

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * OkHttpClientهای مشترک با کش DNS: یکی مستقیم و یکی از طریق SOCKS محلی روی
 * پورت 10808. اگه DNS سیستم جواب نده، از DoH استفاده می‌شه.
 */
object HttpClientProvider {
    private const val DNS_TTL_MS = 2 * 60 * 1000L
    private const val MAX_DNS_CACHE_ENTRIES = 256

    @Volatile private var appContext: Context? = null

    private val dnsLock = Any()
    /**
     * Passing true as the third argument makes the map access-ordered, so it works as an LRU
     * cache. Reads move an entry to the end, and removeEldestEntry drops the least recently used
     * host when a 257th one is inserted.
     */
    private val dnsCache = object : LinkedHashMap<String, DnsEntry>(MAX_DNS_CACHE_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DnsEntry>?): Boolean {
            return size > MAX_DNS_CACHE_ENTRIES
        }
    }

    private val connectionPool = ConnectionPool(12, 5, TimeUnit.MINUTES)

    private val cachedDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val now = System.currentTimeMillis()
            synchronized(dnsLock) {
                // An entry stored at t=0 is served until t=119999 ms. After that the host is
                // resolved again, but the old entry is replaced only if the new lookup returns
                // addresses.
                dnsCache[hostname]?.takeIf { now - it.timestamp < DNS_TTL_MS }?.let {
                    return it.addresses
                }
            }
            // The lock is released during network lookups, so two threads may resolve the same
            // host at once, and the later write wins. An empty result is not cached, so the next
            // call tries again.
            val resolved = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrElse { emptyList() }
                .takeIf { it.isNotEmpty() }
                ?: runDohLookup(hostname)
            if (resolved.isNotEmpty()) {
                synchronized(dnsLock) {
                    dnsCache[hostname] = DnsEntry(resolved, now)
                }
            }
            return resolved
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private val sharedClient: OkHttpClient by lazy {
        baseBuilder()
            .dns(cachedDns)
            .cache(buildCache())
            .build()
    }

    /**
     * Reuses the direct client's Cache object; when that is null because init had not run, this
     * client has no cache either.
     */
    private val vpnClient: OkHttpClient by lazy {
        baseBuilder()
            .dns(cachedDns)
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)))
            .cache(sharedClient.cache)
            .build()
    }

    fun client(): OkHttpClient = sharedClient

    fun vpnClient(): OkHttpClient = vpnClient

    private fun baseBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectionPool(connectionPool)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
            .retryOnConnectionFailure(true)
            .pingInterval(10, TimeUnit.SECONDS)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
    }

    private val dohResolvers: List<DnsOverHttps> by lazy {
        listOf(
            DohEndpoint(
                url = "https://1.1.1.1/dns-query",
                bootstrapIps = listOf("1.1.1.1", "1.0.0.1")
            ),
            DohEndpoint(
                url = "https://dns.google/dns-query",
                bootstrapIps = listOf("8.8.8.8", "8.8.4.4")
            ),
            DohEndpoint(
                url = "https://dns.quad9.net/dns-query",
                bootstrapIps = listOf("9.9.9.9", "149.112.112.112")
            ),
            DohEndpoint(
                url = "https://dns.adguard-dns.com/dns-query",
                bootstrapIps = listOf("94.140.14.14", "94.140.15.15")
            )
        ).mapNotNull { endpoint ->
            val url: HttpUrl = endpoint.url.toHttpUrlOrNull() ?: return@mapNotNull null
            val bootstrapDns = endpoint.bootstrapIps.mapNotNull { ip ->
                runCatching { InetAddress.getByName(ip) }.getOrNull()
            }
            if (bootstrapDns.isEmpty()) {
                null
            } else {
                // Each resolver uses its own client with system DNS rather than cachedDns, so
                // resolving a DoH server cannot recurse back into runDohLookup. The bootstrap IPs
                // let it reach its server without a name lookup.
                DnsOverHttps.Builder()
                    .client(baseBuilder().dns(Dns.SYSTEM).build())
                    .url(url)
                    .bootstrapDnsHosts(bootstrapDns)
                    .build()
            }
        }
    }

    private fun runDohLookup(hostname: String): List<InetAddress> {
        // Resolvers are tried in list order and the first non-empty answer wins; a resolver that
        // throws counts as empty.
        dohResolvers.forEach { resolver ->
            val resolved = runCatching { resolver.lookup(hostname) }.getOrElse { emptyList() }
            if (resolved.isNotEmpty()) return resolved
        }
        return emptyList()
    }

    private data class DnsEntry(val addresses: List<InetAddress>, val timestamp: Long)

    private fun buildCache(): Cache? {
        /**
         * Without init this returns null, and because sharedClient is lazy that choice is fixed at
         * its first access.
         */
        val context = appContext ?: return null
        val cacheDir = File(context.cacheDir, "http_pool")
        val size = 10L * 1024L * 1024L
        return Cache(cacheDir, size)
    }

    private data class DohEndpoint(val url: String, val bootstrapIps: List<String>)
}
