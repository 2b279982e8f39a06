package io.sellanor.sellanor

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.PowerManager

import io.github.callefen.icmp4a.Icmp4a
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.di.AppContainer
import io.sellanor.sellanor.vpn.CachedTransport
import io.sellanor.sellanor.vpn.ConnectionQualityMonitor
import io.sellanor.sellanor.vpn.TrafficShaper
import io.sellanor.sellanor.vpn.service.ProxyHealthState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient

class SellanorVpnService : VpnService() {

    companion object {
        private const val LOG_TAG = "SellanorVpnService"

        // Local proxy port (sing-box SOCKS)
        private const val LOCAL_PROXY_PORT = 10808
    }

    private val connectivity: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    internal var activeProfile: Profile = Profile()
    internal val reconnectGuard = Any()
    /**
     * Volatile because these are written and read from different threads without a lock.
     */
    @Volatile
    private var activeMtu: Int = 1450
    @Volatile
    private var activeCoreSocksPort: Int = LOCAL_PROXY_PORT
    /**
     * Recently failed server entries, kept in insertion order.
     */
    private val recentFailedServers = ArrayDeque<String>()
    internal var reconnectDelayMs: Long = 900L
    private val stopSessionGuard = Any()
    private val startupJobGuard = Any()
    private val coreSessionGuard = Any()

    // Transport cache keyed by server
    private val transportCache = mutableMapOf<String, CachedTransport>()

    // Proxy health state for the local SOCKS proxy
    internal val proxyHealthState = ProxyHealthState(failureThreshold = 3)

    private val trafficShaper = TrafficShaper(500L, 65536L)

    // Reports degraded connection quality; automatic server switching is off
    private val qualityMonitor = ConnectionQualityMonitor(
        { server -> !server.isAvailable && !isServerReachable(server) },
        { server, tracker ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                LOG_TAG,
                "Quality degraded for ${server.displayName}: avg=${tracker.rollingAverage.toInt()}ms " +
                    "jitter=${tracker.rollingJitter.toInt()}ms (auto-switch disabled)"
            )
        },
        280,
        70,
        checkIntervalMs = 30_000L
    )

    internal val icmp = Icmp4a()

    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    internal val powerManager: PowerManager by lazy {
        getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    private val throttledErrorLogAt = mutableMapOf<String, Long>()
    
    // Low-end device detection
    internal val isLowEndDevice: Boolean by lazy {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val isLowRam = activityManager.isLowRamDevice
        if (isLowRam) {
            DiagnosticsLogger.log(tag = LOG_TAG, message = "Low RAM device detected, enabling conservative mode")
        }
        isLowRam
    }
    
    // Check if sing-box binary is available
    private val singBoxAvailable: Boolean by lazy {
        checkSingBoxAvailable()
    }
    
    // Coroutine exception handler — prevents VPN service crash when a coroutine throws
    private val serviceExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        DiagnosticsLogger.log(
            tag = LOG_TAG,
            message = "Service coroutine crashed: ${throwable.message}",
            throwable = throwable
        )
    }

    // Coroutine scope for service operations
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + serviceExceptionHandler)

    // Shared HTTP client from the app's client factory
    private val httpClient: OkHttpClient by lazy {
        AppContainer.httpClientFactory.client()
    }
    
    // Separate HTTP client with proxy for proxy ping tests.
    private val proxyHttpClient: OkHttpClient by lazy {
        // Fixed to LOCAL_PROXY_PORT, not activeCoreSocksPort; a core on another port needs
        // proxyHttpClientForPort.
        val proxy = java.net.Proxy(
            java.net.Proxy.Type.SOCKS,
            java.net.InetSocketAddress("127.0.0.1", LOCAL_PROXY_PORT)
        )
        httpClient.newBuilder()
            .proxy(proxy)
            .callTimeout(8, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    // Proxy client for a given local SOCKS port; the default port reuses the cached client
    private fun proxyHttpClientForPort(port: Int): OkHttpClient {
        // Only the default port shares the lazily built client; any other port builds a fresh
        // client on every call, deriving from httpClient through newBuilder.
        if (port == LOCAL_PROXY_PORT) {
            return proxyHttpClient
        }
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
        return httpClient.newBuilder()
            .proxy(proxy)
            .callTimeout(8, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    // Direct ghost probe client: bypasses proxies and binds sockets to the cellular network
    // when one is available.
    internal val directGhostHttpClient: OkHttpClient by lazy {
        httpClient.newBuilder()
            .proxy(Proxy.NO_PROXY)
            .socketFactory(object : SocketFactory() {
                private fun delegate(): SocketFactory {
                    // Looked up on every socket creation, so a cellular network that appears or
                    // drops later is picked up without rebuilding the client; with no cellular
                    // network the plain default factory is used.
                    val cellular = connectivity.allNetworks.firstOrNull { network ->
                        connectivity.getNetworkCapabilities(network)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                    }
                    // A Network's socket factory binds each socket to that network rather than the
                    // default route.
                    return cellular?.socketFactory ?: SocketFactory.getDefault()
                }

                override fun createSocket(): Socket = delegate().createSocket()

                override fun createSocket(host: String?, port: Int): Socket =
                    delegate().createSocket(host, port)

                override fun createSocket(
                    host: String?,
                    port: Int,
                    localHost: InetAddress?,
                    localPort: Int
                ): Socket = delegate().createSocket(host, port, localHost, localPort)

                override fun createSocket(host: InetAddress?, port: Int): Socket =
                    delegate().createSocket(host, port)

                override fun createSocket(
                    address: InetAddress?,
                    port: Int,
                    localAddress: InetAddress?,
                    localPort: Int
                ): Socket = delegate().createSocket(address, port, localAddress, localPort)
            })
            .callTimeout(8, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    private var trafficSnapshot = TrafficSnapshot()
    
    // DNS settings (cached)
    private val dnsSettings by lazy {
        DnsSettings(
            UserPreferences.getWifiDnsPreference(applicationContext),
            UserPreferences.getMobileDnsPreference(applicationContext)
        )
    }

    private val defaultNetworkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
    }

    private val cellularNetworkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }

    // Default network changes; VPN transports are ignored
    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val networkCapabilities = connectivity.getNetworkCapabilities(network)
            // The callback can fire for this service's own tunnel; skipping it keeps the VPN from
            // being chosen as its own underlying network. A null capabilities result is not
            // skipped and reaches updateNetworkProfile as null.
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return
            }
            refreshUnderlyingNetworks()
            updateNetworkProfile(networkCapabilities)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return
            }
            refreshUnderlyingNetworks()
            updateNetworkProfile(networkCapabilities)
        }

        override fun onLost(network: Network) {
            refreshUnderlyingNetworks()
            // Null tells updateNetworkProfile that no default network is known.
            updateNetworkProfile(null)
        }
    }

    private val cellularNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshUnderlyingNetworks()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            refreshUnderlyingNetworks()
        }

        override fun onLost(network: Network) {
            refreshUnderlyingNetworks()
        }
    }

    private val TELEGRAM_DOMAIN_RULES = listOf(
        "domain:telegram.org",
        "domain:t.me",
        "domain:telegram.me",
        "domain:telegra.ph",
        "domain:telesco.pe",
        "domain:tdesktop.com",
        "domain:telegram-cdn.org",
        "domain:cdn-telegram.org"
    )

    private val DISCORD_DOMAIN_RULES = listOf(
        "domain:discord.com",
        "domain:discord.gg",
        "domain:discordapp.com",
        "domain:discordapp.net",
        "domain:discord.media",
        "domain:cdn.discordapp.com",
        "domain:gateway.discord.gg"
    )

    private val YOUTUBE_DPI_FAST_DOMAINS = listOf(
        "domain:youtube.com",
        "domain:youtu.be",
        "domain:youtubei.googleapis.com",
        "domain:youtube.googleapis.com",
        "domain:ytimg.com",
        "domain:ggpht.com",
        "domain:googlevideo.com",
        "domain:gvt1.com"
    )

    private val YOUTUBE_SERVICE_MATCH_TOKENS = listOf("youtube", "googlevideo", "youtubei", "ytimg", "ggpht", "gvt1")

    /**
     * Media-host subset of the YouTube tokens, each with its domain suffix.
     */
    private val YOUTUBE_MEDIA_MATCH_TOKENS = listOf("googlevideo.com", "gvt1.com", "ggpht.com", "ytimg.com")

    /**
     * Package names of Telegram clients.
     */
    private val TELEGRAM_PACKAGE_HINTS = setOf(
        "org.telegram.messenger",
        "org.telegram.plus",
        "org.thunderdog.challegram",
        "tw.nekomimi.nekogram",
        "xyz.nextalone.nagram"
    )

    /**
     * Display-name keys; "Тинькофф" and "Т Банк" map to the same two domains in opposite order.
     */
    private val SERVICE_DOMAIN_RULES: Map<String, List<String>> = mapOf(
        "Госуслуги" to listOf("domain:gosuslugi.ru", "domain:esia.gosuslugi.ru"),
        "СберБанк" to listOf("domain:sberbank.ru", "domain:online.sberbank.ru"),
        "Тинькофф" to listOf("domain:tinkoff.ru", "domain:tbank.ru"),
        "Т Банк" to listOf("domain:tbank.ru", "domain:tinkoff.ru"),
        "VK" to listOf("domain:vk.com", "domain:vkuseraudio.net"),
        "Мой налог" to listOf("domain:nalog.ru", "domain:lkfl2.nalog.ru"),
        "Telegram" to TELEGRAM_DOMAIN_RULES,
        "Discord" to DISCORD_DOMAIN_RULES,
        "YouTube" to listOf(
            "domain:youtube.com",
            "domain:youtu.be",
            "domain:youtubei.googleapis.com",
            "domain:youtube.googleapis.com",
            "domain:ytimg.com",
            "domain:ggpht.com",
            "domain:gvt1.com",
            "domain:googlevideo.com"
        ),
        "Chrome" to listOf("domain:google.com"),
        "Spotify" to listOf("domain:spotify.com", "domain:scdn.co"),
        "Signal" to listOf("domain:signal.org")
    )

    // Same rules keyed by lowercase service name
    private val SERVICE_DOMAIN_RULES_NORMALIZED: Map<String, List<String>> = mapOf(
        "госуслуги" to listOf("domain:gosuslugi.ru", "domain:esia.gosuslugi.ru"),
        "сбербанк" to listOf("domain:sberbank.ru", "domain:online.sberbank.ru"),
        "тинькофф" to listOf("domain:tinkoff.ru", "domain:tbank.ru"),
        "т банк" to listOf("domain:tbank.ru", "domain:tinkoff.ru"),
        "vk" to listOf("domain:vk.com", "domain:vkuseraudio.net"),
        "мой налог" to listOf("domain:nalog.ru", "domain:lkfl2.nalog.ru"),
        "telegram" to TELEGRAM_DOMAIN_RULES,
        "discord" to DISCORD_DOMAIN_RULES,
        "youtube" to listOf(
            "domain:youtube.com",
            "domain:youtu.be",
            "domain:youtubei.googleapis.com",
            "domain:youtube.googleapis.com",
            "domain:ytimg.com",
            "domain:ggpht.com",
            "domain:gvt1.com",
            "domain:googlevideo.com"
        ),
        "chrome" to listOf("domain:google.com"),
        "spotify" to listOf("domain:spotify.com", "domain:scdn.co"),
        "signal" to listOf("domain:signal.org")
    )

    // Match tokens per lowercase service name
    private val SERVICE_DOMAIN_RULE_ALIASES: Map<String, List<String>> = mapOf(
        "госуслуги" to listOf("gosuslugi", "esia"),
        "сбербанк" to listOf("sber", "sberbank"),
        "тинькофф" to listOf("tinkoff", "tbank"),
        "т банк" to listOf("tbank", "tinkoff"),
        "vk" to listOf("vk", "vkontakte"),
        "мой налог" to listOf("nalog"),
        "telegram" to listOf("telegram"),
        "discord" to listOf("discord"),
        "youtube" to listOf("youtube", "googlevideo", "youtubei", "ytimg", "ggpht", "gvt1"),
        "chrome" to listOf("chrome", "google"),
        "spotify" to listOf("spotify", "scdn"),
        "signal" to listOf("signal")
    )

}
