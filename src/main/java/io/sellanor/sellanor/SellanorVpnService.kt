package io.sellanor.sellanor

import android.app.ActivityManager
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import io.github.callefen.icmp4a.Icmp4a
import io.sellanor.sellanor.vpn.CachedTransport
import io.sellanor.sellanor.vpn.ConnectionQualityMonitor
import io.sellanor.sellanor.vpn.DpiProxyProcess
import io.sellanor.sellanor.vpn.DynamicMimicryConfig
import io.sellanor.sellanor.vpn.RealityEdgeOverride
import io.sellanor.sellanor.vpn.TrafficShaper
import io.sellanor.sellanor.vpn.Tun2SocksProcess
import io.sellanor.sellanor.vpn.core.IVpnCore
import io.sellanor.sellanor.vpn.service.ProxyHealthState
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

class SellanorVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "io.sellanor.sellanor.CONNECT"
        const val ACTION_CONNECT_DEFAULT = "io.sellanor.sellanor.CONNECT_DEFAULT"
        const val ACTION_CONNECT_DUAL = "io.sellanor.sellanor.CONNECT_DUAL"
        const val ACTION_CONNECT_LOCKDOWN = "io.sellanor.sellanor.CONNECT_LOCKDOWN"
        const val ACTION_CONNECT_REGULAR = "io.sellanor.sellanor.CONNECT_REGULAR"
        const val ACTION_DISCONNECT = "io.sellanor.sellanor.DISCONNECT"
        const val ACTION_RECOVER_STICKY = "io.sellanor.sellanor.RECOVER_STICKY"
        const val ACTION_TOGGLE_PAUSE = "io.sellanor.sellanor.TOGGLE_PAUSE"
        const val ACTION_UPDATE_PROFILE = "io.sellanor.sellanor.UPDATE_PROFILE"
        const val ACTION_WARMUP = "io.sellanor.sellanor.WARMUP"
        private const val ENABLE_AUTO_PING_ON_CONNECT = false
        private const val ENABLE_PRECONNECT_DNS_LATENCY_PROBE = false
        private const val ENABLE_FAST_DPI_PROXY_START = true
        private const val ENABLE_CONNECTIVITY_PROBE_ON_CONNECT = false
        private const val ENABLE_PRECONNECT_EDGE_PROBE = false
        private const val ENABLE_GHOSTING_PRESTART = false
        private const val ENABLE_GHOSTING_TAIL_ON_STOP = false
        private const val ENABLE_SINGBOX_STARTUP_VALIDATION = false
        /**
         * Keep each minimum attempt budget at or below its startup budget. 1,400 / 900 leaves room
         * for one full attempt; 2,400 / 1,200 fits exactly two.
         */
        private const val DPI_PROXY_STARTUP_BUDGET_MS = 1_400L
        private const val DPI_PROXY_TELEGRAM_STARTUP_BUDGET_MS = 2_400L
        private const val DPI_PROXY_MIN_ATTEMPT_BUDGET_MS = 900L
        private const val DPI_PROXY_TELEGRAM_MIN_ATTEMPT_BUDGET_MS = 1_200L
        private const val SINGBOX_STARTUP_VALIDATION_DELAY_MS = 1_200L
        private const val SINGBOX_STARTUP_SOCKS_READY_TIMEOUT_MS = 9_000L
        private const val DPI_PROBE_TELEGRAM_URL = "https://api.telegram.org"
        private const val DPI_PROBE_YOUTUBE_URL = "https://youtubei.googleapis.com/generate_204"
        private const val DPI_PROBE_DISCORD_URL = "https://discord.com/api/v9/experiments"
        /**
         * Two of the three probe URLs above.
         */
        private const val DPI_PROBE_TARGET_LIMIT = 2
        // --- Reconnection & retry ---
        private const val RECONNECT_DELAY_MS = 900L
        /**
         * The cap is ten times the 900 ms base delay.
         */
        private const val MAX_RECONNECT_DELAY_MS = 9_000L
        private const val MAX_RECONNECT_FAILURES = 3
        /**
         * 120,000 ms is 2 minutes.
         */
        private const val DNS_CACHE_TTL_MS = 120_000L
        private const val LOCKDOWN_THRESHOLD = 5

        // --- Ping ---
        private const val WARMUP_TIMEOUT_MS = 900
        private const val WARMUP_CONNECT_TIMEOUT_MS = 1_200
        private const val INITIAL_PING_TIMEOUT_CAP_MS = 2_500
        /**
         * With the 2,500 ms cap, 0.92 gives a rejection point of 2,300 ms.
         */
        private const val INITIAL_PING_TIMEOUT_REJECT_RATIO = 0.92f
        private const val INITIAL_PING_SAMPLE_COUNT = 2
        private const val INITIAL_PING_SAMPLE_GAP_MS = 60L
        private const val MAX_STABLE_PING_MS = 2_500

        // --- Connection quality ---
        private const val QUALITY_LATENCY_THRESHOLD = 280
        private const val QUALITY_JITTER_THRESHOLD = 70
        private const val JITTER_BUFFER_MS = 60
        private const val JITTER_WINDOW = 6
        private const val QUALITY_SWITCH_COOLDOWN_MS = 30_000L

        // --- Traffic shaping ---
        private const val TRAFFIC_SHAPING_BURST_BYTES = 64 * 1024
        private const val TRAFFIC_SHAPING_WINDOW_MS = 500

        // --- Lockdown shaping ---
        private const val LOCKDOWN_SHAPING_BYTES = 25L * 1024 * 1024
        private const val LOCKDOWN_NOTIFICATION_ID = 42
        private const val LOCKDOWN_CHANNEL_ID = "lockdown_alerts"

        // --- Battery saver ---
        private const val GOGC_DEFAULT = "400"
        private const val GOGC_BATTERY_SAVER = "500"

        // --- Network switch & metrics ---
        private const val NETWORK_CHANGE_RECONNECT_MIN_INTERVAL_MS = 4_000L
        private const val NETWORK_CHANGE_RECONNECT_ARM_DELAY_MS = 5_000L
        private const val NETWORK_CHANGE_POST_SWITCH_DELAY_MS = 2_200L
        private const val METRICS_SYNC_INTERVAL_MS = 60_000L
        /**
         * 15 × 60,000 = 900,000 ms, or 15 minutes. The power-save interval sits between this and
         * the foreground interval.
         */
        private const val METRICS_SYNC_BACKGROUND_INTERVAL_MS = 15 * 60_000L
        private const val METRICS_SYNC_POWERSAVE_INTERVAL_MS = 2 * 60_000L
        private const val TRANSPORT_CACHE_TTL_MS = 5 * 60_000L
        private const val STICKY_RECOVERY_REQUEST_CODE = 9901
        private const val STICKY_RECOVERY_DELAY_MS = 2_000L
        private const val PROFILE_UPDATE_RESTART_DEBOUNCE_MS = 2_000L
        private const val NOTIFICATION_ACTION_DEBOUNCE_MS = 900L

        // --- Proxy health ---
        private const val PROXY_PROBE_INTERVAL_MS = 60_000L
        private const val PROXY_PROBE_BACKGROUND_INTERVAL_MS = 5 * 60_000L
        private const val PROXY_FAILURE_THRESHOLD = 3

        // --- Ping monitoring ---
        private const val PING_MONITOR_INTERVAL_MS = 12_000L
        private const val PING_MONITOR_BACKGROUND_INTERVAL_MS = 90_000L
        private const val PING_MONITOR_POWERSAVE_INTERVAL_MS = 20_000L
        private const val PING_MONITOR_MISS_TOLERANCE = 3
        private const val MAX_PROXY_FALLBACK_PING_MS = 2_200
        private const val TCP_PROXY_PROBE_TIMEOUT_MS = 4_000
        private const val PING_BACKGROUND_SAMPLE_EVERY = 3
        private const val USAGE_MONITOR_INTERVAL_MS = 5_000L
        private const val USAGE_MONITOR_BACKGROUND_INTERVAL_MS = 60_000L
        private const val STATUS_NOTIFY_MIN_INTERVAL_MS = 15_000L
        private const val STATUS_NOTIFY_BACKGROUND_MIN_INTERVAL_MS = 2 * 60_000L

        // --- Reachability & auto-MTU ---
        private const val REACHABILITY_FAILURE_THRESHOLD = 3
        private const val REACHABILITY_RESTART_COOLDOWN_MS = 15 * 60_000L

        const val DEFAULT_CONFIG_ASSET = "xray_default.json"
        const val EXTRA_SERVER = "io.sellanor.sellanor.SERVER"
        const val EXTRA_SECOND_SERVER = "io.sellanor.sellanor.SECOND_SERVER"
        const val EXTRA_PROFILE = "io.sellanor.sellanor.PROFILE"
        const val EXTRA_WARM_REASON = "io.sellanor.sellanor.WARM_REASON"

        private const val TAG = "SellanorVpnService"
        private const val TRACE_TAG = "SELLANOR_TRACE"
        private const val MAX_THROTTLED_ERRORS = 256
        /**
         * The three local ports must differ, because each local listener binds its own.
         */
        private const val SOCKS_PORT = 10808
        private const val HTTP_PORT = 10809
        private const val DPI_SOCKS_PORT = 11080
        private const val CORE_SOCKS_TAG = "socks-in"
        private const val HTTP_INBOUND_TAG = "http-in"
        private const val LAN_SOCKS_TAG = "socks-lan"
        private const val DEFAULT_PING_HOST = "8.8.8.8"
        private const val PROXY_PROBE_URL = "https://www.gstatic.com/generate_204"
        private const val PROXY_PROBE_FALLBACK_URL = "https://speed.cloudflare.com/cdn-cgi/trace"
        private const val HTTP_PROBE_TIMEOUT_MS = 9_000L
        private const val HTTP_PROBE_MAX_ATTEMPTS = 2

        // --- Notification channels ---
        private const val VPN_NOTIFICATION_ID = 1
        private const val EVENT_SERVER_UNAVAILABLE_ID = 2
        private const val EVENT_SERVER_FOUND_ID = 3
        /**
         * Request codes are a separate namespace from notification IDs, so 3 here does not clash
         * with EVENT_SERVER_FOUND_ID. Each PendingIntent needs its own code, or a later one
         * replaces the extras of an earlier one.
         */
        private const val EVENT_SERVER_UNAVAILABLE_REQUEST = 3
        private const val EVENT_SERVER_FOUND_REQUEST = 4
        /**
         * Android fixes a channel's importance once the channel is created. This ID must stay
         * different from LEGACY_VPN_CHANNEL_ID.
         */
        private const val VPN_CHANNEL_ID = "vpn_channel_v2"
        private const val LEGACY_VPN_CHANNEL_ID = "vpn_channel"
        private const val EVENTS_CHANNEL_ID = "server_events"

        /**
         * Android vibration patterns alternate off and on starting with off: no delay, 160 ms on,
         * 80 ms off, 140 ms on.
         */
        private val EVENT_SERVER_UNAVAILABLE_VIBRATION = longArrayOf(0, 160, 80, 140)
        private const val QOS_MARK = 0x208
        private const val DEFAULT_MTU = 1450

        // --- TUN addressing ---
        private const val IPV4_TUN_LOCAL = "10.8.0.1"
        private const val IPV4_TUN_REMOTE = "10.8.0.2"
        private const val IPV4_PREFIX = 30
        /**
         * fd00::/8 is the unique-local range. A /126 likewise gives four addresses, ::0 to ::3.
         */
        private const val IPV6_TUN_LOCAL = "fdfe:dcba:9876::1"
        private const val IPV6_TUN_REMOTE = "fdfe:dcba:9876::2"
        private const val IPV6_PREFIX = 126

        // --- Startup ---
        private const val CORE_STARTUP_TIMEOUT_MS = 14_000L
        private const val CORE_STABLE_THRESHOLD_MS = 15_000L
        private const val BUFFER_LARGE = 1024 * 1024
        /**
         * With the default MTU this leaves 1,450 − 60 = 1,390 bytes.
         */
        private const val MTU_HEADER_OVERHEAD = 60

        /**
         * 256 KiB, 512 KiB, 1 MiB (BUFFER_LARGE) and 2 MiB, in rising order.
         */
        private const val BUFFER_SMALL = 256 * 1024
        private const val BUFFER_MEDIUM = 512 * 1024
        private const val BUFFER_MAX = 2 * 1024 * 1024

        private const val LEGACY_DPI_MODE_KEY = "dpi_mode"
        private const val LEGACY_DPI_PREFS_NAME = "sellanor_prefs"
        private const val LEGACY_DPI_ENABLED_KEY = "dpi_enabled"
        private const val LEGACY_DPI_APPS_KEY = "dpi_selected_apps"
        private const val LEGACY_DPI_DOMAINS_KEY = "dpi_selected_domains"
        private const val LEGACY_DPI_MIGRATION_DONE_KEY = "legacy_dpi_migration_v2_done"
        /**
         * These flows live in the companion, so they are process-wide. They outlive any one
         * service instance and keep their last value until they are set again.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
        private val _sessionUsage = MutableStateFlow(SessionUsage())
        val sessionUsage: StateFlow<SessionUsage> = _sessionUsage.asStateFlow()
        private val _connectedServer = MutableStateFlow<Server?>(null)
        val connectedServer: StateFlow<Server?> = _connectedServer.asStateFlow()

        private val prettyJson = Json { prettyPrint = true }

        // Browser fingerprints rotated by the dynamic mimicry job
        private val DYNAMIC_MIMICRY_FINGERPRINTS = listOf(
            "chrome",
            "firefox",
            "safari",
            "ios",
            "edge",
            "randomized"
        )

        // --- Ghosting & dynamic mimicry ---
        private const val GHOSTING_PRESTART_MIN_MS = 5_000L
        private const val GHOSTING_PRESTART_MAX_MS = 12_000L
        private const val GHOSTING_TAIL_MIN_MS = 4_000L
        private const val GHOSTING_TAIL_MAX_MS = 9_000L
        private const val GHOSTING_BACKGROUND_DELAY_MIN_MS = 3 * 60_000L
        private const val GHOSTING_BACKGROUND_DELAY_MAX_MS = 5 * 60_000L
        private const val DYNAMIC_MIMICRY_MIN_MS = 15 * 60_000L
        private const val DYNAMIC_MIMICRY_MAX_MS = 30 * 60_000L
        private const val LOCAL_SOCKS_READY_TIMEOUT_MS = 3_200L
        /**
         * With 80 ms polling, 2,800 ms allows about 35 checks and the 420 ms precheck about 5.
         */
        private const val LOCAL_SOCKS_RELEASE_TIMEOUT_MS = 2_800L
        private const val LOCAL_SOCKS_RELEASE_PRECHECK_TIMEOUT_MS = 420L
        private const val LOCAL_SOCKS_RECOVERY_TIMEOUT_MS = 6_500L
        private const val LOCAL_SOCKS_POLL_MS = 80L
        private const val WARMUP_COOLDOWN_MS = 15_000L

        // --- Multipath & QoS ---
        private const val MULTIPATH_BOOST_MS = 90_000L
        private const val EDGE_SNI_PORT = 443
        private const val EDGE_PROBE_TIMEOUT_MS = 900
        private const val EDGE_CACHE_TTL_MS = 15 * 60_000L
        private const val EDGE_MAX_SNI_CANDIDATES = 4
        private const val EDGE_MAX_IP_CANDIDATES = 4

        // --- RU app guard polling ---
        private const val RU_GUARD_ACTIVE_POLL_MS = 2_500L
        private const val RU_GUARD_BACKGROUND_POLL_MS = 15_000L
        private const val RU_GUARD_IDLE_POLL_MS = 30_000L
        private const val RU_GUARD_NO_PERMISSION_POLL_MS = 5 * 60_000L
    }

    /**
     * Volatile, so a core set on one thread is seen by reads on other threads without locking.
     */
    @Volatile
    var activeCore: IVpnCore? = null

    @Volatile
    private var parallelRoutingNoticeLogged = false
    /**
     * callTimeout caps the whole call at 14 s, even though connect (9 s) plus read (10 s) could
     * add up to 19 s.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(9, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(14, TimeUnit.SECONDS)
            .build()
    }
    /**
     * All traffic from this client goes to the local SOCKS inbound on SOCKS_PORT. It only works
     * while a core is listening on that port.
     */
    private val proxyHttpClient by lazy {
        OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SOCKS_PORT)))
            .build()
    }
    /**
     * Unlike proxyHttpClient, this client sets no proxy.
     */
    private val directGhostHttpClient by lazy {
        OkHttpClient.Builder().build()
    }
    var activeProfile: Profile? = null
    @Volatile
    private var activeCoreSocksPort: Int = 0
    @Volatile
    private var activeDpiSocksPort: Int? = null
    @Volatile
    private var dpiSingBoxFallbackLogged: Boolean = false
    /**
     * Separate lock objects, so a long stop or startup does not block unrelated reconnect or
     * core-session code.
     */
    val reconnectGuard = Any()
    private val stopSessionGuard = Any()
    private val startupJobGuard = Any()
    private val coreSessionGuard = Any()
    private var pausedForRuApp: Boolean = false
    private var pausedFromNotification: Boolean = false
    private var pausedNotificationSnapshot: NotificationPauseSnapshot? = null
    private var pausedSnapshot: RuPauseSnapshot? = null
    @Volatile
    private var activeMtu = 0
    private var ruAppGuardJob: Job? = null
    private var trafficMonitorJob: Job? = null
    private var metricsJob: Job? = null
    private var ghostingJob: Job? = null
    private var pingMonitorJob: Job? = null
    private var reachabilityJob: Job? = null
    private var startupTimeoutJob: Job? = null
    @Volatile
    private var startupJob: Job? = null
    @Volatile
    private var reachabilityFailureStreak = 0

    @Volatile
    private var lastReachabilityRestartAt = 0L

    @Volatile
    private var lastNetworkChangeReconnectAt = 0L
    private var preservedTun: ParcelFileDescriptor? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var dpiProxyProcess: DpiProxyProcess? = null
    private var tun2SocksProcess: Tun2SocksProcess? = null
    var consecutiveFailures = 0
    var reconnectDelayMs = 0L
    @Volatile
    var reconnectInProgress = false
    var reconnectJob: Job? = null
    @Volatile
    var stopSessionInProgress = false
    private var coreFallbackAttempted = false
    @Volatile
    private var singBoxFallbackLogged = false
    @Volatile
    private var coreSessionToken: Long = 0L
    private var killSwitchEngaged = false
    var lastSelectedServer: Server? = null
    private var stealthForced = false
    private var currentPresetSnapshot: ConnectionPreset? = null
    private var coreStableResetJob: Job? = null
    private var networkCallbackRegistered = false
    private var cellularRequestRegistered = false
    private var autoMtuJob: Job? = null
    @Volatile
    private var autoMtuInFlight = false
    private var mtuDiagnosticsJob: Job? = null
    var lastKnownNetworkType: ConnectionType? = null
    private var dynamicMimicryJob: Job? = null
    private var dynamicMimicryConfig: DynamicMimicryConfig? = null
    private var warmupJob: Job? = null
    @Volatile
    private var warmupInFlight = false
    private var lastWarmupAt = 0L
    private var lastWarmupServerId: String? = null

    @Volatile
    private var lastSuccessfulCoreStartAt = 0L
    private var warmupStopId: Int? = null
    private var usageMonitorThread: Thread? = null
    private var usageStartRx: Long = 0L
    private var usageStartTx: Long = 0L
    private var lastUnderlyingFingerprint: List<Long>? = null
    private var lastBaseNetwork: Network? = null
    private var lastKnownBaseNetworkId: Long? = null
    private var lastGogcValue: String? = null
    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null
    private var multipathBoostUntil: Long = 0L
    private var multipathBoostJob: Job? = null
    private var cachedDns: Pair<List<String>, Long>? = null
    private var cachedEdgeServerId: String? = null
    private var cachedEdgeNetwork: ConnectionType? = null
    private var cachedEdgeOverride: RealityEdgeOverride? = null
    private var cachedEdgeAt = 0L
    private var ruGuardEnterStreak = 0
    private var ruGuardExitStreak = 0
    private var ruGuardDeniedLogged = false
    private var ruPackagesCache: Pair<List<String>, Long>? = null
    @Volatile
    private var pendingTun2SocksProcess: Tun2SocksProcess? = null

    @Volatile
    private var lastSmoothTrafficRx = 0L

    @Volatile
    private var lastSmoothTrafficTx = 0L

    @Volatile
    private var lastStatusNotifyAt = 0L

    @Volatile
    private var lastStatusNotifyPing: Int? = null
    @Volatile
    private var lastStatusNotifyServerId: String? = null

    @Volatile
    private var lastProfileRestartAt = 0L

    @Volatile
    private var lastProfileRestartFingerprint: String? = null

    @Volatile
    private var lastNotificationToggleActionAt = 0L

    @Volatile
    private var lastNotificationLockdownActionAt = 0L

    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    /**
     * Neither this deque nor the map below is synchronized. serviceScope runs on Dispatchers.IO,
     * so any access from coroutines must hold a lock or stay on one thread.
     */
    private val recentFailedServers = ArrayDeque<String>()
    private val transportCache: MutableMap<String, CachedTransport> = mutableMapOf()
    val proxyHealthState = ProxyHealthState()
    private val trafficShaper = TrafficShaper()
    private val qualityMonitor = ConnectionQualityMonitor()
    val icmp = Icmp4a()
    private val notificationManager by lazy { getSystemService(NotificationManager::class.java) }
    private val powerManager by lazy { getSystemService(PowerManager::class.java) }
    private val throttledErrorLogAt: MutableMap<String, Long> = mutableMapOf()
    /**
     * A null ActivityManager counts as a normal device.
     */
    private val isLowEndDevice by lazy {
        getSystemService(ActivityManager::class.java)?.isLowRamDevice == true
    }
    private val singBoxAvailable by lazy { SingBoxCore.isAvailable(applicationContext) }
    private val serviceExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e(TAG, "Unhandled service coroutine error", throwable)
    }
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     * The handler only logs, so a crashed monitor loop stops quietly and does not take the service
     * down.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + serviceExceptionHandler)
    private var trafficSnapshot: TrafficSnapshot? = null
    private val dnsSettings by lazy { DnsSettings(applicationContext) }
    /**
     * NET_CAPABILITY_NOT_VPN keeps this service's own tunnel from matching, so only a physical
     * network can be reported as the base network.
     */
    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
    }
    private val cellularNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
    }
    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {}
    private val cellularNetworkCallback = object : ConnectivityManager.NetworkCallback() {}

    private val TELEGRAM_DOMAIN_RULES = listOf(
        "telegram.org",
        "t.me",
        "api.telegram.org",
        "core.telegram.org",
        "web.telegram.org",
        "venus.web.telegram.org",
        "pluto.web.telegram.org",
        "telesco.pe",
        "cdn.telegram.org",
        "telegram.me"
    )
    private val DISCORD_DOMAIN_RULES = listOf(
        "discord.com",
        "discord.gg",
        "discordapp.com",
        "discordapp.net",
        "discord.media",
        "discordcdn.com"
    )
    private val YOUTUBE_DPI_FAST_DOMAINS = listOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "youtu.be",
        "youtubei.googleapis.com",
        "www.youtube-nocookie.com",
        "i.ytimg.com",
        "s.ytimg.com",
        "yt.be",
        "ggpht.com"
        )
    private val YOUTUBE_SERVICE_MATCH_TOKENS = listOf(
        "youtube",
        "youtu.be",
        "youtubei.googleapis.com",
        "youtube-nocookie.com",
        "ytimg.com",
        "ytimg",
        "ggpht.com",
        "youtubei",
        "youtubekids",
        "googlevideo",
        "googleusercontent"
    )
    private val YOUTUBE_MEDIA_MATCH_TOKENS = listOf(
        "youtube",
        "youtu.be",
        "youtubei.googleapis.com",
        "youtube-nocookie.com",
        "ytimg.com",
        "ggpht.com",
        "youtubekids",
        "ytimg",
        "googleusercontent",
        "googlevideo",
        "image.googleusercontent.com",
        "yt3.ggpht.com"
    )
    private val TELEGRAM_PACKAGE_HINTS = setOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.messenger.beta",
        "org.thunderdog.challegram",
        "nekox.messenger",
        "org.telegram.plus",
        "it.octogram.android"
    )
    private val SERVICE_DOMAIN_RULES: Map<String, List<String>> = mapOf(
        "telegram" to TELEGRAM_DOMAIN_RULES,
        "discord" to DISCORD_DOMAIN_RULES,
        "youtube" to YOUTUBE_DPI_FAST_DOMAINS
    )
    /**
     * Built once per instance. Kotlin's lowercase() is locale-invariant, so normalized rules do
     * not change with the device language.
     */
    private val SERVICE_DOMAIN_RULES_NORMALIZED: Map<String, List<String>> =
        SERVICE_DOMAIN_RULES.mapValues { (_, rules) -> rules.map { it.trim().lowercase() } }
    private val SERVICE_DOMAIN_RULE_ALIASES: Map<String, List<String>> = emptyMap()
}
