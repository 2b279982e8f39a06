package io.sellanor.sellanor

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.github.callefen.icmp4a.Icmp4a
import io.sellanor.sellanor.data.LanProxyCredentials
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.di.AppContainer
import io.sellanor.sellanor.util.PingUtils
import io.sellanor.sellanor.vpn.CachedTransport
import io.sellanor.sellanor.vpn.ConnectionQualityMonitor
import io.sellanor.sellanor.vpn.DpiProxyProcess
import io.sellanor.sellanor.vpn.DynamicMimicryConfig
import io.sellanor.sellanor.vpn.RealityEdgeOverride
import io.sellanor.sellanor.vpn.SingBoxConfigBuilder
import io.sellanor.sellanor.vpn.TrafficShaper
import io.sellanor.sellanor.vpn.Tun2SocksProcess
import io.sellanor.sellanor.vpn.XrayConfigBuilder
import io.sellanor.sellanor.vpn.core.CoreManager
import io.sellanor.sellanor.vpn.core.IVpnCore
import io.sellanor.sellanor.vpn.core.SingBoxCoreAdapter
import io.sellanor.sellanor.vpn.core.SingBoxPlatform
import io.sellanor.sellanor.vpn.service.ProxyHealthState
import io.sellanor.sellanor.work.LatencySyncWorker
import io.sellanor.sellanor.work.PingSweepWorker
import io.sellanor.sellanor.work.SubscriptionSyncWorker
import java.io.FileDescriptor
import java.io.InputStream
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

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
        internal val _isRunning = MutableStateFlow(false)
        /**
         * Callers get read-only views, so only this class can emit new values.
         */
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
        private const val LOG_TAG = "SellanorVpnService"

        // Local proxy port (sing-box SOCKS)
        private const val LOCAL_PROXY_PORT = 10808
        private object AutoMtuConfig {
            const val BASELINE_SAMPLES = 2
            const val PROBE_SAMPLES = 3
            const val PROBE_TIMEOUT_MS = 1200
            const val PROBE_GAP_MS = 120L
            // With PROBE_SAMPLES at 3, 33 percent is one lost probe out of three.
            const val MAX_LOSS_PCT = 33
            const val MAX_RTT_DELTA_MS = 120
            const val MIN_PAYLOAD = 256
            const val MIN_DELTA_BYTES = 20
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours.
            const val REFRESH_MS = 6 * 60 * 60 * 1000L
        }

        private object GhostingConfig {
            const val MIN_BYTES = 800
            const val MAX_BYTES = 9000

            const val CHAT_MIN_BYTES = 1000
            const val CHAT_MAX_BYTES = 12000
            const val CHAT_DELAY_MIN_MS = 1500L
            const val CHAT_DELAY_MAX_MS = 4500L

            const val VIDEO_MIN_BYTES = 512
            const val VIDEO_MAX_BYTES = 2048
            const val VIDEO_DELAY_MIN_MS = 15000L
            const val VIDEO_DELAY_MAX_MS = 30000L

            const val BALANCED_MIN_BYTES = 1200
            const val BALANCED_MAX_BYTES = 8000
            const val BALANCED_DELAY_MIN_MS = 4000L
            const val BALANCED_DELAY_MAX_MS = 10000L
        }

        /** Started callback of one core start (the lambda class ConnectAttemptAction): runs onStarted for a current session. */
        internal fun runConnectAttempt(
            service: SellanorVpnService, sessionToken: Long, coreType: CoreType, onStarted: () -> Unit, server: Server?,
            configToStart: String, owner: SellanorVpnService, socksBindConflictRetried: Ref.BooleanRef, localSocksPort: Int,
            startWithType: Ref.ObjectRef<*>
        ) = with(service) {
            // A throw from onStarted is caught here and sent to onConnectFailure
            // instead of escaping into the core's callback.
            runCatching {
                if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Ignoring core started callback from stale/stopping session ($coreType)"
                    )
                    return@runCatching
                }
                onStarted()
                if (coreType == CoreType.SINGBOX) {
                    val protocol = server?.vless?.protocol?.trim()?.lowercase(Locale.US)
                    protocol == "hysteria2" || protocol == "hy2"
                }
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "Core started callback crashed ($coreType)", error)
                onConnectFailure(coreType, configToStart, server, owner, sessionToken, socksBindConflictRetried, localSocksPort, startWithType, error)
            }
        }

        /** Error callback of one core start (the lambda class ConnectFailureHandler); the Refs are shared with the start. */
        @Suppress("UNCHECKED_CAST")
        internal fun onConnectFailure(
            coreType: CoreType, coreConfig: String, server: Server?, service: SellanorVpnService, sessionToken: Long,
            socksBindConflictRetried: Ref.BooleanRef, localSocksPort: Int, startWithType: Ref.ObjectRef<*>, error: Throwable
        ) { with(service) {
            val serverLabel = server?.displayName ?: "n/a"
            // Errors from an older session or one that is stopping are only logged, so they can't
            // tear down the current session.
            if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
                Log.d(
                    "SellanorVpnService",
                    "Ignoring core error from stale/stopping session ($coreType, server=$serverLabel): ${error.message}",
                    error
                )
                return
            }
            val message = "VPN core failed to start ($coreType, server=$serverLabel)"
            Log.e("SellanorVpnService", message, error)
            // A busy local SOCKS port gets one cleanup and retry of the Xray start.
            if (coreType == CoreType.XRAY &&
                !socksBindConflictRetried.element &&
                isLocalSocksBindConflict(error, localSocksPort)
            ) {
                socksBindConflictRetried.element = true
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Xray local SOCKS port conflict on $localSocksPort, retrying core start once (server=$serverLabel)",
                    error
                )
                serviceScope.launch {
                    val recovered = recoverBusyLocalSocksPort(
                        sessionToken = sessionToken,
                        serverLabel = serverLabel,
                        stage = "xray-startup-retry",
                        socksPort = localSocksPort
                    )
                    if (!recovered) {
                        failAndStop(
                            StartupCheckpoint.XRAY_CORE,
                            "Local SOCKS port $localSocksPort stayed busy before Xray retry",
                            error
                        )
                        return@launch
                    }
                    // The cleanup suspended, so the session may have been replaced or stopped
                    // meanwhile; check again before restarting.
                    if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Skipping Xray retry because session became stale during SOCKS cleanup",
                            null
                        )
                        return@launch
                    }
                    try {
                        delay(130)
                        // The flag is already set, so a second bind conflict from this retry goes
                        // straight to failAndStop.
                        (startWithType.element as (CoreType, String) -> Unit)(CoreType.XRAY, coreConfig)
                    } catch (retryError: Throwable) {
                        failAndStop(
                            StartupCheckpoint.XRAY_CORE,
                            "Xray retry failed after local SOCKS cleanup",
                            retryError
                        )
                    }
                }
                // Skip failAndStop here; the coroutine above decides whether the session fails.
                return
            }
            if (coreType == CoreType.SINGBOX) {
                DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "SingBox core failed (server=$serverLabel)", error)
                failAndStop(
                    StartupCheckpoint.XRAY_CORE,
                    "SingBox failed: $message (server=$serverLabel)",
                    error
                )
            } else {
                failAndStop(StartupCheckpoint.XRAY_CORE, message, error)
            }
        } }
    }

    /**
     * Volatile, so a core set on one thread is seen by reads on other threads without locking.
     */
    @Volatile
    var activeCore: IVpnCore? = null

    @Volatile
    private var parallelRoutingNoticeLogged = false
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

    internal var activeProfile: Profile = Profile()
    @Volatile
    private var activeCoreSocksPort: Int = SOCKS_PORT

    /**
     * Volatile so that reads while building configs see the port written on another thread.
     */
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
    /**
     * Volatile because it is written during startup and read from other threads.
     */
    @Volatile
    private var activeMtu: Int = 0

    private var ruAppGuardJob: Job? = null
    private var trafficMonitorJob: Job? = null

    private var metricsJob: Job? = null
    private var ghostingJob: Job? = null
    private var pingMonitorJob: Job? = null
    private var reachabilityJob: Job? = null
    private var startupTimeoutJob: Job? = null
    @Volatile
    private var startupJob: Job? = null
    @Volatile private var reachabilityFailureStreak: Int = 0
    @Volatile private var lastReachabilityRestartAt: Long = 0L
    @Volatile
    private var lastNetworkChangeReconnectAt = 0L
    private var preservedTun: ParcelFileDescriptor? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var dpiProxyProcess: DpiProxyProcess? = null

    private var tun2SocksProcess: Tun2SocksProcess? = null
    internal var consecutiveFailures: Int = 0
    internal var reconnectDelayMs: Long = 900L
    @Volatile
    internal var reconnectInProgress: Boolean = false
    internal var reconnectJob: Job? = null

    @Volatile internal var stopSessionInProgress: Boolean = false
    private var coreFallbackAttempted: Boolean = false
    @Volatile
    private var singBoxFallbackLogged = false
    // Incremented for every new core session so callbacks from older sessions can be ignored.
    @Volatile
    private var coreSessionToken: Long = 0L
    private var killSwitchEngaged = false

    // Last selected server, used for latency measurement.
    internal var lastSelectedServer: Server? = null

    private var stealthForced = false
    private var currentPresetSnapshot: ConnectionPreset? = null

    private var coreStableResetJob: Job? = null

    private var networkCallbackRegistered = false
    private var cellularRequestRegistered = false
    private var autoMtuJob: Job? = null

    @Volatile
    private var autoMtuInFlight: Boolean = false
    private var mtuDiagnosticsJob: Job? = null

    /**
     * Null means unknown, and startVpn then detects the network type on the spot.
     */
    internal var lastKnownNetworkType: ConnectionType? = null
    private var dynamicMimicryJob: Job? = null

    private var dynamicMimicryConfig: DynamicMimicryConfig? = null
    private var warmupJob: Job? = null
    @Volatile private var warmupInFlight: Boolean = false
    private var lastWarmupAt: Long = 0L
    private var lastWarmupServerId: String? = null

    @Volatile private var lastSuccessfulCoreStartAt: Long = 0L
    private var warmupStopId: Int? = null

    private var usageMonitorThread: Thread? = null
    private var usageStartRx: Long = 0L
    private var usageStartTx: Long = 0L
    private var lastUnderlyingFingerprint: List<Long>? = null
    private var lastBaseNetwork: Network? = null

    private var lastKnownBaseNetworkId: Long? = null
    private var lastGogcValue: String? = null
// DUAL: выбранная пара серверов (вход/выход)
    private var lastDualEntryServer: Server? = null
    private var lastDualExitServer: Server? = null

    /**
     * Epoch milliseconds; any past value, including 0, means no boost.
     */
    private var multipathBoostUntil = 0L
    private var multipathBoostJob: Job? = null
    // Cached DNS servers
    private var cachedDns: Pair<List<String>, Long>? = null

    private var cachedEdgeServerId: String? = null
    private var cachedEdgeNetwork: ConnectionType? = null
    private var cachedEdgeOverride: RealityEdgeOverride? = null
    private var cachedEdgeAt: Long = 0L
    private var ruGuardEnterStreak: Int = 0
    private var ruGuardExitStreak: Int = 0

    private var ruGuardDeniedLogged: Boolean = false
    private var ruPackagesCache: Pair<List<String>, Long>? = null
    /**
     * Volatile because it is written by the startup coroutine and may be read from other threads
     * while start is running.
     */
    @Volatile
    private var pendingTun2SocksProcess: Tun2SocksProcess? = null

    @Volatile
    private var lastSmoothTrafficRx: Long = 0L

    @Volatile
    private var lastSmoothTrafficTx: Long = 0L

    @Volatile
    private var lastStatusNotifyAt: Long = 0L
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

    private val connectivity: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Neither this deque nor the map below is synchronized. serviceScope runs on Dispatchers.IO,
     * so any access from coroutines must hold a lock or stay on one thread.
     */
    private val recentFailedServers = ArrayDeque<String>()
    // Transport cache keyed by server
    private val transportCache: MutableMap<String, CachedTransport> = mutableMapOf()
    // Proxy health state for the local SOCKS proxy
    internal val proxyHealthState = ProxyHealthState(failureThreshold = 3)

    // Reusable TrafficShaper instance.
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
        cooldownMs = 30_000L
    )

    internal val icmp = Icmp4a()

    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    internal val powerManager: PowerManager by lazy {
        getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    private val throttledErrorLogAt: MutableMap<String, Long> = mutableMapOf()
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

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     * The handler only logs, so a crashed monitor loop stops quietly and does not take the service
     * down.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + serviceExceptionHandler)
    // A negative total marks that no sample has been taken yet.
    private var trafficSnapshot = TrafficSnapshot(-1L, 0L)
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

    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            DiagnosticsLogger.log(tag = TAG, message = "Network available: $network")
            updateActiveNetwork()
        }

        override fun onLost(network: Network) {
            DiagnosticsLogger.log(tag = TAG, message = "Network lost: $network")
            updateActiveNetwork()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            DiagnosticsLogger.log(tag = TAG, message = "Capabilities changed: $network -> $networkCapabilities")
            updateActiveNetwork()
            // updateActiveNetwork already applied the active network's capabilities; this call
            // then applies the reported network's, so they win even if that network is not the
            // active one.
            updateNetworkProfile(networkCapabilities)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            DiagnosticsLogger.log(tag = TAG, message = "Link properties changed: $network -> $linkProperties")
            updateActiveNetwork()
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

    /**
     * Side effect: this also stores the resolved preset in currentPresetSnapshot and writes the
     * preset-applied profile back to activeProfile. The guard and stealth overrides below only
     * shape the returned copy.
     */
    private fun effectiveProfile(): Profile {
        val preset = resolveEffectivePreset()
        currentPresetSnapshot = preset
        val presetProfile = applyPresetToProfile(activeProfile, preset)
        if (presetProfile != activeProfile) {
            activeProfile = presetProfile
        }
        // App guard forces autoStealthOnFailure on, so the stealth branch below can still apply
        // even when the preset left it off.
        val guarded = if (presetProfile.ruAppGuardEnabled) {
            presetProfile.copy(
                randomizeTransportPath = true,
                autoStealthOnFailure = true
            )
        } else {
            presetProfile
        }
        // Stealth overrides apply only while stealthForced is set and the guarded profile allows
        // auto-stealth.
        return if (stealthForced && guarded.autoStealthOnFailure) {
            guarded.copy(
                fragmentationEnabled = true,
                muxEnabled = false,
                randomizeTransportPath = true
            )
        } else {
            guarded
        }
    }

    private fun syncActiveProfilePresetSnapshot() {
        val preset = resolveEffectivePreset()
        currentPresetSnapshot = preset
        activeProfile = applyPresetToProfile(activeProfile, preset)
    }

    /**
     * Order matters here. DPI state comes first, then the preset is layered on, so the saved
     * runtime profile holds both.
     */
    private fun setActiveProfileFromIntent(profile: Profile) {
        activeProfile = applyRuntimeDpiState(profile)
        syncActiveProfilePresetSnapshot()
        UserPreferences.saveLastVpnRuntimeProfile(applicationContext, activeProfile)
    }

    /**
     * Each stored value falls back to the profile's own value if its read throws. Apps and domains
     * are sanitized whichever source they come from.
     */
    private fun applyRuntimeDpiState(profile: Profile): Profile {
        val enabled = runCatching {
            UserPreferences.isDpiEnabled(applicationContext, profile.dpiEnabled)
        }.getOrElse { profile.dpiEnabled }
        val mode = runCatching {
            UserPreferences.getDpiMode(applicationContext, profile.dpiMode)
        }.getOrElse { profile.dpiMode }
        val apps = runCatching {
            UserPreferences.getDpiSelectedApps(applicationContext)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        }.getOrElse { profile.dpiSelectedApps }.sanitizeDpiApps()
        val domains = runCatching {
            UserPreferences.getDpiSelectedDomains(applicationContext)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        }.getOrElse { profile.dpiSelectedDomains }.sanitizeDpiDomains()
        val runtimeDpi = DpiRuntimeState(
            enabled = enabled,
            mode = mode,
            apps = apps,
            domains = domains
        ).migrateLegacyDpiStateIfNeeded()
        return profile.copy(
            dpiEnabled = runtimeDpi.enabled,
            dpiMode = runtimeDpi.mode,
            dpiSelectedApps = runtimeDpi.apps,
            dpiSelectedDomains = runtimeDpi.domains
        )
    }

    /**
     * Trims entries, drops blank ones and dedupes case-insensitively, keeping the first spelling.
     * For example, ["Com.App", " com.app", ""] gives ["Com.App"].
     */
    private fun List<String>.sanitizeDpiApps(): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(size)
        for (entry in this) {
            val normalized = entry.trim()
            if (normalized.isEmpty()) continue
            val dedupeKey = normalized.lowercase()
            if (seen.add(dedupeKey)) out += normalized
        }
        return out
    }

    /**
     * Rules that normalizeDpiDomainRule maps to null are dropped. Duplicates are removed after
     * normalization.
     */
    private fun List<String>.sanitizeDpiDomains(): List<String> {
        return mapNotNull { normalizeDpiDomainRule(it) }.distinct()
    }

    /**
     * Runs at most once. The marker is written only after the save block succeeds, so a failed run
     * returns the unchanged state and is tried again on the next call.
     */
    private fun DpiRuntimeState.migrateLegacyDpiStateIfNeeded(): DpiRuntimeState {
        val prefs = getSharedPreferences("sellanor_prefs", MODE_PRIVATE)
        val migrated = prefs.getBoolean("legacy_dpi_migration_v2_done", false)
        val hasLegacyPayload = prefs.contains("dpi_mode") ||
            prefs.contains("dpi_enabled") ||
            prefs.contains("dpi_selected_apps") ||
            prefs.contains("dpi_selected_domains")

        // Nothing to do if the marker is already set or none of the legacy keys exist.
        if (migrated || !hasLegacyPayload) return this

        val requiresLegacyModeMigration = mode == DpiMode.LEGACY_SELECTED
        val targetState = if (!requiresLegacyModeMigration) {
            this
        } else {
            // User-safe migration: keep stored domains/apps and simply convert mode semantics.
            if (enabled && apps.size == 1 && apps.first().equals("com.google.android.youtube", ignoreCase = true) && domains.isEmpty()) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Detected legacy auto-DPI bootstrap state; migrating to DPI_THEN_VPN_SELECTED without dropping rules"
                )
            }
            copy(mode = DpiMode.DPI_THEN_VPN_SELECTED)
        }
        // Preferences are rewritten only when the mode was converted. Otherwise just the marker is
        // set.
        val hasDataChanges = requiresLegacyModeMigration && targetState != this
        val result = runCatching {
            if (hasDataChanges) {
                UserPreferences.saveDpiEnabled(applicationContext, targetState.enabled)
                UserPreferences.saveDpiMode(applicationContext, targetState.mode)
                UserPreferences.saveDpiSelectedApps(applicationContext, targetState.apps)
                UserPreferences.saveDpiSelectedDomains(applicationContext, targetState.domains)
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Legacy DPI settings migrated to ${targetState.mode} " +
                        "(enabled=${targetState.enabled}, apps=${targetState.apps.size}, domains=${targetState.domains.size})"
                )
            } else {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Legacy DPI migration marker set (no data changes)"
                )
            }
            prefs.edit().putBoolean("legacy_dpi_migration_v2_done", true).apply()
            true
        }.onFailure { error ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Legacy DPI migration failed, keeping current runtime state",
                error
            )
        }

        // On failure the caller keeps the unmigrated state, and the marker stays unset.
        return if (result.getOrDefault(false)) targetState else this
    }

    /**
     * Preset values replace every listed field. DPI fields and anything else not listed keep the
     * profile's values.
     */
    private fun applyPresetToProfile(profile: Profile, preset: ConnectionPreset): Profile {
        return profile.copy(
            activePresetId = preset.id,
            encryptionLevel = preset.encryptionLevel,
            dnsFilterMode = preset.dnsFilterMode,
            fragmentationEnabled = preset.fragmentationEnabled,
            muxEnabled = preset.muxEnabled,
            autoPingOnLaunch = preset.autoPingOnLaunch,
            pingMethod = preset.pingMethod,
            pingTimeoutMs = preset.pingTimeoutMs,
            autoMtuEnabled = preset.autoMtuEnabled,
            advancedMtu = preset.advancedMtu,
            fastTrackEnabled = preset.fastTrackEnabled,
            fastTrackUdpPorts = preset.fastTrackUdpPorts,
            cdnEdgeEnabled = preset.cdnEdgeEnabled,
            cdnEdgeSniCandidates = preset.cdnEdgeSniCandidates,
            smartWarmingEnabled = preset.smartWarmingEnabled,
            trafficGhostingEnabled = preset.trafficGhostingEnabled,
            trafficGhostingMode = preset.trafficGhostingMode,
            dynamicMimicryEnabled = preset.dynamicMimicryEnabled,
            advancedDnsPrimary = preset.advancedDnsPrimary,
            advancedDnsSecondary = preset.advancedDnsSecondary,
            advancedIpv6Enabled = preset.advancedIpv6Enabled,
            multiPathEnabled = preset.multiPathEnabled,
            batterySaveMultipathEnabled = preset.batterySaveMultipathEnabled,
            transportPreference = preset.transportPreference,
            randomizeTransportPath = preset.randomizeTransportPath,
            autoStealthOnFailure = preset.autoStealthOnFailure,
            gamingRoutingEnabled = preset.gamingRoutingEnabled
        )
    }

    /**
     * Each new session gets a token one higher than any issued before, so callbacks carrying an
     * older token fail isCoreSessionCurrent.
     */
    private fun beginCoreSession(): Long = synchronized(coreSessionGuard) {
        coreSessionToken += 1L
        coreSessionToken
    }

    /**
     * Bumps the token without handing out a new one, so every outstanding token stops matching.
     */
    private fun invalidateCoreSessionCallbacks() = synchronized(coreSessionGuard) {
        coreSessionToken += 1L
    }

    internal fun isCoreSessionCurrent(token: Long): Boolean = coreSessionToken == token

    private fun cancelPendingStartup() {
        synchronized(startupJobGuard) {
            startupJob?.cancel()
            startupJob = null
        }
        startupTimeoutJob?.cancel()
        startupTimeoutJob = null
    }

    /**
     * A newly registered startup job cancels any job it replaces, so at most one startup runs.
     */
    private fun registerStartupJob(job: Job) {
        synchronized(startupJobGuard) {
            startupJob?.cancel()
            startupJob = job
        }
    }

    private fun clearStartupJob(job: Job?) {
        if (job == null) return
        synchronized(startupJobGuard) {
            // Identity check: an older job finishing late must not clear a newer job's
            // registration.
            if (startupJob === job) {
                startupJob = null
            }
        }
    }

    private fun isStartupInProgress(): Boolean = synchronized(startupJobGuard) {
        startupJob?.isActive == true
    }

    enum class StartupCheckpoint(val label: String) {
        PROFILE("PROFILE"),
        NETWORK_MONITOR("NETWORK_MONITOR"),
        VPN_INTERFACE("VPN_INTERFACE"),
        DPI_PROXY("DPI_PROXY"),
        XRAY_CONFIG("XRAY_CONFIG"),
        TUN2SOCKS("TUN2SOCKS"),
        XRAY_CORE("XRAY_CORE"),
        CONNECTIVITY("CONNECTIVITY")
    }

    // Fails the session if the core has not reported a successful start within 14 seconds.
    private fun armStartupTimeout(sessionToken: Long, serverLabel: String) {
        // Only one startup timer runs at a time, so arming again replaces the previous countdown.
        startupTimeoutJob?.cancel()
        startupTimeoutJob = serviceScope.launch {
            delay(14_000L)
            // A timer left from an earlier session returns here and does not stop a newer session
            // that replaced its token.
            if (!_isRunning.value || stopSessionInProgress || !isCoreSessionCurrent(sessionToken)) {
                return@launch
            }
            // Zero means the core has not reported a start in this session, so the timeout fires
            // only in that case.
            if (lastSuccessfulCoreStartAt > 0L) return@launch
            val details = "Core startup timeout after 14000ms (server=$serverLabel)"
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", details)
            failAndStop(StartupCheckpoint.XRAY_CORE, details)
        }
    }

    /**
     * Polls every 20 ms until the stop finishes or the deadline passes (the 8000 ms default is
     * about 400 polls). A false result means startup should not continue.
     */
    private suspend fun waitForStopSessionCompletion(timeoutMs: Long = 8_000L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (stopSessionInProgress && System.currentTimeMillis() < deadline) {
            delay(20)
        }
        if (stopSessionInProgress) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Aborting startup: stopActiveSession is still in progress"
            )
            return false
        }
        return true
    }

    /**
     * True once a stop has begun or a newer session has replaced this token.
     */
    private fun shouldAbortStartup(sessionToken: Long): Boolean =
        stopSessionInProgress || !isCoreSessionCurrent(sessionToken)

    // Clears both process slots; the pending one is returned only if it differs from the active one.
    private fun takeTun2SocksProcessesForShutdown(): Pair<Tun2SocksProcess?, Tun2SocksProcess?> {
        val active = tun2SocksProcess
        val pending = pendingTun2SocksProcess
        tun2SocksProcess = null
        pendingTun2SocksProcess = null
        // Identity check: if the pending process was promoted to active, it is returned once so it
        // is not shut down twice.
        val fallbackPending = if (pending !== active) pending else null
        return active to fallbackPending
    }

    internal fun updateConnectedServer(server: Server?) {
        _connectedServer.value = server
        // A null server clears the flow but keeps the last saved server in preferences.
        server?.let { UserPreferences.saveLastConnectedServer(applicationContext, it) }
    }

    private fun selectSingleServer(server: Server) {
        lastSelectedServer = server
        lastDualEntryServer = null
        lastDualExitServer = null
    }

    private fun selectDualServers(entry: Server, exit: Server) {
        // In dual mode the exit server counts as the selected one for display and fallback.
        lastSelectedServer = exit
        lastDualEntryServer = entry
        lastDualExitServer = exit
    }

    private fun resetSelectedServers() {
        lastSelectedServer = null
        lastDualEntryServer = null
        lastDualExitServer = null
    }

    private fun getTargetDnsServers(isWifi: Boolean): List<String> {
        val raw = if (isWifi) dnsSettings.wifiDns else dnsSettings.mobileDns
        // "AUTO" is matched without regard to case and uses the resolvers of the active network.
        if (raw.equals("AUTO", ignoreCase = true)) {
            return getSystemDnsServers()
        }
        val servers = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return if (servers.isNotEmpty()) servers else listOf("1.1.1.1", "8.8.8.8")
    }

    private fun getSystemDnsServers(): List<String> {
        val activeNetwork = connectivity.activeNetwork
        val lp = connectivity.getLinkProperties(activeNetwork)
        // Only IPv4 resolvers are kept. If none remain, or link properties are null, the fixed
        // fallback pair is used.
        val dns = lp?.dnsServers?.filterIsInstance<Inet4Address>()?.mapNotNull { it.hostAddress }?.filter { it.isNotBlank() }
        return if (dns.isNullOrEmpty()) listOf("8.8.8.8", "8.8.4.4") else dns
    }

    internal fun isBackgroundThrottled(): Boolean {
        val inPowerSave = powerManager.isPowerSaveMode
        val screenOff = !powerManager.isInteractive
        val uiBackground = !AppForegroundState.isForeground()
        // Any one condition is enough to count as throttled.
        return inPowerSave || screenOff || uiBackground
    }

    private fun notificationActionLabels(languageCode: String?): NotificationActionLabels {
        // A null code becomes "" and gets English. Prefix matching lets "ru-RU" select Russian.
        val normalized = languageCode?.lowercase(Locale.ROOT).orEmpty()
        return when {
            normalized.startsWith("ru") -> NotificationActionLabels(
                pause = "Пауза",
                resume = "Продолжить",
                paused = "На паузе",
                lockdown = "Lockdown",
                returnToRegular = "Вернуть"
            )
            normalized.startsWith("es") -> NotificationActionLabels(
                pause = "Pausa",
                resume = "Continuar",
                paused = "En pausa",
                lockdown = "Bloqueo",
                returnToRegular = "Volver"
            )
            normalized.startsWith("de") -> NotificationActionLabels(
                pause = "Pause",
                resume = "Fortsetzen",
                paused = "Pausiert",
                lockdown = "Sperrmodus",
                returnToRegular = "Zuruck"
            )
            else -> NotificationActionLabels(
                pause = "Pause",
                resume = "Resume",
                paused = "Paused",
                lockdown = "Lockdown",
                returnToRegular = "Return"
            )
        }
    }

    /**
     * PendingIntent needs an explicit mutability flag on Android 12 and later.
     */
    private fun mainActivityPendingIntent(requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            this,
            requestCode,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

    private fun resolveProfileAvatarBitmap(uri: String): Bitmap? {
        // If a preset resource matches, its decode result is final, even when null. The app-icon
        // lookup runs only for URIs with no preset.
        AvatarPresets.drawableFromUri(uri)?.let { resId ->
            return runCatching {
                BitmapFactory.decodeResource(resources, resId)
            }.getOrNull()
        }

        val packageName = AvatarPresets.packageFromUri(uri) ?: return null
        val drawable = runCatching { packageManager.getApplicationIcon(packageName) }.getOrNull() ?: return null
        return runCatching { drawable.toBitmap(128, 128) }.getOrNull()
    }

    private fun buildStatusNotification(
        profile: Profile,
        server: Server?,
        isConnected: Boolean,
        pingOverride: Int? = null
    ): Notification {
        val openAppIntent = mainActivityPendingIntent(requestCode = 0)
        val mainStrings = stringsForLanguage(profile.languageCode).main
        val labels = notificationActionLabels(profile.languageCode)
        val baseNetworkLabel = resolveNetworkLabel(mainStrings)
        // Falls back from the argument to the last selection, the profile's server, then the saved
        // server. activeProfile must be initialised first, or this throws.
        val targetServer = server ?: lastSelectedServer ?: activeProfile.selectedServer ?: UserPreferences.getLastConnectedServer(applicationContext)
        val serverName = targetServer?.let {
            val cleanName = it.cleanName()
            // Uses the clean name if it is not blank, otherwise the raw name without its leading
            // flag. If the result is blank, the country code is shown.
            stripFlagEmoji(cleanName?.takeIf { n -> n.isNotBlank() } ?: stripLeadingFlag(it.name)).ifBlank { it.resolvedCountryCode }
        }

        // The override is shown as given. A stored ping is shown only when it is positive and the
        // server is available.
        val safePing = pingOverride ?: targetServer?.ping?.takeIf { it > 0 && targetServer.isAvailable }
        val pingLabel = safePing?.let { "$it ms" } ?: mainStrings.pingUnknown
        val pingText = "${mainStrings.notificationPingLabel}: $pingLabel"

        // The paused state applies only while disconnected.
        val paused = pausedFromNotification && !isConnected
        val statusText = when {
            isConnected -> "${mainStrings.statusConnected}:"
            paused -> "${labels.paused}:"
            else -> "${mainStrings.statusDisconnected}:"
        }
        val serverDisplay = serverName?.takeIf { it.isNotBlank() } ?: statusText
        // Connected or paused shows "server • ping"; otherwise only the status text is shown.
        val networkText = if (isConnected || paused) "$serverDisplay • $pingLabel" else statusText
        val emojiFlag = targetServer?.let { flagEmoji(it) }?.takeIf { it.isNotBlank() } ?: "🌐"
        val notificationTitle = "$emojiFlag Sellanor"
        val toggleLabel = when {
            paused -> labels.resume
            isConnected -> labels.pause
            else -> mainStrings.connect
        }
        // The lockdown button switches between modes, so its label and intent follow the current
        // server's mode.
        val lockdownLabel = if (targetServer?.let { isLockdown(it) } == true) labels.returnToRegular else labels.lockdown
        val toggleIntent = buildToggleIntent(isConnected, profile, server)
        val lockdownIntent = if (targetServer?.let { isLockdown(it) } == true) {
            buildRegularIntent(profile)
        } else {
            buildLockdownIntent(profile)
        }

        val remoteViews = RemoteViews(packageName, R.layout.notification_vpn_status).apply {
            setTextViewText(R.id.textStatus, statusText)
            setTextViewText(R.id.textServer, serverName ?: baseNetworkLabel)
            setTextViewText(R.id.textPing, pingText)
            setTextViewText(R.id.buttonToggle, toggleLabel)
            setTextViewText(R.id.buttonLockdown, lockdownLabel)
            setImageViewResource(R.id.imageFlag, targetServer?.let { serverFlagRes(it) } ?: R.drawable.qs_tile_earth)
            setOnClickPendingIntent(R.id.buttonToggle, toggleIntent)
            setOnClickPendingIntent(R.id.buttonLockdown, lockdownIntent)
        }

        // Silent and alert-once let ping and status updates refresh the notification without
        // sound. It is ongoing only while connected or paused, so a disconnected one can be
        // dismissed.
        return NotificationCompat.Builder(this, "vpn_channel_v2")
            .setContentTitle(notificationTitle)
            .setContentText(networkText)
            .setSmallIcon(R.drawable.ic_tile_saturn)
            .setContentIntent(openAppIntent)
            .setColor(Color.parseColor("#3D8BFF"))
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setCustomHeadsUpContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(isConnected || paused)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setAutoCancel(false)
            .build()
    }

    private fun shouldPostEventNotifications(): Boolean {
        // Either notification setting alone is enough to allow event notifications.
        if (!activeProfile.notificationsEnabled && !activeProfile.pushNotificationsEnabled) {
            return false
        }
        // From API 33, posting requires the POST_NOTIFICATIONS runtime permission, so without it
        // nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    private fun postEventNotification(spec: EventNotificationSpec) {
        if (!shouldPostEventNotifications()) return
        val openIntent = mainActivityPendingIntent(spec.requestCode)
        val builder = NotificationCompat.Builder(this, "server_events")
            .setSmallIcon(R.drawable.ic_tile_saturn)
            .setContentTitle(spec.title)
            .setContentText(spec.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(spec.message))
            .setAutoCancel(true)
            .setPriority(spec.priority)
            .setContentIntent(openIntent)
            .setSilent(spec.silent)
        // The vibration pattern is set only when the spec provides one.
        if (spec.vibratePattern != null) {
            builder.setVibrate(spec.vibratePattern)
        }
        notificationManager.notify(spec.notificationId, builder.build())
    }

    private fun resolveNetworkLabel(strings: MainStrings): String {
        // The cached network type takes priority, and detection runs only when nothing is cached.
        // Work and home networks share the ethernet label.
        val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
        return when (networkType) {
            ConnectionType.WIFI -> strings.networkWifi
            ConnectionType.MOBILE -> strings.networkMobile
            ConnectionType.WORK, ConnectionType.HOME -> strings.networkEthernet
            null -> strings.networkUnknown
        }
    }

    // Drops regional indicator symbols (flag emoji) and trims the result.
    private fun stripFlagEmoji(value: String): String {
        // Blank input is returned untrimmed.
        if (value.isBlank()) return value
        val builder = StringBuilder()
        var index = 0
        while (index < value.length) {
            // The loop walks code points rather than chars, so each surrogate pair is handled as
            // one unit. 0x1F1E6..0x1F1FF is the regional indicator range.
            val codePoint = Character.codePointAt(value, index)
            val isFlag = codePoint in 0x1F1E6..0x1F1FF
            if (!isFlag) {
                builder.appendCodePoint(codePoint)
            }
            index += Character.charCount(codePoint)
        }
        return builder.toString().trim()
    }

    private fun logCheckpoint(
        step: StartupCheckpoint,
        status: CheckpointStatus,
        detail: String?,
        error: Throwable? = null,
        tagOverride: String? = null
    ) {
        // A null detail is rendered as the text "null".
        val message = "[${step.label}] ${status.prefix}: $detail"
        DiagnosticsLogger.log(
            level = status.level,
            tag = tagOverride ?: "SellanorVpnService",
            message = message,
            throwable = error
        )
    }

    // Logs at most once per interval for each key; the map keeps only the 256 most recent keys.
    internal fun logThrottledError(
        key: String,
        message: String,
        error: Throwable?,
        intervalMs: Long = 60_000L
    ) {
        val now = System.currentTimeMillis()
        // The check and the timestamp write share one lock, so two concurrent callers with the
        // same key cannot both log. A key never seen before reads as 0 and always logs.
        val shouldLog = synchronized(throttledErrorLogAt) {
            val previous = throttledErrorLogAt[key] ?: 0L
            if (now - previous < intervalMs) {
                false
            } else {
                throttledErrorLogAt[key] = now
                // Evicts the entries with the oldest timestamps until 256 remain. Normally that is
                // one entry, the oldest, when the 257th key arrives.
                if (throttledErrorLogAt.size > 256) {
                    val staleKeys = throttledErrorLogAt.entries
                        .sortedBy { it.value }
                        .take(throttledErrorLogAt.size - 256)
                        .map { it.key }
                    staleKeys.forEach { throttledErrorLogAt.remove(it) }
                }
                true
            }
        }
        if (shouldLog) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                message,
                error
            )
        }
    }

    /**
     * FAILURE entries are logged at ERROR level, the others at INFO.
     */
    private enum class CheckpointStatus(val prefix: String, val level: LogLevel) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    /**
     * A local SOCKS port conflict is not blamed on the server: the failure streak resets to 0,
     * server health is left alone, and a reconnect is forced after 1200 ms. Any other failure adds
     * to the streak.
     */
    internal fun failAndStop(step: StartupCheckpoint, reason: String, error: Throwable? = null) {
        startupTimeoutJob?.cancel()
        startupTimeoutJob = null
        logCheckpoint(step, CheckpointStatus.FAILURE, reason, error)
        val localSocksBusy = isLocalSocksBusyFailure(reason, error)
        consecutiveFailures = if (localSocksBusy) 0 else consecutiveFailures + 1
        if (activeProfile.autoStealthOnFailure) {
            stealthForced = true
        }
        killSwitchEngaged = activeProfile.isKillSwitchEnabled
        val failedServer = lastSelectedServer
        if (localSocksBusy) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Local SOCKS conflict detected; keeping current server health unchanged"
            )
        }
        // Retries continue through the third consecutive failure. The fourth failure, or having no
        // selected server, stops the VPN. With the kill switch on, the tun stays up between
        // retries.
        if (consecutiveFailures <= 3 && failedServer != null) {
            if (!localSocksBusy) {
                markServerFailure(failedServer)
                notifyServerUnavailable(failedServer)
            }
            stopActiveSession(
                keepService = true,
                keepTun = activeProfile.isKillSwitchEnabled
            )
            if (localSocksBusy) {
                scheduleReconnect(
                    reason = "local-socks-conflict",
                    delayOverrideMs = 1200L
                )
            } else {
                scheduleReconnect()
            }
        } else {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Stopping VPN: exceeded retries or no fallback server"
            )
            stopVpn(false, false)
        }
    }

    private fun buildToggleIntent(
        isConnected: Boolean,
        profile: Profile,
        server: Server?
    ): PendingIntent {
        // While paused from the notification, or while connected, the button toggles pause.
        // Otherwise it connects, to the given server if there is one, or to the default.
        val action = if (!isConnected && !pausedFromNotification) {
            if (server != null) "io.sellanor.sellanor.CONNECT" else "io.sellanor.sellanor.CONNECT_DEFAULT"
        } else {
            "io.sellanor.sellanor.TOGGLE_PAUSE"
        }
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            this.action = action
            putExtra("io.sellanor.sellanor.PROFILE", profile)
            if (action == "io.sellanor.sellanor.CONNECT" && server != null) {
                putExtra("io.sellanor.sellanor.SERVER", server)
            }
        }
        // Request codes 1, 2 and 3 keep the three notification actions from replacing one another.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same code.
        return buildServicePendingIntent(1, intent)
    }

    private fun buildLockdownIntent(profile: Profile): PendingIntent {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT_LOCKDOWN"
            putExtra("io.sellanor.sellanor.PROFILE", profile)
        }
        return buildServicePendingIntent(2, intent)
    }

    private fun buildRegularIntent(profile: Profile): PendingIntent {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT_REGULAR"
            putExtra("io.sellanor.sellanor.PROFILE", profile)
        }
        return buildServicePendingIntent(3, intent)
    }

    private fun buildServicePendingIntent(requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getForegroundService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Schedules a delayed self-restart through AlarmManager.
     */
    private fun scheduleStickyRecoveryAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The schedule and cancel paths both use request code 9901 and the same action, so cancel
        // matches this alarm.
        val pendingIntent = stickyRecoveryPendingIntent(
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        // Fires 2 s from now on the elapsed-realtime clock. The wakeup type, together with
        // setAndAllowWhileIdle, lets it fire during Doze.
        val triggerAt = SystemClock.elapsedRealtime() + 2000L
        runCatching {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent
            )
        }.onFailure { error ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Failed to schedule sticky recovery alarm",
                error
            )
        }
    }

    private fun cancelStickyRecoveryAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // FLAG_NO_CREATE yields null when no alarm intent exists, so there is nothing to cancel.
        val pendingIntent = stickyRecoveryPendingIntent(
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        runCatching { alarmManager.cancel(pendingIntent) }
            .onFailure { error ->
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Failed to cancel sticky recovery alarm",
                    error
                )
            }
        runCatching { pendingIntent.cancel() }
    }

    private fun stickyRecoveryPendingIntent(flags: Int): PendingIntent? {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.RECOVER_STICKY"
        }
        return PendingIntent.getForegroundService(this, 9901, intent, flags)
    }

    /**
     * Each kind has its own 900 ms window on the elapsed-realtime clock, so wall-clock changes do
     * not affect it. Unrecognised kinds are never throttled.
     */
    private fun shouldProcessNotificationAction(kind: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        return when (kind) {
            "toggle" -> {
                val elapsed = now - lastNotificationToggleActionAt
                if (elapsed < 900L) {
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Notification action throttled: toggle (${elapsed}ms)"
                    )
                    return false
                }
                lastNotificationToggleActionAt = now
                true
            }

            "lockdown" -> {
                val elapsed = now - lastNotificationLockdownActionAt
                if (elapsed < 900L) {
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Notification action throttled: lockdown (${elapsed}ms)"
                    )
                    return false
                }
                lastNotificationLockdownActionAt = now
                true
            }

            else -> true
        }
    }

    internal fun updateStatusNotification(
        profile: Profile,
        server: Server?,
        pingOverride: Int? = null
    ) {
        if (!_isRunning.value && !pausedFromNotification) {
            return
        }
        val now = System.currentTimeMillis()
        val isThrottled = isBackgroundThrottled()
        // The pause state is part of the key, so pausing or resuming always redraws, even on the
        // same server.
        val effectiveServerId = if (pausedFromNotification) {
            "${server?.id ?: "none"}:paused"
        } else {
            "${server?.id ?: "none"}:active"
        }
        // A non-positive server ping is treated as unknown. An explicit override is used as given.
        val effectivePing = pingOverride ?: server?.ping.takeIf { it != null && it > 0 }
        // Both pings missing counts as no change, and exactly one missing counts as a change.
        // Otherwise only a shift of 8 ms or more counts: 40 to 47 is skipped, 40 to 48 redraws.
        // The earlier branches guarantee the last ping is non-null here.
        val pingDelta = when {
            effectivePing == null && lastStatusNotifyPing == null -> false
            effectivePing == null || lastStatusNotifyPing == null -> true
            else -> abs(effectivePing - lastStatusNotifyPing!!) >= 8
        }
        val minInterval = if (isThrottled) 120_000L else 15_000L
        val elapsedSinceLastUpdate = now - lastStatusNotifyAt
        // Redraws are skipped only when the key is unchanged, the ping has not moved, and fewer
        // than 15 s have passed (120 s when background-throttled).
        if (lastStatusNotifyServerId == effectiveServerId && !pingDelta &&
            elapsedSinceLastUpdate < minInterval
        ) {
            return
        }
        val notification = buildStatusNotification(
            profile,
            server,
            _isRunning.value,
            pingOverride
        )
        // The status notification always uses id 1, so each update replaces the previous one.
        notificationManager.notify(
            1,
            notification
        )
        lastStatusNotifyAt = now
        lastStatusNotifyServerId = effectiveServerId
        lastStatusNotifyPing = effectivePing
    }

    private fun recordLatencyRaw(serverId: String, latency: Int) {
        qualityMonitor.recordRaw(serverId, latency)
    }

    private fun resolveServerEndpoint(server: Server): Pair<String, Int>? {
        // A blank vless host falls back to ipAddress. A missing or non-positive port becomes 443.
        // The result is null only when neither host is usable.
        val host = server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isNullOrBlank()) {
            return null
        }
        return host to port
    }

    internal fun isSingBoxCoreActive(): Boolean = activeCore is SingBoxCoreAdapter

    private fun applyGoGcTuning() {
        val power = powerManager
        val desired = if (power.isPowerSaveMode) "500" else "400"
        val last = lastGogcValue
        if (last != desired) {
            // lastGogcValue is set only after setenv succeeds, so a failed attempt is retried on
            // the next call. GOGC 500 in power-save mode means fewer Go garbage collections than
            // 400.
            runCatching {
                Os.setenv("GOGC", desired, true)
                lastGogcValue = desired
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "GOGC tuned to $desired"
                )
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to set GOGC", error)
            }
        }
    }

    private fun isParallelRoutingEnabled(profile: Profile = activeProfile): Boolean {
        return profile.parallelTunnelingEnabled ||
            profile.parallelAppMappings.isNotEmpty()
    }

    private fun hasDpiAppRules(profile: Profile = activeProfile): Boolean {
        if (!isDpiEnabledForRuntime(profile)) return false
        // DPI_THEN_VPN_ALL covers all traffic rather than per-app rules, so it reports no app
        // rules here but counts as DPI rules below.
        if (profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL) {
            return false
        }
        val packages = resolvePackageIds(profile.dpiSelectedApps)
        return packages.isNotEmpty()
    }

    private fun hasDpiRules(profile: Profile = activeProfile): Boolean {
        if (!isDpiEnabledForRuntime(profile)) return false
        if (profile.dpiMode == DpiMode.DPI_THEN_VPN_ALL) {
            return true
        }
        if (hasDpiAppRules(profile)) return true
        return buildRuntimeDpiDomainList(profile).isNotEmpty()
    }

    private fun isDpiEnabledForRuntime(profile: Profile = activeProfile): Boolean {
        return profile.dpiEnabled
    }

    /**
     * Returns false when DPI stays disabled on both sides, so app, domain and mode differences are
     * then ignored. Lists compare as sets, so order and duplicates never count as a change.
     */
    private fun hasDpiRoutingProfileChanged(previous: Profile, next: Profile): Boolean {
        val prevEnabled = isDpiEnabledForRuntime(previous)
        val nextEnabled = isDpiEnabledForRuntime(next)
        if (prevEnabled != nextEnabled) return true
        if (!nextEnabled) return false

        if (previous.dpiMode != next.dpiMode) return true

        // Trimmed and lowercased, with blank entries dropped. " Com.App " and "com.app" are the
        // same rule.
        val prevApps = previous.dpiSelectedApps
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        val nextApps = next.dpiSelectedApps
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        if (prevApps != nextApps) return true

        val prevDomains = previous.dpiSelectedDomains
            .mapNotNull { normalizeDpiDomainRule(it) }
            .toSet()
        val nextDomains = next.dpiSelectedDomains
            .mapNotNull { normalizeDpiDomainRule(it) }
            .toSet()
        if (prevDomains != nextDomains) return true

        return false
    }

    /**
     * Lists are sorted so reordering alone yields the same string. A missing server id becomes
     * empty, so no dual pair renders as "|dual=>".
     */
    private fun buildDpiRoutingFingerprint(profile: Profile): String {
        val apps = profile.dpiSelectedApps
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .sorted()
        val domains = profile.dpiSelectedDomains
            .mapNotNull { normalizeDpiDomainRule(it) }
            .sorted()

        // Same precedence as the restart target in restartActiveTunnelForProfileUpdate, so the
        // fingerprint tracks the tunnel that would actually be rebuilt.
        val selectedId = (lastSelectedServer ?: profile.selectedServer)?.id.orEmpty()
        val entryId = lastDualEntryServer?.id.orEmpty()
        val exitId = lastDualExitServer?.id.orEmpty()

        return buildString {
            append("enabled=")
            append(isDpiEnabledForRuntime(profile))
            append("|mode=")
            append(profile.dpiMode)
            append("|apps=")
            append(apps.joinToString(","))
            append("|domains=")
            append(domains.joinToString(","))
            append("|target=")
            append(selectedId)
            append("|dual=")
            append(entryId)
            append(">")
            append(exitId)
        }
    }

    private fun restartActiveTunnelForProfileUpdate(profile: Profile, reason: String) {
        if (!_isRunning.value) return
        // A restart overlapping a stop or startup is dropped, not queued.
        if (stopSessionInProgress || isStartupInProgress()) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Skip profile update restart ($reason): session transition in progress",
            )
            return
        }

        // elapsedRealtime is monotonic, so wall-clock changes cannot shrink or stretch the 2 s
        // window.
        val now = SystemClock.elapsedRealtime()
        val fingerprint = buildDpiRoutingFingerprint(profile)
        // Ignore repeated restarts for the same routing state within a short window
        if (fingerprint == lastProfileRestartFingerprint && now - lastProfileRestartAt < 2_000L) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Skip duplicate profile update restart ($reason)",
            )
            return
        }
        // Recorded before the restart runs, so a restart that fails still suppresses an identical
        // one for 2 s.
        lastProfileRestartFingerprint = fingerprint
        lastProfileRestartAt = now

        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "Applying profile update ($reason): restarting active tunnel",
        )
        val entry = lastDualEntryServer
        val exit = lastDualExitServer
        val selected = lastSelectedServer ?: profile.selectedServer
        // A complete entry/exit pair wins over a single server. A pair with one side null falls
        // through to the single or default path.
        when {
            entry != null && exit != null -> startDualConnection(profile, entry, exit)
            selected != null -> startSingleConnection(profile, selected)
            else -> startDefaultConnection(profile)
        }
    }

    private fun stopDpiProxy() {
        // Fields are cleared before stop() so state is reset even when stopping throws.
        val processToStop = dpiProxyProcess
        dpiProxyProcess = null
        activeDpiSocksPort = null
        runCatching { processToStop?.stop() }
            .onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to stop byedpi proxy", error)
            }
    }

    private fun resolveDpiProbeTargets(profile: Profile): List<String> {
        if (!hasDpiRules(profile)) return emptyList()

        val domains = buildRuntimeDpiDomainList(profile).map { it.lowercase() }
        val packageIds = resolvePackageIds(profile.dpiSelectedApps).map { it.lowercase() }
        val candidates = domains + packageIds
        if (candidates.isEmpty()) return emptyList()

        val hasYoutubeTarget = candidates.any { value -> YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> value.contains(token) } }
        val hasTelegramTarget = candidates.any { value -> value.contains("telegram") || value.contains("t.me") || value.contains("tdesktop") } || packageIds.any { pkg -> TELEGRAM_PACKAGE_HINTS.any { token -> pkg.contains(token) } }
        val hasDiscordTarget = candidates.any { value -> value.contains("discord") || value.contains("discordapp") || value.contains("discord.gg") }

        // Insertion-ordered, and only the first two are kept. When YouTube and Telegram both
        // match, the Discord probe is dropped.
        val probes = linkedSetOf<String>()
        if (hasYoutubeTarget) probes += "https://youtubei.googleapis.com/generate_204"
        if (hasTelegramTarget) probes += "https://api.telegram.org"
        if (hasDiscordTarget) probes += "https://discord.com/api/v9/experiments"

        return probes.take(2)
    }

    private fun isTelegramProbeTarget(url: String): Boolean {
        val value = url.lowercase()
        return value.contains("telegram") || value.contains("t.me")
    }

    private fun startDpiProxyIfNeeded(profile: Profile, serverLabel: String): Boolean {
        // No DPI rules counts as success: any running proxy is torn down and nothing is started.
        if (!hasDpiRules(profile)) {
            stopDpiProxy()
            return true
        }

        val activePort = activeDpiSocksPort
        val currentProcess = dpiProxyProcess
        // Reuse needs a live process plus a SOCKS port answering within 150 ms. Otherwise the
        // process is treated as stale and restarted.
        if (currentProcess != null && activePort != null && currentProcess.isAlive()) {
            if (isLocalSocksPortReachable(150, activePort)) {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Reusing active byedpi on 127.0.0.1:$activePort (server=$serverLabel)",
                )
                return true
            }
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Active byedpi process is stale on 127.0.0.1:$activePort, restarting",
            )
        }

        stopDpiProxy()
        val process = DpiProxyProcess(this)
        val probeTargets = resolveDpiProbeTargets(profile)
        val telegramOptimized = probeTargets.any { isTelegramProbeTarget(it) }
        // Telegram probes get a longer overall budget and a longer minimum per attempt
        val startupBudgetMs = if (telegramOptimized) 2400L else 1400L
        val minAttemptMs = if (telegramOptimized) 1200L else 900L
        if (probeTargets.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "byedpi target probes: ${probeTargets.joinToString()} telegram_opt=$telegramOptimized verify=$telegramOptimized",
            )
        }

        val ports = listOf(DPI_SOCKS_PORT, 11081).distinct()
        val failures = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + startupBudgetMs
        for (port in ports) {
            val remainingMs = (deadline - System.currentTimeMillis()).coerceAtLeast(0L)
            if (remainingMs < minAttemptMs) {
                failures += "startup_budget_exceeded:${startupBudgetMs}ms"
                break
            }

            // The remaining budget becomes this attempt's timeout, so a later port gets less time.
            // A thrown exception counts as a failed start.
            val started = runCatching { process.start(port, probeTargets, remainingMs, telegramOptimized) }
                .onFailure { error ->
                    DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "byedpi startup failed on port $port", error)
                }
                .getOrDefault(false)
            if (started) {
                dpiProxyProcess = process
                activeDpiSocksPort = port
                val probeSuffix = if (probeTargets.isNotEmpty()) " probes=${probeTargets.size}" else ""
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "byedpi ready on 127.0.0.1:$port (server=$serverLabel$probeSuffix)",
                )
                return true
            }

            // A null or blank reason becomes "unknown", which is not port-specific, so the loop
            // stops after one port.
            val reason = process.lastFailureReason.orEmpty().ifBlank { "unknown" }
            failures += "$port:$reason"
            // The same instance is stopped here and started again on the next port.
            runCatching { process.stop() }
            // Only try the next port when the failure looks tied to the port itself
            if (!isLikelyPortSpecificDpiFailure(reason)) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "byedpi failure is not port-specific, skipping extra port attempts (reason=$reason)",
                )
                break
            }
        }

        val failureSuffix = failures.takeIf { it.isNotEmpty() }
            ?.joinToString(";", prefix = " reason=")
            .orEmpty()
        val probesSuffix = probeTargets.takeIf { it.isNotEmpty() }
            ?.joinToString(",", prefix = " probes=")
            .orEmpty()
        val abiSuffix = " abi=" + Build.SUPPORTED_ABIS.joinToString()
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "SellanorVpnService",
            "byedpi unavailable in startup budget, using proxy fallback for DPI rules (server=$serverLabel$failureSuffix$probesSuffix$abiSuffix)",
        )
        // false tells the caller to fall back to the plain proxy for DPI rules.
        return false
    }

    private fun isLikelyPortSpecificDpiFailure(reason: String): Boolean {
        // Case-insensitive substring match on the failure text.
        val normalized = reason.lowercase()
        return normalized.contains("port") ||
            normalized.contains("bind") ||
            normalized.contains("address already in use") ||
            normalized.contains("eaddrinuse")
    }

    private fun resolveCoreType(server: Server?): CoreType {
        val entry = lastDualEntryServer
        val exit = lastDualExitServer
        // Any remembered dual entry or exit server forces XRAY before the profile preference is
        // even read.
        if (entry != null || exit != null) return CoreType.XRAY
        val preference = resolveCorePreference(server)
        // LEGACY_SELECTED DPI with rules and gaming routing off always runs on XRAY, whatever core
        // the profile asks for.
        if (activeProfile.dpiEnabled && activeProfile.dpiMode == DpiMode.LEGACY_SELECTED && hasDpiRules(activeProfile) && !activeProfile.gamingRoutingEnabled) {
            if (preference != CorePreference.XRAY) {
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Forcing XRAY for LEGACY_SELECTED DPI mode (gaming=false, requested=$preference)")
            }
            return CoreType.XRAY
        }
        val dpiAppRules = hasDpiAppRules(activeProfile)
        // Both warnings share one flag, so only the first applicable one is logged for the life of
        // this service instance.
        if (dpiAppRules && preference != CorePreference.SINGBOX && !dpiSingBoxFallbackLogged) {
            dpiSingBoxFallbackLogged = true
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "DPI app rules requested while XRAY is selected; using domain-based DPI matching where possible")
        } else if (dpiAppRules && preference == CorePreference.SINGBOX && !isSingBoxEnabled() && !dpiSingBoxFallbackLogged) {
            dpiSingBoxFallbackLogged = true
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "DPI app rules requested, but SingBox unavailable on this ABI (${Build.SUPPORTED_ABIS.joinToString()}); app-level DPI routing is limited")
        }
        // AUTO resolves to XRAY. SINGBOX is returned only when isSingBoxEnabled() is true.
        return when (preference) {
            CorePreference.SINGBOX -> {
                if (isSingBoxEnabled()) {
                    return CoreType.SINGBOX
                }
                if (!singBoxFallbackLogged) {
                    singBoxFallbackLogged = true
                    DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "SingBox unavailable on this device ABI (${Build.SUPPORTED_ABIS.joinToString()}), fallback to Xray")
                }
                CoreType.XRAY
            }

            CorePreference.AUTO, CorePreference.XRAY -> CoreType.XRAY
        }
    }

    private fun resolveCorePreference(@Suppress("UNUSED_PARAMETER") server: Server?): CorePreference {
        return activeProfile.corePreference
    }

    private fun buildConfigForServer(server: Server): String {
        val coreType = resolveCoreType(server)
        val profile = effectiveProfile()
        val importedRawConfig = resolveImportedRawConfig(server)
        if (importedRawConfig != null) {
            val detectedCoreType = detectCoreTypeFromConfig(importedRawConfig)
            val skipRawConfig = shouldSkipImportedRawConfig(profile, coreType)
            // The imported config is returned only when no routing feature forces a rebuild and
            // its detected core equals the resolved core. An undetectable core also falls through
            // to a generated config.
            if (!skipRawConfig && detectedCoreType != null && detectedCoreType == coreType) {
                Log.e("SELLANOR_TRACE", "usingImportedRawConfig server=${server.id} bytes=${importedRawConfig.length}")
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Using imported raw config for ${server.displayName} (${importedRawConfig.length} bytes)")
                return importedRawConfig
            }
            if (skipRawConfig) {
                Log.e("SELLANOR_TRACE", "skipImportedRawConfig server=${server.id} reason=runtimeRoutingFeatures mode=${profile.smartRoutingMode} smart=${profile.smartRoutingEnabled} ruGuard=${profile.ruAppGuardEnabled}")
            } else {
                Log.e("SELLANOR_TRACE", "skipImportedRawConfig server=${server.id} requested=$coreType imported=${detectedCoreType ?: "unknown"}")
            }
        }
        return when (coreType) {
            CoreType.XRAY -> {
                createVlessConfig(server)
            }

            CoreType.SINGBOX -> {
                val cfg = createSingBoxConfig(server)
                // A blank SingBox config is logged but still returned unchanged.
                if (cfg.isBlank()) {
                    DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "SingBox config empty for server ${server.id}")
                }
                cfg
            }
        }
    }

    /**
     * Any active per-profile routing feature rejects the raw config. It is used only in FULL mode
     * with no app lists, DPI rules, guard, smart or parallel routing.
     */
    private fun shouldSkipImportedRawConfig(profile: Profile, @Suppress("UNUSED_PARAMETER") coreType: CoreType): Boolean {
        if (profile.ruAppGuardEnabled) return true
        if (profile.smartRoutingEnabled) return true
        if (profile.smartRoutingMode != SmartRoutingMode.FULL) return true
        if (profile.excludedApps.isNotEmpty()) return true
        if (profile.prioritizedApps.isNotEmpty()) return true
        if (hasDpiRules(profile)) return true
        if (isParallelRoutingEnabled(profile)) return true
        return false
    }

    private fun resolveImportedRawConfig(server: Server): String? {
        // A missing or blank stored payload yields null, so a config is generated instead.
        val payload = UserPreferences.getLastVlessPayload(applicationContext).orEmpty().trim()
        if (payload.isBlank()) return null
        return extractConfigCandidateForServer(payload, server)
    }

    // Picks the embedded full config that best matches the server by name and outbound identity.
    private fun extractConfigCandidateForServer(payload: String, server: Server): String? {
        val normalized = payload.trim()
        // Only JSON objects or arrays are parsed. A parse failure returns null rather than
        // throwing.
        if (!normalized.startsWith("{") && !normalized.startsWith("[")) return null
        val parsed = runCatching {
            if (normalized.startsWith("[")) JSONArray(normalized) else JSONObject(normalized)
        }.getOrNull() ?: return null
        val candidates = mutableListOf<JSONObject>()
        collectFullConfigCandidates(parsed, candidates)
        // A config nested inside another is collected too, so identical texts are collapsed before
        // scoring.
        val uniqueCandidates = candidates.distinctBy { it.toString() }
        if (uniqueCandidates.isEmpty()) return null
        val bestMatch = uniqueCandidates
            .map { it to scoreConfigCandidateForServer(it, server) }
            .maxByOrNull { it.second }
            ?.takeIf { it.second > 0 }
            ?.first
        // With no match, an auto-recommended server prefers a config whose balancer selector
        // mentions "white". Otherwise the first candidate in traversal order is used.
        val selected = bestMatch ?: if (server.autoRecommended) {
            uniqueCandidates.firstOrNull { hasWhiteBalancerTag(it) } ?: uniqueCandidates.first()
        } else {
            uniqueCandidates.first()
        }
        // A serialization failure yields null instead of throwing.
        return runCatching { selected.toString() }.getOrNull()
    }

    private fun collectFullConfigCandidates(node: Any?, result: MutableList<JSONObject>) {
        when (node) {
            is JSONObject -> {
                // A matching node is still descended into, and a parent is added before its nested
                // configs.
                if (looksLikeFullCoreConfig(node)) {
                    result += node
                }
                val keys = node.keys()
                while (keys.hasNext()) {
                    collectFullConfigCandidates(node.opt(keys.next()), result)
                }
            }

            is JSONArray -> {
                for (i in 0 until node.length()) {
                    collectFullConfigCandidates(node.opt(i), result)
                }
            }
        }
    }

    private fun looksLikeFullCoreConfig(node: JSONObject): Boolean {
        val outbounds = node.optJSONArray("outbounds") ?: return false
        if (outbounds.length() == 0) return false
        // Any of these top-level sections marks a full config. Without them, at least one outbound
        // must use a known proxy protocol.
        if (node.has("inbounds") || node.has("routing") || node.has("route") || node.has("dns") || node.has("api")) {
            return true
        }
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // Xray names the protocol "protocol" and sing-box names it "type".
            val protocol = (outbound.optString("protocol").ifBlank { outbound.optString("type") }).lowercase(Locale.getDefault())
            if (protocol in setOf("vless", "vmess", "trojan", "hysteria2", "hy2", "shadowsocks")) {
                return true
            }
        }
        return false
    }

    private fun scoreConfigCandidateForServer(candidate: JSONObject, server: Server): Int {
        // A blank target name is skipped below, since every string contains an empty one.
        val targetName = normalizeMatchToken(server.cleanName().ifBlank { server.name })
        val candidateName = normalizeMatchToken(
            listOf("remarks", "remark", "ps", "name", "title")
                .map { candidate.optString(it) }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
        )

        var score = 0
        // Only the best outbound is added. Example: name match 90 plus host 120, port 30 and user
        // 120 gives 360.
        if (targetName.isNotBlank() && candidateName.contains(targetName)) score += 90
        if (server.autoRecommended && (candidateName.contains("auto") || hasWhiteBalancerTag(candidate))) {
            score += 35
        }

        val outbounds = candidate.optJSONArray("outbounds")
        if (outbounds != null) {
            var bestOutboundScore = 0
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                val outboundScore = scoreOutboundForServer(outbound, server)
                if (outboundScore > bestOutboundScore) {
                    bestOutboundScore = outboundScore
                }
            }
            score += bestOutboundScore
        }

        return score
    }

    private fun scoreOutboundForServer(outbound: JSONObject, server: Server): Int {
        // A blank vless host falls back to ipAddress.
        val targetAddress = server.vless?.host?.takeIf { it.isNotBlank() }
            ?: server.ipAddress
        val targetHost = targetAddress.trim().lowercase(Locale.getDefault())
        // A port of -1 disables the port check, because it needs targetPort > 0.
        val targetPort = server.vless?.port?.takeIf { it > 0 } ?: -1
        val targetUser = server.vless?.userId?.trim()?.lowercase(Locale.getDefault()).orEmpty()

        val outboundIdentity = extractOutboundIdentity(outbound)
        var score = 0
        if (targetHost.isNotBlank() && outboundIdentity.first.equals(targetHost, ignoreCase = true)) score += 120
        if (targetPort > 0 && outboundIdentity.second == targetPort) score += 30
        if (targetUser.isNotBlank() && outboundIdentity.third.equals(targetUser, ignoreCase = true)) score += 120

        val tag = outbound.optString("tag").trim().lowercase(Locale.getDefault())
        if (server.autoRecommended && tag.contains("white")) score += 25
        if (server.autoRecommended && tag == "proxy") score += 10
        return score
    }

    private fun extractOutboundIdentity(outbound: JSONObject): Triple<String, Int, String> {
        val settings = outbound.optJSONObject("settings")
        // Only the first vnext entry and its first user are read.
        val vnext = settings?.optJSONArray("vnext")?.optJSONObject(0)
        val user = vnext?.optJSONArray("users")?.optJSONObject(0)

        // Takes the first non-blank value across the Xray and sing-box layouts, trimmed and
        // lowercased.
        val address = listOf(
            vnext?.optString("address"),
            settings?.optString("server"),
            outbound.optString("server"),
            outbound.optString("address")
        ).firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty().lowercase(Locale.getDefault())

        // The port may be a number or a string. An unparsable or missing port becomes -1, which
        // never scores.
        val port = when (val raw = vnext?.opt("port") ?: settings?.opt("server_port") ?: settings?.opt("port") ?: outbound.opt("server_port") ?: outbound.opt("port")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: -1
            else -> -1
        }

        val identity = listOf(
            user?.optString("id"),
            settings?.optString("uuid"),
            settings?.optString("password"),
            outbound.optString("uuid"),
            outbound.optString("password")
        ).firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty().lowercase(Locale.getDefault())

        return Triple(address, port, identity)
    }

    private fun hasWhiteBalancerTag(candidate: JSONObject): Boolean {
        val balancers = candidate.optJSONObject("routing")
            ?.optJSONArray("balancers")
            ?: return false
        for (i in 0 until balancers.length()) {
            val balancer = balancers.optJSONObject(i) ?: continue
            val tags = balancer.optJSONArray("selector") ?: continue
            for (j in 0 until tags.length()) {
                val tag = tags.optString(j).trim().lowercase(Locale.getDefault())
                if (tag.contains("white")) return true
            }
        }
        return false
    }

    private fun normalizeMatchToken(value: String?): String {
        val lowered = (value ?: "").trim().lowercase(Locale.getDefault())
        // Runs of whitespace collapse to one space. Example: "  Foo\tBar " becomes "foo bar", and
        // null becomes "".
        return Regex("\\s+").replace(lowered, " ")
    }

    // Guesses the core from the config's JSON keys: Xray uses "routing"/"protocol", sing-box uses "route" with typed outbounds.
    private fun detectCoreTypeFromConfig(config: String): CoreType? {
        val lowered = config.lowercase(Locale.getDefault())
        if (lowered.contains("\"routing\"".lowercase(Locale.getDefault())) && lowered.contains("\"protocol\"")) {
            return CoreType.XRAY
        }
        // Only spaces are stripped before the match, so a tab or newline between the colon and the
        // value prevents a match. XRAY is checked first, so a config that matches both rules is
        // reported as XRAY.
        if (lowered.contains("\"route\"".lowercase(Locale.getDefault())) &&
            (lowered.replace(" ", "").contains("\"type\":\"vless\"") ||
                lowered.replace(" ", "").contains("\"type\":\"hysteria2\""))
        ) {
            return CoreType.SINGBOX
        }
        return null
    }

    private fun checkSingBoxAvailable(): Boolean {
        return try {
            // The catch is for Throwable because a failed native load raises UnsatisfiedLinkError,
            // which is an Error rather than an Exception.
            System.loadLibrary("singbox")
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun isSingBoxEnabled(): Boolean {
        return singBoxAvailable
    }

    // Resolves the server and opens a short TCP connection within a 900 ms budget.
    private fun warmupServer(server: Server) {
        val (host, port) = resolveServerEndpoint(server) ?: return
        if (!allowTraffic(1024L)) return
        // Every failure is swallowed, because the warm-up is best effort.
        runCatching {
            val deadline = System.currentTimeMillis() + 900
            InetAddress.getByName(host)
            // If DNS resolution used up the budget, the connect is skipped. return@runCatching
            // leaves only the lambda.
            if (System.currentTimeMillis() >= deadline) return@runCatching
            createBypassSocket().use { socket ->
                socket.tcpNoDelay = true
                // The remaining budget is used, but never less than 200 ms. Because of that floor,
                // the total time can exceed 900 ms.
                socket.soTimeout = (deadline - System.currentTimeMillis()).coerceIn(200L, 900L).toInt()
                socket.connect(InetSocketAddress(host, port), socket.soTimeout)
            }
        }
    }

    private fun startPingMonitor(profile: Profile, server: Server) {
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "SellanorVpnService",
            "PING_TRACE startPingMonitor skipped (disabled): server=${server.id}"
        )
    }

    internal fun smoothLatency(previous: Int?, measured: Int): Int {
        if (previous == null || previous <= 0) return measured
        val uid = android.os.Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
        val delta = (rx - lastSmoothTrafficRx) + (tx - lastSmoothTrafficTx)
        lastSmoothTrafficRx = rx
        lastSmoothTrafficTx = tx
        // Under heavy traffic the measured RTT is unreliable, so keep the previous value.
        val isBulk = delta > 200_000L
        if (isBulk) {
            return previous
        }
        val (weightPrev, maxStep) = if (delta > 50_000L) {
            80 to 30
        } else {
            70 to 55
        }
        // Example with light traffic (weight 70, step 55): previous 100 and measured 400 give
        // (7000 + 12000) / 100 = 190, which is clamped to 155. Under moderate traffic (weight 80,
        // step 30), the same inputs give 160, clamped to 130.
        val smoothed = ((previous * weightPrev + measured * (100 - weightPrev)) / 100)
        // The floor of 1 keeps the result positive, so the next call does not take the "previous
        // <= 0" reset path.
        return smoothed.coerceIn(previous - maxStep, previous + maxStep).coerceAtLeast(1)
    }

    internal suspend fun measureStablePingOnce(
        server: Server,
        host: String,
        port: Int,
        timeoutMs: Int
    ): Int? {
        val safeTimeout = timeoutMs.coerceIn(400, 2500)
        // Any ICMP reply slower than 92% of the timeout is treated as a miss. Example: timeout
        // 1000 gives 920, and timeout 400 gives 368. The result is always kept within 320..2500.
        val maxPlausibleRtt = (safeTimeout * 0.92f)
            .roundToLong()
            .toInt()
            .coerceAtLeast(320)
            .coerceAtMost(2500)
        val samples = ArrayList<Int>()
        // Two probes are sent 60 ms apart, and the lower one is kept. This makes a single slow
        // reply less likely to be reported.
        repeat(2) { index ->
            val icmp = icmpPingOnce(host, timeoutMs = safeTimeout).toInt()
            if (icmp in 1..maxPlausibleRtt) {
                samples.add(icmp.coerceAtMost(2500))
            }
            if (index == 0) {
                delay(60)
            }
        }

        if (samples.isNotEmpty()) {
            val best = samples.min()
            // A blank id falls back to the host as the key, so the second record is skipped rather
            // than written twice under the host.
            val serverKey = server.id.ifBlank { host }
            recordLatencyRaw(serverKey, best)
            if (serverKey != host) recordLatencyRaw(host, best)
            return best
        }

        // ICMP gave no usable sample, fall back to TCP connect time.
        val tcpLatency = tcpConnectLatency(host, port, safeTimeout).toInt()
        // The TCP result is checked against the fixed 2500 ms ceiling, not against
        // maxPlausibleRtt.
        if (tcpLatency in 1..2500) {
            val serverKey = server.id.ifBlank { host }
            recordLatencyRaw(serverKey, tcpLatency)
            if (serverKey != host) recordLatencyRaw(host, tcpLatency)
            return tcpLatency
        }
        return null
    }

    internal fun updateProxyAvailability(server: Server, proxyLatency: Int?): Boolean {
        // A missed probe does not mark the server down. It stays available, only a multipath boost
        // is scheduled, and the call returns true.
        if (proxyLatency == null) {
            scheduleMultipathBoost("proxy-probe-miss")
            // Copying from lastSelectedServer keeps whatever was last stored for the server and
            // changes only the availability flag.
            val updated = (lastSelectedServer ?: server).copy(isAvailable = true)
            lastSelectedServer = updated
            updateConnectedServer(updated)
            return true
        }
        val result = proxyHealthState.recordProbe(
            nowMs = System.currentTimeMillis(),
            latencyMs = proxyLatency
        )
        if (result.shouldScheduleBoost) {
            scheduleMultipathBoost("proxy-fail")
        }
        val updated = (lastSelectedServer ?: server).copy(
            isAvailable = result.isAvailable
        )
        lastSelectedServer = updated
        updateConnectedServer(updated)
        return result.isAvailable
    }

    internal fun runMtuSelfCheck(host: String, mtu: Int, networkType: ConnectionType?) {
        val allowPerformanceTests = !powerManager.isPowerSaveMode && !isLowEndDevice
        if (!allowPerformanceTests) return
        if (!PingUtils.isHostTokenValid(host)) return
        // Any earlier self-check is cancelled, so only the latest one saves or restarts.
        mtuDiagnosticsJob?.cancel()
        mtuDiagnosticsJob = serviceScope.launch {
            val server = lastSelectedServer ?: activeProfile.selectedServer.also {
                lastSelectedServer = it
            }
            val targetMtu = discoverOptimalMtu(
                host = host,
                searchRange = resolveMtuRange(networkType, server),
                currentMtu = mtu,
                baselineRtt = null,
                forceLower = false
            )
            if (targetMtu != null) {
                UserPreferences.saveAutoMtu(applicationContext, networkType, targetMtu)
                maybeRestartForMtu(mtu, targetMtu, server)
            }
        }
    }

    internal fun scheduleAutoMtuOptimization(
        host: String,
        networkType: ConnectionType?,
        currentMtu: Int,
        force: Boolean
    ) {
        if (!activeProfile.autoMtuEnabled) return
        // force bypasses the power-save and low-end checks and the 6-hour throttle, and it is also
        // passed on as forceLower.
        val allowPerformanceTests = (!powerManager.isPowerSaveMode && !isLowEndDevice) || force
        if (!allowPerformanceTests) return
        if (!PingUtils.isHostTokenValid(host)) return
        if (autoMtuInFlight) return
        val now = System.currentTimeMillis()
        val lastUpdated = UserPreferences.getAutoMtuUpdatedAt(applicationContext, networkType)
        // Re-run at most every 6 hours unless forced.
        if (!force && now - lastUpdated < 6 * 60 * 60 * 1000L) return
        autoMtuInFlight = true
        autoMtuJob?.cancel()
        autoMtuJob = serviceScope.launch {
            try {
                val server = lastSelectedServer ?: activeProfile.selectedServer
                val range = resolveMtuRange(networkType, server)
                val baseline = measureBaselineRtt(host)
                val targetMtu = discoverOptimalMtu(
                    host = host,
                    searchRange = range,
                    currentMtu = currentMtu,
                    baselineRtt = baseline,
                    forceLower = force
                )
                if (targetMtu != null) {
                    UserPreferences.saveAutoMtu(applicationContext, networkType, targetMtu)
                    maybeRestartForMtu(currentMtu, targetMtu, server)
                }
            } finally {
                // This runs on cancellation too, so the guard never stays stuck at true.
                autoMtuInFlight = false
            }
        }
    }

    private suspend fun measureBaselineRtt(host: String): Double? {
        val samples = mutableListOf<Long>()
        repeat(2) {
            val value = icmpPingOnce(host, timeoutMs = 1200)
            delay(120)
            if (value >= 0) {
                samples += value
            }
        }
        // Averages only the successful pings; null when both fail.
        return if (samples.isEmpty()) null else samples.average()
    }

    private suspend fun discoverOptimalMtu(
        host: String,
        searchRange: IntRange,
        currentMtu: Int,
        baselineRtt: Double?,
        forceLower: Boolean,
    ): Int? {
        if (searchRange.isEmpty()) return null
        // Wider ranges use coarser steps, e.g. 1280..1500 (width 220) uses 40 and probes 1500,
        // 1460, ..., 1300.
        val step = when {
            searchRange.last - searchRange.first >= 200 -> 40
            searchRange.last - searchRange.first >= 120 -> 30
            else -> 20
        }
        // With forceLower the search starts one step below the current MTU, clamped into the
        // range.
        val start = if (forceLower) currentMtu - step else searchRange.last
        val seed = start.coerceIn(searchRange.first, searchRange.last)

        var candidate = seed
        while (candidate >= searchRange.first) {
            val probe = probeMtuCandidate(host, candidate)
            if (isMtuProbeAcceptable(probe, baselineRtt)) return candidate
            candidate -= step
        }

        return null
    }

    private suspend fun probeMtuCandidate(host: String, mtu: Int): MtuProbe {
        // Leave headroom below the MTU, but never probe with less than 256 bytes.
        val payloadSize = (mtu - 60).coerceAtLeast(256)
        val samples = mutableListOf<Long>()
        var failures = 0
        repeat(3) {
            val rtt = withContext(Dispatchers.IO) {
                probeMtuRtt(host = host, size = payloadSize)
            }
            delay(120)
            if (rtt >= 0) {
                samples += rtt
            } else {
                failures += 1
            }
        }
        val avg = if (samples.isEmpty()) null else samples.average()
        // Integer division gives 0, 33, 66 or 100 for 0 to 3 failures.
        val lossPct = failures * 100 / 3
        return MtuProbe(mtu = mtu, avgRttMs = avg, lossPct = lossPct)
    }

    private fun isMtuProbeAcceptable(probe: MtuProbe, baselineRtt: Double?): Boolean {
        val avg = probe.avgRttMs ?: return false
        // One lost probe out of three (33) still passes; two (66) rejects the candidate.
        if (probe.lossPct > 33) return false
        if (baselineRtt != null && avg - baselineRtt > 120.0) return false
        return true
    }

    private fun maybeRestartForMtu(currentMtu: Int, targetMtu: Int, server: Server?) {
        if (server == null) return
        if (!_isRunning.value) return
        // Changes under 20 bytes are ignored; larger ones only update activeMtu for the next
        // connect.
        if (abs(targetMtu - currentMtu) < 20) return
        activeMtu = targetMtu
        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "Auto MTU updated: $currentMtu -> $targetMtu (queued for next reconnect, no forced restart)",
        )
    }

    internal suspend fun icmpPingOnce(
        host: String,
        timeoutMs: Int = 1000,
        payloadSize: Int? = null,
    ): Long = withContext(Dispatchers.IO) {
        pingOnce(host, timeoutMs, payloadSize)
    }

    private fun scheduleSmartWarmup(server: Server, profile: Profile, reason: String, startId: Int) {
        if (!profile.smartWarmingEnabled) {
            if (!_isRunning.value) {
                stopSelfResult(startId)
            }
            return
        }
        if (_isRunning.value) {
            return
        }
        if (server.vless == null) {
            stopSelfResult(startId)
            return
        }
        if (warmupInFlight) {
            // stopSelfResult only stops the service for the latest start id, so the highest id
            // seen while a warmup runs is kept for the final stop.
            warmupStopId = maxOf(warmupStopId ?: startId, startId)
            return
        }

        val now = System.currentTimeMillis()
        if (lastWarmupServerId == server.id && now - lastWarmupAt < 15_000) {
            stopSelfResult(startId)
            return
        }

        warmupInFlight = true
        warmupStopId = startId
        warmupJob?.cancel()
        warmupJob = serviceScope.launch {
            val startedAt = System.currentTimeMillis()
            try {
                performSmartWarmup(server, profile, reason)
            } finally {
                warmupInFlight = false
                // The start time, not the end time, is recorded, so the 15-second cooldown counts
                // from when the warmup began.
                lastWarmupAt = startedAt
                lastWarmupServerId = server.id
                // While the tunnel is up, the service must keep running after warmup.
                if (!_isRunning.value) {
                    val stopId = warmupStopId ?: startId
                    warmupStopId = null
                    stopSelfResult(stopId)
                }
            }
        }
    }

private suspend fun performSmartWarmup(server: Server, profile: Profile, reason: String) {
        val vless = server.vless ?: return
        val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
        // resolveCdnEdgeOverride checks activeProfile again, so both the given profile and the
        // active one must allow the override.
        val edgeOverride = if (profile.cdnEdgeEnabled && profile.encryptionLevel != EncryptionLevel.FAST) {
            resolveCdnEdgeOverride(server, networkType)
        } else {
            null
        }
        val dialHost = edgeOverride?.dialAddress.orNullIfBlank() ?: vless.host
        if (dialHost.isBlank()) return
        // The SNI falls back from the override name to the server's SNI, then to the dial host.
        val sniName = edgeOverride?.serverName.orNullIfBlank()
            ?: vless.sni
            ?: vless.host
        val security = vless.security?.lowercase(Locale.getDefault())
        // The TLS probe runs only for plain TLS. Reality metadata is excluded even when security
        // is "tls".
        val isTls = security == "tls" && !isRealityMeta(vless)
        val port = vless.port

        val tcpOk = warmupTcp(dialHost, port, timeoutMs = 1200)
        // A TLS probe is attempted only after TCP succeeds.
        val tlsOk = if (tcpOk && isTls) {
            warmupTls(dialHost, port, serverName = sniName, timeoutMs = 1200)
        } else {
            false
        }

        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "Smart warmup[$reason] server=${server.displayName} tcp=$tcpOk tls=$tlsOk dial=$dialHost sni=${sniName.ifBlank { "default" }}"
        )
    }

private suspend fun warmupTcp(host: String, port: Int, timeoutMs: Int): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                createBypassSocket().use { socket ->
                    socket.soTimeout = timeoutMs
                    socket.connect(InetSocketAddress(host, port), timeoutMs)
                }
                true
            } catch (t: Throwable) {
                // Failures are logged at most once per 15 s for each key.
                logThrottledError("warmup_tcp", "Warmup TCP failed for $host:$port", t, intervalMs = 15_000L)
                false
            }
        }
    }

private suspend fun warmupTls(host: String, port: Int, serverName: String, timeoutMs: Int): Boolean {
        return withContext(Dispatchers.IO) {
            var rawSocket: Socket? = null
            try {
                val raw = createBypassSocket().also { s ->
                    rawSocket = s
                    s.soTimeout = timeoutMs
                    s.connect(InetSocketAddress(host, port), timeoutMs)
                }
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // autoClose is true, so closing the SSL socket also closes the raw socket.
                val ssl = factory.createSocket(raw, host, port, true) as SSLSocket
                ssl.soTimeout = timeoutMs
                // IP literals are not valid SNI host names, so the default server name is left in
                // place for them.
                if (!serverName.isBlank() && !isIpLiteral(serverName)) {
                    val params = ssl.sslParameters
                    params.serverNames = listOf(SNIHostName(serverName))
                    ssl.sslParameters = params
                }
                ssl.startHandshake()
                ssl.close()
                true
            } catch (t: Throwable) {
                runCatching { rawSocket?.close() }
                logThrottledError("warmup_tls", "Warmup TLS failed for $host:$port (sni=${serverName.ifBlank { "default" }})", t, intervalMs = 15_000L)
                false
            }
        }
    }

    private fun scheduleMultipathBoost(reason: String) {
        val p = activeProfile
        if (!p.multiPathEnabled || !p.batterySaveMultipathEnabled) return
        val until = System.currentTimeMillis() + 90_000L
        // Each call moves the end of the boost to 90 s from now. The earlier timer is cancelled,
        // so only the latest one ends the boost.
        if (until <= multipathBoostUntil) return
        multipathBoostUntil = until
        updateCellularRequest()
        refreshUnderlyingNetworks()
        multipathBoostJob?.cancel()
        multipathBoostJob = serviceScope.launch {
            delay(90_000L)
            // This re-check keeps a timer from ending a boost that was extended in the meantime.
            if (System.currentTimeMillis() >= multipathBoostUntil) {
                multipathBoostUntil = 0L
                updateCellularRequest()
                refreshUnderlyingNetworks()
            }
        }
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Battery-save multipath boost: $reason")
    }

    internal fun resolveCdnEdgeOverride(server: Server, networkType: ConnectionType?): RealityEdgeOverride? {
        val profile = activeProfile
        if (!profile.cdnEdgeEnabled) return null
        if (profile.encryptionLevel == EncryptionLevel.FAST) return null
        val meta = server.vless ?: return null
        if (!isRealityMeta(meta)) return null

        val now = System.currentTimeMillis()
        val cached = cachedEdgeOverride
        // A cached override is reused only for the same server id and network type, and only
        // within 15 minutes.
        if (cached != null &&
            cachedEdgeServerId == server.id &&
            cachedEdgeNetwork == networkType &&
            now - cachedEdgeAt < 15 * 60 * 1000L
        ) {
            return cached
        }

        // During startup nothing is probed: only the first SNI candidate is used and the dial
        // address stays default. This unprobed result is cached like a probed one for the full 15
        // minutes.
        if (isStartupInProgress()) {
            val fallbackSni = resolveCdnSniCandidates(profile, meta).firstOrNull()
            val fallback = RealityEdgeOverride(serverName = fallbackSni, dialAddress = null)
            val hasOverride = !fallback.serverName.isNullOrBlank()
            if (hasOverride) {
                cachedEdgeOverride = fallback
                cachedEdgeServerId = server.id
                cachedEdgeNetwork = networkType
                cachedEdgeAt = now
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "CDN edge startup fast-path: probe postponed (sni=${fallback.serverName})")
                return fallback
            }
            // A null override is not served from the cache, so the next call resolves again.
            cachedEdgeOverride = null
            cachedEdgeServerId = null
            cachedEdgeNetwork = null
            cachedEdgeAt = now
            return null
        }

        val sniCandidates = resolveCdnSniCandidates(profile, meta)
        val selectedSni = pickBestSniCandidate(sniCandidates)
        val selectedDial = pickBestDialAddress(meta)
        val override = RealityEdgeOverride(serverName = selectedSni, dialAddress = selectedDial)
        val hasOverride = !override.serverName.isNullOrBlank() || !override.dialAddress.isNullOrBlank()
        if (!hasOverride) {
            cachedEdgeOverride = null
            cachedEdgeServerId = null
            cachedEdgeNetwork = null
            cachedEdgeAt = now
            return null
        }
        cachedEdgeOverride = override
        cachedEdgeServerId = server.id
        cachedEdgeNetwork = networkType
        cachedEdgeAt = now
        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "CDN edge selected: sni=${override.serverName ?: "default"} dial=${override.dialAddress ?: "default"}"
        )
        return override
    }

    private fun resolveCdnSniCandidates(profile: Profile, meta: VlessMeta): List<String> {
        // A blank candidate list falls back to the server's SNI, then to its host.
        val raw = profile.cdnEdgeSniCandidates.trim().ifBlank {
            (meta.sni?.takeIf { it.isNotBlank() } ?: meta.host)
        }
        return raw.split(',', ';', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { isIpLiteral(it) }
            .distinct()
            .take(4)
    }

    private fun pickBestSniCandidate(candidates: List<String>): String? {
        if (candidates.isEmpty()) return null
        // A single candidate is returned without probing.
        if (candidates.size == 1) return candidates.first()
        var bestHost: String? = null
        var bestLatency = Long.MAX_VALUE
        for (host in candidates) {
            val latency = probeHostLatency(host = host, port = 443, timeoutMs = 900)
            // A latency below 1 is never chosen, and on a tie the earlier candidate stays. If no
            // probe gives a usable value, the first candidate is returned.
            if (latency in 1 until bestLatency) {
                bestLatency = latency
                bestHost = host
            }
        }
        return bestHost ?: candidates.first()
    }

    /**
     * Returns null when the host is blank, an IP literal, unresolvable, or when every probe fails.
     */
    private fun pickBestDialAddress(meta: VlessMeta): String? {
        val host = meta.host.trim()
        if (host.isBlank()) return null
        // IP literals need no probing
        if (isIpLiteral(host)) return null
        // At most four addresses are probed, each with a 900 ms limit.
        val addresses = resolveHostAddresses(host, shouldEnableIpv6()).take(4)
        if (addresses.isEmpty()) return null
        return addresses
            .mapNotNull { addr ->
                val ms = probeHostLatency(addr, meta.port, timeoutMs = 900)
                // Keeps only successful probes; a failed probe returns -1 and falls outside this
                // range.
                if (ms in 1..<Long.MAX_VALUE) addr to ms else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    private fun resolveHostAddresses(host: String, allowIpv6: Boolean): List<String> {
        return runCatching {
            val all = InetAddress.getAllByName(host).toList()
            val filtered = if (allowIpv6) all else all.filterIsInstance<Inet4Address>()
            filtered.mapNotNull { it.hostAddress }.filter { it.isNotBlank() }.distinct()
        }.getOrElse { emptyList() }
    }

    private fun probeHostLatency(host: String, port: Int, timeoutMs: Int): Long {
        return tcpConnectLatency(host, port, timeoutMs)
    }

    private fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long {
        val startNs = System.nanoTime()
        return runCatching {
            createBypassSocket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // Clamped to at least 1 ms so a very fast connect is never mistaken for a failure,
            // which returns -1.
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs).coerceAtLeast(1L)
        }.getOrElse {
            logThrottledError("tcp_latency", "TCP latency probe failed for $host:$port", it, 180_000L)
            -1L
        }
    }

    private fun isIpLiteral(host: String): Boolean {
        // Any colon is taken as an IPv6 literal; otherwise only a dotted quad of 0..255 values
        // counts.
        if (host.contains(':')) return true
        val parts = host.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            val value = part.toIntOrNull() ?: return false
            value in 0..255
        }
    }

    private fun isRealityMeta(meta: VlessMeta): Boolean {
        // Any one of these fields is enough to treat the link as REALITY.
        return meta.security?.lowercase(Locale.getDefault()) == "reality" || !meta.publicKey.isNullOrBlank() || !meta.shortId.isNullOrBlank()

    }

    /**
     * Mean absolute change between consecutive samples, truncated: [10, 30, 20] gives (20 + 10) /
     * 2 = 15. Fewer than two samples give 0.
     */
    internal fun computeJitterMillis(samples: List<Long>): Long {
        if (samples.size < 2) return 0L
        var total = 0L
        for (i in 1 until samples.size) {
            total += abs(samples[i] - samples[i - 1])
        }
        return (total / (samples.size - 1)).coerceAtLeast(0L)
    }

    internal fun scheduleWarmMetricsSync(server: Server) {
        if (isLowEndDevice || !activeProfile.smartWarmingEnabled) return
        // Cancels any earlier loop so only one metrics loop runs per service.
        metricsJob?.cancel()
        metricsJob = serviceScope.launch {
            while (_isRunning.value) {
                // Power saving is checked first, so it wins over background throttling.
                val interval = if (powerManager.isPowerSaveMode) {
                    120_000L
                } else if (isBackgroundThrottled()) {
                    15 * 60_000L
                } else {
                    60_000L
                }
                delay(interval)
                // Checked again after the delay so a stopped service logs no more metrics.
                if (!_isRunning.value) break

                runCatching {
                    if (isBackgroundThrottled()) return@runCatching
                    val tracker = qualityMonitor.trackerFor(server) ?: return@runCatching
                    val avg = tracker.rollingAverage
                    val jitter = tracker.rollingJitter
                    val name = server.displayName
                    DiagnosticsLogger.log(
                        tag = "SellanorVpnService",
                        message = "Metrics: $name avg=${String.format("%.1f", avg)}ms jitter=${String.format("%.1f", jitter)}ms"
                    )
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "SellanorVpnService",
                        "Warm metrics sync iteration failed",
                        error
                    )
                }
            }
        }
    }

    private fun scheduleTrafficShapingMonitor() {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
    }

    internal fun startTrafficGhosting(profile: Profile) {
        ghostingJob?.cancel()
        ghostingJob = null
        // The snapshot is reset even when ghosting ends up disabled or skipped.
        trafficSnapshot = TrafficSnapshot()
        if (!profile.trafficGhostingEnabled) return
        if (isLowEndDevice) {
            DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Traffic ghosting skipped on low RAM device")
            return
        }
        ghostingJob = serviceScope.launch {
            startTrafficGhosting(this, profile)
        }
    }

    internal fun resolveGhostingMode(mode: TrafficGhostingMode, kbps: Long): TrafficGhostingMode {
        // Explicit modes pass through; only AUTO is mapped by throughput.
        if (mode != TrafficGhostingMode.AUTO) return mode
        // 3000 kbps gives VIDEO, 300 gives CHAT, 1000 gives BALANCED.
        return when {
            kbps >= 2500L -> TrafficGhostingMode.VIDEO
            kbps <= 400L -> TrafficGhostingMode.CHAT
            else -> TrafficGhostingMode.BALANCED
        }
    }

    internal fun ghostingPlan(mode: TrafficGhostingMode): GhostingPlan {
        return when (mode) {
            TrafficGhostingMode.VIDEO -> GhostingPlan(
                minDelayMs = 15_000L,
                maxDelayMs = 30_000L,
                minBytes = 512,
                maxBytes = 2048,
                minBursts = 0,
                maxBursts = 1
            )
            TrafficGhostingMode.CHAT -> GhostingPlan(
                minDelayMs = 1_500L,
                maxDelayMs = 4_500L,
                minBytes = 1000,
                maxBytes = 12_000,
                minBursts = 1,
                maxBursts = 3
            )
            TrafficGhostingMode.BALANCED -> GhostingPlan(
                minDelayMs = 4_000L,
                maxDelayMs = 10_000L,
                minBytes = 1200,
                maxBytes = 8000,
                minBursts = 1,
                maxBursts = 2
            )
            TrafficGhostingMode.AUTO -> GhostingPlan(
                minDelayMs = 4_000L,
                maxDelayMs = 10_000L,
                minBytes = 800,
                maxBytes = 9000,
                minBursts = 1,
                maxBursts = 2
            )
        }
    }

    private suspend fun runTrafficGhostingPrestart(profile: Profile) {
        val durationMs = randomDelay(5_000L, 12_000L)
        val endAt = System.currentTimeMillis() + durationMs
        // With 0 kbps, AUTO always resolves to CHAT (0 <= 400), so prestart uses the CHAT plan.
        val mode = resolveGhostingMode(profile.trafficGhostingMode, 0L)
        val plan = ghostingPlan(mode)
        DiagnosticsLogger.log(
            LogLevel.INFO,
            "SellanorVpnService",
            "Traffic ghosting prestart warmup ${durationMs}ms (${mode.name})"
        )
        if (!coroutineContext.isActive || System.currentTimeMillis() >= endAt) return
        // The first burst is sent at once, before any delay.
        performGhostingBurst(plan, requireRunning = false)
        while (true) {
            val remaining = endAt - System.currentTimeMillis()
            if (remaining <= 0L) break
            // Clamped to the remaining time so the last wait never runs past endAt.
            val delayMs = randomDelay(plan.minDelayMs, plan.maxDelayMs).coerceAtMost(remaining)
            delay(delayMs)
            // Checked again after waking so no burst is sent once the window has closed or the job
            // was cancelled.
            if (!coroutineContext.isActive || System.currentTimeMillis() >= endAt) break
            performGhostingBurst(plan, requireRunning = false)
        }
    }

    private fun runTrafficGhostingTailBlocking(profile: Profile) {
        if (!profile.trafficGhostingEnabled || powerManager.isPowerSaveMode) return
        val durationMs = randomDelay(4_000L, 9_000L)
        // As in prestart, AUTO resolves to CHAT here.
        val mode = resolveGhostingMode(profile.trafficGhostingMode, 0L)
        val plan = ghostingPlan(mode)
        DiagnosticsLogger.log(
            LogLevel.INFO,
            "SellanorVpnService",
            "Traffic ghosting tail ${durationMs}ms (${mode.name})"
        )
        runCatching {
            // Blocks the calling thread for the whole tail, about 4 to 9 seconds.
            runBlocking(Dispatchers.IO) {
                runTrafficGhostingTailBlocking(durationMs, plan)
            }
        }.onFailure { logThrottledError("ghost_tail", "Ghost tail failed", it, 60_000L) }
    }

    internal suspend fun performGhostingBurst(plan: GhostingPlan, requireRunning: Boolean = true) {
        val requests = randomInt(plan.minBursts, plan.maxBursts)
        repeat(requests) { index ->
            val payloadBytes = randomInt(plan.minBytes, plan.maxBytes)
            // A throttled request is skipped along with its pause; the remaining requests still
            // run.
            if (!allowTraffic(payloadBytes.toLong())) {
                return@repeat
            }
            val sent = sendGhostRequest(payloadBytes, requireRunning)
            if (!sent) {
                scheduleMultipathBoost("ghosting")
            }
            // No pause after the last request of the burst.
            if (index < requests - 1) {
                delay(randomDelay(120, 900))
            }
        }
    }

    private suspend fun sendGhostRequest(payloadBytes: Int, requireRunning: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        GhostRequestSender(payloadBytes, requireRunning, this@SellanorVpnService)(this)
    }

    internal fun selectGhostRequestTarget(
        bytes: Int,
        cacheBuster: Int,
    ): GhostRequestTarget {
        // Payloads of 2,500 bytes or more always use the sized download URL; smaller ones use it
        // 45% of the time, otherwise one of four small endpoints.
        val useContentRequest = bytes >= 2_500 || Random.nextInt(100) < 45
        return if (useContentRequest) {
            GhostRequestTarget(
                url = "https://speed.cloudflare.com/__down?bytes=$bytes&cache=$cacheBuster",
                referer = "https://speed.cloudflare.com/",
            )
        } else {
            when (Random.nextInt(4)) {
                0 -> GhostRequestTarget(
                    url = "https://www.gstatic.com/generate_204?c=$cacheBuster",
                    referer = "https://www.google.com/",
                )
                1 -> GhostRequestTarget(
                    url = "https://connectivitycheck.gstatic.com/generate_204?c=$cacheBuster",
                    referer = "https://www.google.com/",
                )
                2 -> GhostRequestTarget(
                    url = "https://speed.cloudflare.com/cdn-cgi/trace?c=$cacheBuster",
                    referer = "https://speed.cloudflare.com/",
                )
                else -> GhostRequestTarget(
                    url = "https://cp.cloudflare.com/?c=$cacheBuster",
                    referer = "https://www.cloudflare.com/",
                )
            }
        }
    }

    internal fun selectGhostRequestHeaders(): GhostRequestHeaders = GhostRequestHeaders(
        userAgent = listOf(
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36",
            "Mozilla/5.0 (Linux; Android 13; SM-S918B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36",
            "Mozilla/5.0 (Linux; Android 12; 2201117TG) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Mobile Safari/537.36",
        ).random(),
        accept = listOf(
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8",
            "text/html,application/xml;q=0.9,*/*;q=0.8",
            "*/*",
        ).random(),
        acceptLanguage = listOf(
            "ru-RU,ru;q=0.9,en-US;q=0.7,en;q=0.6",
            "en-US,en;q=0.9,ru;q=0.6",
            "ru,en-US;q=0.8,en;q=0.7",
        ).random(),
    )

    internal fun currentTrafficKbps(): Long {
        val now = System.currentTimeMillis()
        val totalBytes = _sessionUsage.value.totalBytes.coerceAtLeast(0L)
        val prev = trafficSnapshot
        // The snapshot is replaced before returning, so each call measures only the span since the
        // previous call.
        trafficSnapshot = TrafficSnapshot(totalBytes, now)
        // The first call only records a baseline and reports 0.
        if (prev.total < 0L) return 0L
        // Clamped so a usage counter that went backwards reads as no traffic rather than a
        // negative rate.
        val deltaBytes = (totalBytes - prev.total).coerceAtLeast(0L)
        // At least 1 ms, so two calls within the same millisecond don't divide by zero.
        val deltaMs = (now - prev.timestamp).coerceAtLeast(1L)
        // Bytes times 8,000 over milliseconds gives bits per second, then /1,000 gives kbps:
        // 250,000 bytes over 2,000 ms is 1,000,000 bit/s, or 1,000 kbps.
        return ((deltaBytes * 8_000L / deltaMs) / 1_000L).coerceAtLeast(0L)
    }

    internal fun startDynamicMimicry(profile: Profile) {
        // The old rotation job is cancelled first, so disabling the feature also stops rotation.
        dynamicMimicryJob?.cancel()
        if (!profile.dynamicMimicryEnabled || isLowEndDevice) {
            dynamicMimicryConfig = null
            return
        }
        // An existing config is kept across restarts; the first rotation comes only after 15–30
        // minutes.
        if (dynamicMimicryConfig == null) {
            dynamicMimicryConfig = buildDynamicMimicryConfig()
        }
        dynamicMimicryJob = serviceScope.launch {
            if (!_isRunning.value) return@launch
            delay(randomDelay(900_000, 1_800_000))
            while (_isRunning.value) {
                dynamicMimicryConfig = buildDynamicMimicryConfig()
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Dynamic mimicry rotate: fp=${dynamicMimicryConfig?.fingerprint ?: "n/a"} frag=${dynamicMimicryConfig?.fragmentLength ?: "n/a"}@${dynamicMimicryConfig?.fragmentInterval ?: "n/a"}",
                )
                // Rechecked after the rotation so a stopped service doesn't wait out another
                // delay.
                if (!_isRunning.value) return@launch
                delay(randomDelay(900_000, 1_800_000))
            }
        }
    }

    private fun resolveDynamicMimicryConfig(profile: Profile): io.sellanor.sellanor.vpn.DynamicMimicryConfig? {
        if (!profile.dynamicMimicryEnabled || isLowEndDevice) {
            dynamicMimicryConfig = null
            return null
        }
        return dynamicMimicryConfig ?: buildDynamicMimicryConfig().also { dynamicMimicryConfig = it }
    }

    private fun buildDynamicMimicryConfig(): io.sellanor.sellanor.vpn.DynamicMimicryConfig {
        val fingerprint = DYNAMIC_MIMICRY_FINGERPRINTS.random()
        val packetMode = if (Random.nextInt(100) < 25) "random" else "tlshello"
        val fragMin = Random.nextInt(28, 80)
        // fragMin is 28–79 and the step 24–139, so fragMax is always at least fragMin + 24, capped
        // at 200.
        val fragMax = (fragMin + Random.nextInt(24, 140)).coerceAtMost(200)
        val intervalMin = Random.nextInt(6, 18)
        // intervalMin is 6–17 and the step 4–23, so intervalMax lands between intervalMin + 4 and
        // 40.
        val intervalMax = (intervalMin + Random.nextInt(4, 24)).coerceAtMost(40)
        return io.sellanor.sellanor.vpn.DynamicMimicryConfig(
            fingerprint = fingerprint,
            fragmentPackets = packetMode,
            fragmentLength = "$fragMin-$fragMax",
            fragmentInterval = "$intervalMin-$intervalMax",
        )
    }

    internal fun randomDelay(minMs: Long, maxMs: Long): Long {
        if (maxMs <= minMs) return minMs
        // The upper bound of nextLong is exclusive, so +1 makes maxMs reachable; a reversed or
        // equal range returns minMs.
        return Random.nextLong(minMs, maxMs + 1L)
    }

    private fun randomInt(min: Int, max: Int): Int {
        if (max <= min) return min
        return Random.nextInt(min, max + 1)
    }

    internal fun allowTraffic(bytes: Long = 1024L): Boolean {
        val profile = resolveTargetServer()
        // Outside lockdown-like profiles traffic is never throttled.
        if (!isLockdownLike(profile)) return true
        // Requests are counted as at most 25 MiB when asked of the shaper.
        val effectiveBytes = bytes.coerceAtMost(25L * 1024L * 1024L)
        if (!trafficShaper.shouldThrottle(effectiveBytes)) {
            return true
        }
        return false
    }

    private fun describeStartupAbortReason(
        sessionToken: Long,
        coroutineCancelled: Boolean,
    ): String {
        val reasons = buildList {
            if (coroutineCancelled) add("job_cancelled_or_stopping")
            if (stopSessionInProgress) add("stop_in_progress")
            if (!isCoreSessionCurrent(sessionToken)) add("stale_session")
            // Fallback label, so the result is never an empty string.
            if (isEmpty()) add("cancelled_session")
        }
        return reasons.joinToString(separator = "/")
    }

    /**
     * Brings a VPN session up step by step (DPI proxy, interface, config, core and tun2socks),
     * checking after each step whether the startup has been superseded or cancelled.
     */
    private fun startVpn(configBuilder: () -> String) {
        registerStartupJob(
            serviceScope.launch {
                // Stops the startup when the coroutine is no longer active or the session is stale.
                fun abortStartupIfNeeded(scope: CoroutineScope, sessionId: Long, step: String): Boolean {
                    if (scope.isActive && !shouldAbortStartup(sessionId)) {
                        return false
                    }
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "SellanorVpnService",
                        "Aborting startup at $step (${describeStartupAbortReason(sessionId, true)})"
                    )
                    return true
                }

                // Same check for callbacks that run outside the startup coroutine.
                fun abortSessionIfNeeded(sessionId: Long, stage: String): Boolean {
                    if (shouldAbortStartup(sessionId)) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Aborting startup at $stage (${describeStartupAbortReason(sessionId, false)})"
                        )
                        return true
                    }
                    return false
                }

                // Taken before the try block so the finally can pass this startup's own Job to
                // clearStartupJob.
                val jobHandle = coroutineContext[Job]
                try {
                val running = _isRunning.value
                val killSwitch = activeProfile.isKillSwitchEnabled
                Log.e("SELLANOR_TRACE", "startVpn invoked: running=$running killSwitch=$killSwitch")
                // A stop still in progress must finish first. Otherwise its cleanup could close
                // the interface or ports of this new session.
                if (!waitForStopSessionCompletion()) return@launch

                val sessionId = beginCoreSession()
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "begin"
                    )
                ) return@launch
                // A warmup still running could compete with the new session for the core or its
                // ports.
                warmupJob?.cancel()
                warmupInFlight = false
                registerUnderlyingNetwork()
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "register_underlying_network"
                    )
                ) return@launch
                // Fallback and stability tracking start fresh for every session.
                coreFallbackAttempted = false
                lastSuccessfulCoreStartAt = 0L
                val profile = applyRuntimeDpiState(effectiveProfile())
                // A forced stealth mode is kept across restarts only while the profile allows
                // automatic stealth on failure.
                if (!profile.autoStealthOnFailure) {
                    stealthForced = false
                }
                killSwitchEngaged = profile.isKillSwitchEnabled
                // The service counts as running from here on, before the interface exists. Later
                // failures must clear this through failAndStop.
                _isRunning.value = true
                UserPreferences.saveWidgetConnectionRunning(applicationContext, true)
                SellanorStatusWidgetProvider.requestUpdate(applicationContext)
                startUsageMonitor()
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Starting VPN session")
                applyGoGcTuning()
                val preset = resolveEffectivePreset()
                currentPresetSnapshot = preset
                // The cached network type is preferred, and detection is done only when nothing is
                // cached.
                val networkType = lastKnownNetworkType ?: detectActiveNetworkType()
                val isWifi = networkType == ConnectionType.WIFI
                val targetServer = resolveTargetServer()
                val targetLabel = targetServer?.displayName ?: "n/a"
                // The timeout is armed before the slow steps so a hang anywhere below is still
                // caught.
                armStartupTimeout(sessionId, targetLabel)
                val targetEndpoint = targetServer?.let { resolveServerEndpoint(it) }
                targetServer?.let { server ->
                    val normalizedCountryCode = server.resolvedCountryCode.ifBlank { server.countryCode }
                    Log.e(
                        "SELLANOR_TRACE",
                        "targetServer id=${server.id} country=$normalizedCountryCode host=${targetEndpoint?.first ?: "n/a"} port=${targetEndpoint?.second ?: -1}"
                    )
                }

                // A DPI proxy that fails to start does not abort the startup. Its rules fall back
                // to the proxy route.
                if (hasDpiRules(profile)) {
                    logCheckpoint(StartupCheckpoint.DPI_PROXY, CheckpointStatus.STARTING, "Starting byedpi local proxy")
                    val dpiReady = startDpiProxyIfNeeded(profile, targetLabel)
                    val dpiSocksPort = activeDpiSocksPort
                    if (dpiReady && dpiSocksPort != null) {
                        logCheckpoint(StartupCheckpoint.DPI_PROXY, CheckpointStatus.SUCCESS, "byedpi listening on 127.0.0.1:$dpiSocksPort")
                    } else {
                        logCheckpoint(StartupCheckpoint.DPI_PROXY, CheckpointStatus.FAILURE, "byedpi is unavailable; DPI rules fallback to proxy")
                    }
                } else {
                    // Stops a proxy left from an earlier session when this profile has no DPI
                    // rules.
                    stopDpiProxy()
                }
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "dpi_proxy"
                    )
                ) return@launch

                val mtu = resolveMtu(targetServer, networkType)
                activeMtu = mtu
                val ipv6Enabled = shouldCaptureIpv6()
                val dnsServers = resolveDnsServers(isWifi, targetServer)
                val endpointHost = targetEndpoint?.first?.takeIf { it.isNotBlank() } ?: "8.8.8.8"
                val networkLabel = networkType?.name ?: "unknown"
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Network=$networkLabel -> MTU $mtu (server=$targetLabel)"
                )
                Log.d("SellanorVpnService", "Applying MTU $mtu for $networkLabel")

                logCheckpoint(StartupCheckpoint.VPN_INTERFACE, CheckpointStatus.STARTING, "Configuring VPN interface (MTU $mtu, net=$networkLabel)")
                val initialNotification = buildStatusNotification(profile, targetServer, true)
                // The service must be in the foreground before the longer steps run. The
                // notification uses id 1.
                startForeground(1, initialNotification)
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "start_foreground"
                    )
                ) return@launch

                // Remembers preservedTun before establish so the code can tell afterwards whether
                // another path replaced it meanwhile.
                val preservedBeforeEstablish = preservedTun
                val builder = Builder()
                    .setSession("SellanorVpn")
                    .setMtu(mtu)

                applyAppRouting(builder, profile, targetServer)

                builder.addAddress("10.8.0.1", 30)
                if (ipv6Enabled) builder.addAddress("fdfe:dcba:9876::1", 126)

                // An address the builder rejects is logged and skipped, so one bad DNS entry does
                // not stop the startup.
                dnsServers.forEach { dns ->
                    try {
                        builder.addDnsServer(dns)
                        Log.d("SellanorVpnService", "DNS Server added: $dns (wifi=$isWifi)")
                    } catch (e: Exception) {
                        Log.e("SellanorVpnService", "Invalid DNS: $dns", e)
                    }
                }

                // Default routes send all IPv4 traffic into the tunnel. IPv6 is routed only when
                // it is also addressed, otherwise it bypasses the VPN.
                builder.addRoute("0.0.0.0", 0)
                if (ipv6Enabled) builder.addRoute("::", 0)

                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "before_establish"
                    )
                ) return@launch
                // establish returns null when the app is not prepared for VPN or permission was
                // revoked. That case ends the startup through failAndStop.
                vpnInterface = builder.establish()
                val tun = vpnInterface
                if (tun == null) {
                    val msg = "VPN interface not created (MTU $mtu, net=$networkLabel, server=$targetLabel)"
                    Log.e("SellanorVpnService", msg)
                    failAndStop(StartupCheckpoint.VPN_INTERFACE, msg)
                    return@launch
                }
                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "after_establish"
                    )
                ) {
                    // Closes the interface just created. vpnInterface is cleared only if it still
                    // refers to that interface, so a newer session's interface is left alone.
                    runCatching {
                        if (vpnInterface === tun) {
                            vpnInterface = null
                        }
                        tun.close()
                    }
                    return@launch
                }
                // Clears preservedTun only if it is unchanged since before establish. The old fd
                // is then closed unless it is the same object as the new interface.
                if (preservedTun === preservedBeforeEstablish) {
                    preservedTun = null
                }
                preservedBeforeEstablish
                    ?.takeIf { it != tun }
                    ?.let { staleTun ->
                        runCatching { staleTun.close() }
                            .onFailure {
                                DiagnosticsLogger.log(
                                    LogLevel.WARN,
                                    "SellanorVpnService",
                                    "Failed to close stale preserved TUN fd",
                                    it
                                )
                            }
                    }
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "VPN interface established (MTU $mtu)")
                logCheckpoint(StartupCheckpoint.VPN_INTERFACE, CheckpointStatus.SUCCESS, "Interface established (fd=${tun.fd})")

                logCheckpoint(StartupCheckpoint.XRAY_CONFIG, CheckpointStatus.STARTING, "Building configuration")
                // The return@launch inside onFailure leaves the coroutine, so getOrThrow only ever
                // runs on a successful result.
                val rawConfig = runCatching { configBuilder() }
                    .onFailure { e ->
                        val msg = "Config builder crashed (server=$targetLabel)"
                        Log.e("SellanorVpnService", msg, e)
                        failAndStop(StartupCheckpoint.XRAY_CONFIG, msg, e)
                        return@launch
                    }
                    .getOrThrow()
                if (rawConfig.isBlank()) {
                    val msg = "Config builder returned empty config (server=$targetLabel)"
                    Log.e("SellanorVpnService", msg)
                    failAndStop(StartupCheckpoint.XRAY_CONFIG, msg)
                    return@launch
                }
                if (abortStartupIfNeeded(scope = this, sessionId = sessionId, step = "config_ready")) return@launch

                val resolvedCoreType = resolveCoreType(targetServer)
                // A mismatch is only logged. resolvedCoreType still decides which core runs.
                detectCoreTypeFromConfig(rawConfig)?.let { detected ->
                    if (detected != resolvedCoreType) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Config core format mismatch ignored: requested=$resolvedCoreType detected=$detected"
                        )
                    }
                }
                val coreLabel = if (resolvedCoreType == CoreType.SINGBOX) "SingBox" else "Xray"
                Log.d("SellanorVpnService", "$coreLabel config length=${rawConfig.length}")
                DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Config size ${rawConfig.length} bytes (${coreLabel})")
                logCheckpoint(StartupCheckpoint.XRAY_CONFIG, CheckpointStatus.SUCCESS, "$coreLabel config ready (${rawConfig.length} bytes)")
                var config = rawConfig
                // SingBox always uses 10808. For Xray the port is read from the config's SOCKS
                // inbound, falling back to 10808 when none is found.
                var coreSocksPort = if (resolvedCoreType == CoreType.SINGBOX) {
                    SOCKS_PORT
                } else {
                    resolveCoreSocksRuntimeForTun2Socks(config)?.port ?: SOCKS_PORT
                }
                activeCoreSocksPort = coreSocksPort

                // Only SingBox receives the TUN fd. Xray gets null, and tun2socks bridges the TUN
                // to its SOCKS port.
                val tunFd = if (resolvedCoreType == CoreType.SINGBOX) tun.fd else null
                if (resolvedCoreType == CoreType.SINGBOX) {
                    // The platform must be attached before the core starts. On abort it is
                    // detached again so a dead startup does not stay bound to the service.
                    SingBoxPlatform.init(applicationContext)
                    SingBoxPlatform.attachService(this@SellanorVpnService)
                    if (abortStartupIfNeeded(
                            scope = this,
                            sessionId = sessionId,
                            step = "singbox_attach"
                        )
                    ) {
                        runCatching { SingBoxPlatform.detachService(this@SellanorVpnService) }
                        return@launch
                    }
                }

                // Lets onCoreStarted tell a stale-session abort (quietly ignored) apart from a
                // real tun2socks failure (reported through failAndStop). It is reset at the start
                // of every call.
                var tun2SocksAborted = false
                val startTun2Socks: (String) -> Boolean = startTun2Socks@{ startupConfig ->
                    tun2SocksAborted = false
                    if (abortSessionIfNeeded(
                            sessionId = sessionId,
                            stage = "tun2socks_precheck"
                        )
                    ) {
                        tun2SocksAborted = true
                        return@startTun2Socks false
                    }
                    // Calling this again while tun2socks is alive is a no-op that reports success.
                    tun2SocksProcess?.let { existing ->
                        if (existing.isAlive) return@startTun2Socks true
                    }
                    tun2SocksProcess?.let { stale ->
                        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Detected stale tun2socks handle; recreating process")
                        runCatching { stale.stop() }
                            .onFailure { error ->
                                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to stop stale tun2socks before restart", error)
                            }
                        // Clears the field only if it still holds the stale handle, in case
                        // another path has replaced it.
                        if (tun2SocksProcess === stale) {
                            tun2SocksProcess = null
                        }
                    }
                    // Re-reads the port and credentials from the config actually being started,
                    // which may have been rewritten to a fallback port.
                    val runtime = resolveCoreSocksRuntimeForTun2Socks(startupConfig)
                    val runtimeLocalPort = runtime?.port ?: activeCoreSocksPort
                    val localPort = runtimeLocalPort
                    activeCoreSocksPort = localPort
                    val runtimeCredentials = runtime?.credentials
                    // This 150 ms probe is only for diagnostics. tun2socks starts whether or not
                    // the port answers.
                    if (!isLocalSocksPortReachable(connectTimeoutMs = 150, port = localPort)) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "SellanorVpnService",
                            "Local SOCKS port $localPort is not ready yet; starting tun2socks without pre-wait (server=$targetLabel)"
                        )
                    }
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Starting tun2socks (socks=127.0.0.1:$localPort)")
                    val authModeLabel = if (runtimeCredentials == null) "noauth" else "password"
                    Log.d("SellanorVpnService", "tun2socks auth mode=$authModeLabel")
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "tun2socks auth mode: $authModeLabel")
                    logCheckpoint(StartupCheckpoint.TUN2SOCKS, CheckpointStatus.STARTING, "Starting tun2socks (10.8.0.2/30)")
                    val process = Tun2SocksProcess(this@SellanorVpnService)
                    val started = try {
                        // Keeps the in-flight process visible to other threads while start runs.
                        // The finally block clears it only if it still points at this process, so
                        // a newer pending process is never wiped.
                        pendingTun2SocksProcess = process
                        process.start(
                            vpnInterface = tun,
                            ipv4Address = "10.8.0.2",
                            ipv4Prefix = 30,
                            ipv6Address = if (ipv6Enabled) "fdfe:dcba:9876::2" else null,
                            socksPort = localPort,
                            socksUsername = runtimeCredentials?.username,
                            socksPassword = runtimeCredentials?.password,
                            mtu = mtu
                        )
                    } catch (throwable: Throwable) {
                        val msg = "tun2socks failed to start (server=$targetLabel)"
                        Log.e("SellanorVpnService", msg, throwable)
                        failAndStop(StartupCheckpoint.TUN2SOCKS, msg, throwable)
                        return@startTun2Socks false
                    } finally {
                        if (pendingTun2SocksProcess === process) {
                            pendingTun2SocksProcess = null
                        }
                    }
                    // A false result from start, or an exception caught above, ends the startup
                    // here.
                    if (!started) {
                        val msg = "tun2socks failed to receive TUN fd (server=$targetLabel)"
                        failAndStop(StartupCheckpoint.TUN2SOCKS, msg)
                        return@startTun2Socks false
                    }
                    // The session can go stale while tun2socks starts. In that case the new
                    // process is stopped and never stored in tun2SocksProcess, so the current
                    // session never sees it.
                    if (abortSessionIfNeeded(
                            sessionId = sessionId,
                            stage = "tun2socks_started"
                        )
                    ) {
                        tun2SocksAborted = true
                        runCatching { process.stop() }
                            .onFailure { error ->
                                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Stale startup cleanup failed for tun2socks", error)
                            }
                        return@startTun2Socks false
                    }
                    // The process is published only after it has passed the stale-session check.
                    tun2SocksProcess = process
                    logCheckpoint(StartupCheckpoint.TUN2SOCKS, CheckpointStatus.SUCCESS, "tun2socks started successfully")
                    true
                }

                val onCoreStarted = onCoreStarted@{
                    // The core can report "started" after the session was replaced or a stop
                    // began. Acting on it then would start tun2socks or change state for a session
                    // that no longer exists.
                    if (!isCoreSessionCurrent(sessionId) || stopSessionInProgress) {
                        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Ignoring late core started callback for stale session")
                        return@onCoreStarted
                    }
                    // Xray only gets tun2socks after it reports ready, so tun2socks never connects
                    // to a SOCKS port that isn't listening. SingBox reads the TUN fd directly and
                    // skips this step.
                    if (resolvedCoreType != CoreType.SINGBOX && tun2SocksProcess == null) {
                        val started = startTun2Socks(config)
                        if (!started) {
                            if (tun2SocksAborted) {
                                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Deferred tun2socks startup ignored for stale/stopping session")
                                return@onCoreStarted
                            }
                            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "Xray reported started, but tun2socks failed to start afterwards")
                            // Checked again because the session may have become stale while
                            // startTun2Socks was running.
                            if (!isCoreSessionCurrent(sessionId) || stopSessionInProgress) {
                                return@onCoreStarted
                            }
                            failAndStop(StartupCheckpoint.TUN2SOCKS, "Deferred tun2socks start failed after Xray startup callback")
                            return@onCoreStarted
                        }
                    }
                    // Once the core is confirmed up, pending reconnect and startup-timeout jobs
                    // are cancelled so they cannot tear down a working session.
                    reconnectInProgress = false
                    reconnectJob?.cancel()
                    reconnectJob = null
                    startupTimeoutJob?.cancel()
                    startupTimeoutJob = null
                    lastSuccessfulCoreStartAt = System.currentTimeMillis()
                    // Each successful start replaces the stability-window job, so only one is
                    // running at a time.
                    coreStableResetJob?.cancel()
                    coreStableResetJob = serviceScope.launch { resetStabilityWindow(sessionId) }
                    targetServer?.let { updateConnectedServer(it) }
                    logCheckpoint(StartupCheckpoint.XRAY_CORE, CheckpointStatus.SUCCESS, "VPN core started")
                    if (profile.ruAppGuardEnabled) startRuAppGuard() else stopRuAppGuard()
                    targetServer?.let { server ->
                        serviceScope.launch {
                            probeConnectedServer(sessionToken = sessionId, connectedServer = server)
                        }
                    }
                    serviceScope.launch {
                        finishCoreStart(
                            profile = profile,
                            currentServer = targetServer,
                            sessionToken = sessionId,
                            pingHost = endpointHost,
                            mtu = mtu,
                            networkType = networkType
                        )
                    }
                }

                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = if (resolvedCoreType == CoreType.SINGBOX) {
                        "SingBox uses TUN; skipping tun2socks"
                    } else {
                        "Deferring tun2socks startup until Xray core reports ready"
                    }
                )
                if (resolvedCoreType == CoreType.SINGBOX) {
                    logCheckpoint(StartupCheckpoint.TUN2SOCKS, CheckpointStatus.SUCCESS, "tun2socks skipped (SingBox)")
                } else {
                    logCheckpoint(
                        StartupCheckpoint.TUN2SOCKS,
                        CheckpointStatus.STARTING,
                        "Waiting for Xray SOCKS readiness before starting tun2socks"
                    )
                }

                if (abortStartupIfNeeded(
                        scope = this,
                        sessionId = sessionId,
                        step = "before_core_start"
                    )
                ) return@launch
                // Waits up to 420 ms for the previous core to release its SOCKS port. If the port
                // is still taken, the next free port above it is used and the config is rewritten
                // to match. For example, if 10808 is busy the search starts at 10809. If no port
                // is found or the rewrite fails, recoverBusyLocalSocksPort gets one chance to free
                // the original port.
                if (!waitForLocalSocksReleased(timeoutMs = 420L, port = coreSocksPort)) {
                    val fallbackPort = findAvailableLocalPort(coreSocksPort + 1)
                    if (fallbackPort != null) {
                        val rewrittenConfig = rewriteCoreSocksInboundPort(config, fallbackPort)
                        if (!rewrittenConfig.isNullOrBlank()) {
                            DiagnosticsLogger.log(
                                LogLevel.WARN,
                                "SellanorVpnService",
                                "Local SOCKS port $coreSocksPort busy before core start; switching immediately to $fallbackPort"
                            )
                            coreSocksPort = fallbackPort
                            activeCoreSocksPort = coreSocksPort
                            config = rewrittenConfig
                            // A core still running from an earlier session could keep serving the
                            // old port, so it is stopped before the rewritten config is started.
                            runCatching {
                                CoreManager.getCore(CoreType.XRAY).stop()
                            }.onFailure { error ->
                                DiagnosticsLogger.log(
                                    LogLevel.WARN,
                                    "SellanorVpnService",
                                    "Failed to force-stop stale Xray core before restart on fallback SOCKS port",
                                    error
                                )
                            }
                        } else {
                            val recovered = recoverBusyLocalSocksPort(
                                sessionToken = sessionId,
                                serverLabel = targetLabel,
                                stage = "before core start",
                                socksPort = coreSocksPort
                            )
                            if (!recovered) {
                                // Checks for a stale session again before failing, so a startup
                                // that was superseded while recovering does not call failAndStop
                                // on the newer session.
                                if (abortStartupIfNeeded(
                                        scope = this,
                                        sessionId = sessionId,
                                        step = "before_core_start_recovery"
                                    )
                                ) return@launch
                                val msg = "Local SOCKS port $coreSocksPort is still busy before core start"
                                DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", msg)
                                failAndStop(StartupCheckpoint.XRAY_CORE, msg)
                                return@launch
                            }
                        }
                    } else {
                        val recovered = recoverBusyLocalSocksPort(
                            sessionToken = sessionId,
                            serverLabel = targetLabel,
                            stage = "before core start",
                            socksPort = coreSocksPort
                        )
                        if (!recovered) {
                            if (abortStartupIfNeeded(
                                    scope = this,
                                    sessionId = sessionId,
                                    step = "before_core_start_recovery"
                                )
                            ) return@launch
                            val msg = "Local SOCKS port $coreSocksPort is still busy before core start"
                            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", msg)
                            failAndStop(StartupCheckpoint.XRAY_CORE, msg)
                            return@launch
                        }
                    }
                }
                // The core start takes over from here. It calls startTun2Socks and onCoreStarted,
                // using coreSocksPort, which may be the fallback port.
                startCoreWithFallback(
                    primaryType = resolvedCoreType,
                    config = config,
                    server = targetServer,
                    tunFd = tunFd,
                    sessionToken = sessionId,
                    localSocksPort = coreSocksPort,
                    startTun2Socks = startTun2Socks,
                    onStarted = onCoreStarted
                )
                } finally {
                    // Runs on every exit path, including early returns and cancellation.
                    clearStartupJob(jobHandle)
                }
            }
        )
    }

    private fun startCoreWithFallback(
        primaryType: CoreType,
        config: String,
        server: Server?,
        tunFd: Int?,
        sessionToken: Long,
        localSocksPort: Int,
        startTun2Socks: (String) -> Boolean,
        onStarted: () -> Unit
    ) {
        // Captured by the closures below, so at most one bind-conflict retry happens per call of
        // this function.
        val socksBindConflictRetried = Ref.BooleanRef()
        // Declared before its body because handleCoreError's retry calls it, and its body calls
        // handleCoreError back.
        val startWithType = Ref.ObjectRef<(CoreType, String) -> Unit>()

        fun handleCoreError(coreType: CoreType, coreConfig: String, error: Throwable) = onConnectFailure(
            coreType, coreConfig, server, this, sessionToken, socksBindConflictRetried, localSocksPort, startWithType, error
        )

        startWithType.element = { coreType, configToStart ->
            logCheckpoint(StartupCheckpoint.XRAY_CORE, CheckpointStatus.STARTING, "Starting VPN core ($coreType)")
            val core = CoreManager.getCore(coreType)
            activeCore = core
            val result = runCatching {
                core.start(
                    this,
                    configToStart,
                    if (coreType == CoreType.SINGBOX) tunFd else null,
                    { handleCoreError(coreType, configToStart, it) },
                    {
                        runConnectAttempt(this, sessionToken, coreType, onStarted, server, configToStart, this, socksBindConflictRetried, localSocksPort, startWithType)
                    }
                )
            }
            result.exceptionOrNull()?.let { error ->
                handleCoreError(coreType, configToStart, error)
            }
        }

        startWithType.element(primaryType, config)
    }

    // Checks that the sing-box local SOCKS listener comes up after startup.
    internal suspend fun validateSingBoxDataPath(
        sessionToken: Long,
        server: Server?,
        xrayBindRetryAttempted: Ref.BooleanRef,
        localSocksPort: Int,
        startWithType: Ref.ObjectRef<(CoreType, String) -> Unit>,
        configToUse: String
    ): Boolean {
        delay(1200)
        if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress || !isSingBoxCoreActive()) {
            // A stale or stopping session, or a core other than sing-box, counts as passed, so
            // no error is raised for it.
            return true
        }

        // Allows up to 9 s after the initial 1.2 s delay before the listener counts as
        // missing.
        if (!waitForLocalSocksReady(9000L)) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "SingBox startup SOCKS listener not ready"
            )
            onConnectFailure(
                CoreType.SINGBOX,
                configToUse,
                server,
                this,
                sessionToken,
                xrayBindRetryAttempted,
                localSocksPort,
                startWithType,
                IllegalStateException("SingBox startup validation failed: local SOCKS listener not ready")
            )
            return false
        }
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "SingBox startup SOCKS listener is ready")
        return true
    }

    private fun isLocalSocksBindConflict(error: Throwable?, socksPort: Int = activeCoreSocksPort): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val text = current.localizedMessage?.lowercase(Locale.US).orEmpty()
            if (text.contains("address already in use") && text.contains("127.0.0.1:$socksPort")) {
                return true
            }
            if (text.contains("bind: address already in use") && text.contains(socksPort.toString())) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Matches failure reasons built in this class, e.g. "Local SOCKS port 10808 stayed busy before
     * Xray retry".
     */
    private fun isLocalSocksBusyFailure(reason: String, error: Throwable?): Boolean {
        val normalizedReason = reason.lowercase(Locale.US)
        if (normalizedReason.contains("local socks port") &&
            normalizedReason.contains("busy")
        ) {
            return true
        }
        // Checks against activeCoreSocksPort, the default.
        return error?.let { isLocalSocksBindConflict(it) } == true
    }

    internal suspend fun recoverBusyLocalSocksPort(
        sessionToken: Long,
        serverLabel: String,
        stage: String,
        socksPort: Int = activeCoreSocksPort
    ): Boolean {
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "SellanorVpnService",
            "Local SOCKS port $socksPort busy at $stage; forcing core cleanup (server=$serverLabel)"
        )
        // Each stop runs in its own runCatching, so a failing active-core stop still lets the Xray
        // stop run.
        runCatching { activeCore?.stop() }
            .onFailure {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Forced active core stop failed during SOCKS recovery (stage=$stage)",
                    it
                )
            }
        runCatching { CoreManager.getCore(CoreType.XRAY).stop() }
            .onFailure {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Forced Xray stop failed during SOCKS recovery (stage=$stage)",
                    it
                )
            }
        delay(240)
        // Returns false without waiting for the port when the session is no longer current.
        if (!isCoreSessionCurrent(sessionToken) || stopSessionInProgress) {
            return false
        }
        // Waits up to 6.5 s for the port to free after the 240 ms pause.
        val released = waitForLocalSocksReleased(timeoutMs = 6_500, port = socksPort)
        if (released) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "Local SOCKS port $socksPort recovered after forced cleanup (stage=$stage, server=$serverLabel)"
            )
        } else {
            DiagnosticsLogger.log(
                LogLevel.ERROR,
                "SellanorVpnService",
                "Local SOCKS port $socksPort still busy after forced cleanup (stage=$stage, server=$serverLabel)"
            )
        }
        return released
    }

    private fun startUsageMonitor() {
        // Interrupts any earlier monitor so only one thread writes _sessionUsage.
        usageMonitorThread?.interrupt()
        val appUid = android.os.Process.myUid()
        // TrafficStats returns UNSUPPORTED (-1) when per-UID stats are missing; clamping keeps the
        // baseline at zero or above.
        val baseRx = runCatching { TrafficStats.getUidRxBytes(appUid) }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
        val baseTx = runCatching { TrafficStats.getUidTxBytes(appUid) }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
        usageStartRx = baseRx
        usageStartTx = baseTx
        val startedAtMillis = System.currentTimeMillis()
        // Publishes zero usage right away, so readers never see the previous session's totals.
        _sessionUsage.value = SessionUsage(0L, 0L, startedAtMillis)

        usageMonitorThread = Thread {
            var loggedUnavailable = false
            while (!Thread.currentThread().isInterrupted) {
                val rx = runCatching { TrafficStats.getUidRxBytes(appUid) }.getOrDefault(0L)
                val tx = runCatching { TrafficStats.getUidTxBytes(appUid) }.getOrDefault(0L)
                // A negative reading means stats are unavailable; the monitor logs once and exits,
                // leaving the last published value.
                if (rx < 0L || tx < 0L) {
                    if (!loggedUnavailable) {
                        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "UID traffic stats unavailable for session usage", null)
                        loggedUnavailable = true
                    }
                    break
                }

                // Usage is counted from the baseline, e.g. baseRx 5,000,000 and rx 7,500,000 give
                // 2,500,000. If a counter drops below the baseline, the result is clamped to 0.
                val sessionRx = max(0L, rx - baseRx)
                val sessionTx = max(0L, tx - baseTx)
                _sessionUsage.value = SessionUsage(
                    sessionRx,
                    sessionTx,
                    startedAtMillis
                )

                try {
                    Thread.sleep(2_500)
                } catch (error: InterruptedException) {
                    // Restores the interrupt flag that the caught exception cleared, before
                    // leaving the loop.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }.apply {
            // Daemon thread, so it never keeps the process alive on its own.
            isDaemon = true
            start()
        }
    }

    private fun clearNotificationPauseState() {
        pausedFromNotification = false
        pausedNotificationSnapshot = null
    }

    private fun stopUsageMonitor(): SessionUsage {
        // With no session monitored there is no baseline, so nothing is counted.
        usageMonitorThread ?: return SessionUsage()
        usageMonitorThread?.interrupt()
        usageMonitorThread = null
        // The final totals read fresh counters against the stored baseline, so bytes sent since
        // the last 5 s or 60 s sample are counted. For example, baseline 1000 and now 6000 gives
        // 5000.
        val finalRx = TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(usageStartRx) - usageStartRx
        val finalTx = TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(usageStartTx) - usageStartTx
        // copy keeps sessionStart from the last sample. If the loop never sampled, the default
        // from SessionUsage() stays.
        val finalUsage = _sessionUsage.value.copy(rxBytes = finalRx, txBytes = finalTx)
        // Observers see an empty usage once the session has ended.
        _sessionUsage.value = SessionUsage()
        usageStartRx = 0L
        usageStartTx = 0L
        return finalUsage
    }

    /**
     * A null descriptor is ignored. A close failure is logged and not thrown, so shutdown goes on.
     */
    private fun closeTunDescriptorSafely(descriptor: ParcelFileDescriptor?, warningMessage: String) {
        if (descriptor == null) return
        runCatching { descriptor.close() }.onFailure { throwable ->
            DiagnosticsLogger.log(LogLevel.WARN, TAG, warningMessage, throwable)
        }
    }

    private fun stopActiveSession(keepService: Boolean, keepTun: Boolean = false) {
        // Only one stop runs at a time: the flag is tested and set under the lock, so a concurrent
        // or nested call returns early. The finally block clears it, so a later stop can still
        // run.
        val shouldProceed = synchronized(stopSessionGuard) {
            if (stopSessionInProgress) {
                false
            } else {
                stopSessionInProgress = true
                true
            }
        }
        if (!shouldProceed) {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Skip duplicate stopActiveSession call")
            return
        }
        try {
            cancelPendingStartup()
            invalidateCoreSessionCallbacks()
            // Cleared early so the usage loop and other _isRunning checks stop at their next test.
            _isRunning.value = false
            UserPreferences.saveWidgetConnectionRunning(applicationContext, false)
            SellanorStatusWidgetProvider.requestUpdate(applicationContext)
            lastStatusNotifyAt = 0L
            lastStatusNotifyPing = null
            lastStatusNotifyServerId = null
            // Cancel heavyweight background coroutines.
            coreStableResetJob?.cancel()
            coreStableResetJob = null
            reachabilityJob?.cancel()
            reachabilityJob = null
            pingMonitorJob?.cancel()
            pingMonitorJob = null
            metricsJob?.cancel()
            metricsJob = null
            ghostingJob?.cancel()
            ghostingJob = null
            dynamicMimicryJob?.cancel()
            dynamicMimicryJob = null
            dynamicMimicryConfig = null
            mtuDiagnosticsJob?.cancel()
            mtuDiagnosticsJob = null
            autoMtuJob?.cancel()
            autoMtuJob = null
            autoMtuInFlight = false
            multipathBoostJob?.cancel()
            multipathBoostJob = null
            multipathBoostUntil = 0L
            updateCellularRequest()
            clearEventNotifications()
            cancelLatencyWork()
            cancelPingWork()
            cancelSubscriptionWork()
            // Reset state caches
            trafficMonitorJob?.cancel()
            trafficMonitorJob = null
            transportCache.clear()
            cachedDns = null
            proxyHealthState.reset()
            reachabilityFailureStreak = 0
            lastReachabilityRestartAt = 0L
            synchronized(throttledErrorLogAt) {
                throttledErrorLogAt.clear()
            }
            
            if (keepService) {
                DiagnosticsLogger.log(tag = TAG, message = "Stopping active VPN session")
            } else {
                DiagnosticsLogger.log(tag = TAG, message = "Shutting down VPN completely")
            }
            
            val usage = stopUsageMonitor()
            // Sessions with no traffic are not recorded.
            if (usage.totalBytes > 0) {
                SubscriptionRepository.recordUsage(applicationContext, usage.totalBytes)
            }
            // Each teardown step catches and logs its own failure, so one failing step does not
            // skip the rest.
            runCatching { SingBoxPlatform.detachService(this) }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "SingBox detach failed during session shutdown", throwable)
            }
            runCatching { activeCore?.stop() }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Core stop failed during session shutdown", throwable)
            }
            activeCore = null
            // Back to the same default the field starts with.
            activeCoreSocksPort = SOCKS_PORT
            val (tun2SocksToStop, pendingTun2SocksToStop) = takeTun2SocksProcessesForShutdown()
            
            // The pending tun2socks process is stopped before the active one.
            runCatching { pendingTun2SocksToStop?.stop() }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Pending tun2socks stop failed during session shutdown", throwable)
            }
            runCatching { tun2SocksToStop?.stop() }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "tun2socks stop failed during session shutdown", throwable)
            }
            stopDpiProxy()
            
            // The TUN is kept while the profile's kill switch is on, unless keepTun is false, the
            // service is exiting and the kill switch is not engaged. With the kill switch off,
            // only keepTun decides. activeProfile is read only when keepTun is false.
            val shouldFullyReleaseTun = !keepTun &&
                (!keepService || !activeProfile.isKillSwitchEnabled) &&
                (!killSwitchEngaged || !activeProfile.isKillSwitchEnabled)
            val currentVpnInterface = vpnInterface
            val preservedInterface = preservedTun
            if (shouldFullyReleaseTun) {
                closeTunDescriptorSafely(currentVpnInterface, "TUN close failed")
                // Both fields may hold the same descriptor, so it is closed only once.
                if (preservedInterface !== currentVpnInterface) {
                    closeTunDescriptorSafely(preservedInterface, "Preserved TUN close failed")
                }
                vpnInterface = null
                preservedTun = null
                killSwitchEngaged = false
            } else {
                // Only one descriptor is kept, preferring the current one. A different preserved
                // one is closed, so both fields end up on the same fd and killSwitchEngaged shows
                // whether one exists.
                val preserved = currentVpnInterface ?: preservedInterface
                if (currentVpnInterface != null && preservedInterface != null && currentVpnInterface !== preservedInterface) {
                    closeTunDescriptorSafely(preservedInterface, "Stale preserved TUN close failed")
                }
                vpnInterface = preserved
                preservedTun = preserved
                killSwitchEngaged = preserved != null
                if (preserved == null) {
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        TAG,
                        "Kill-switch preserve requested, but no TUN fd is available"
                    )
                }
            }
            
            if (!keepService) {
                unregisterUnderlyingNetwork()
                runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }.onFailure { throwable ->
                    DiagnosticsLogger.log(LogLevel.WARN, TAG, "stopForeground failed during shutdown", throwable)
                }
                runCatching { stopSelf() }.onFailure { throwable ->
                    DiagnosticsLogger.log(LogLevel.WARN, TAG, "stopSelf failed during shutdown", throwable)
                }
                if (shouldFullyReleaseTun) {
                    killSwitchEngaged = false
                }
            }
        } finally {
            synchronized(stopSessionGuard) {
                stopSessionInProgress = false
            }
        }
    }

    private fun startRuAppGuard() {
        if (!activeProfile.ruAppGuardEnabled) {
            return
        }
        if (ruAppGuardJob?.isActive == true) {
            return
        }
        // Both streaks need two polls in a row before acting, so one stray sample can't flip the
        // VPN. At 2,500 ms per poll, pausing or resuming takes about 5 s.
        ruAppGuardJob = serviceScope.launch {
            while (isActive) {
                // Slow down checks when we are not actively watching.
                val pollDelayMs = when {
                    // Only the states the guard acts on get fast polling. When idle it polls every
                    // 30 s and only checks whether it has become relevant.
                    pausedForRuApp || _isRunning.value -> {
                        if (isBackgroundThrottled()) 15_000L else 2_500L
                    }
                    else -> 30_000L
                }
                delay(pollDelayMs)

                if (!(pausedForRuApp || _isRunning.value)) {
                    continue
                }

                // Reset streaks while the screen is off; back off for five minutes without Usage Access.
                if (!powerManager.isInteractive) {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak = 0
                    continue
                }
                if (!hasUsageStatsPermission()) {
                    if (!ruGuardDeniedLogged) {
                        ruGuardDeniedLogged = true
                        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Usage access missing; RU app guard disabled")
                    }
                    delay(300_000L)
                    continue
                }
                // Cleared so the missing-permission message is logged again if access is revoked
                // later.
                ruGuardDeniedLogged = false
                val pkg = getForegroundPackageName()
                if (pkg.isNullOrBlank()) {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak = 0
                    continue
                }
                // Returning to this app counts toward resuming, the same as any non-RU app.
                if (pkg == packageName) {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak++
                    if (pausedForRuApp && ruGuardExitStreak >= 2) {
                        resumeVpnAfterRu()
                    }
                    continue
                }
                if (isRussianApp(pkg)) {
                    ruGuardExitStreak = 0
                    ruGuardEnterStreak++
                    if (!pausedForRuApp && _isRunning.value && activeCore != null && vpnInterface != null && ruGuardEnterStreak >= 2) {
                        pauseVpnForRuApp(pkg)
                    }
                } else {
                    ruGuardEnterStreak = 0
                    ruGuardExitStreak++
                    if (pausedForRuApp && ruGuardExitStreak >= 2) {
                        resumeVpnAfterRu()
                    }
                }
            }
        }
    }

    private fun stopRuAppGuard(resumeIfPaused: Boolean = false): Boolean {
        ruAppGuardJob?.cancel()
        ruAppGuardJob = null
        // A restart happens only if the caller asks for one, the guard had paused the VPN, and
        // nothing is running now. A true result means a new connection was started.
        val snapshot = if (resumeIfPaused && pausedForRuApp && !_isRunning.value) pausedSnapshot else null
        pausedForRuApp = false
        pausedSnapshot = null
        ruGuardEnterStreak = 0
        ruGuardExitStreak = 0
        if (snapshot != null) {
            DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "RU app guard disabled while paused; restoring VPN session")
            when {
                snapshot.entry != null && snapshot.exit != null -> {
                    startDualConnection(snapshot.profile, snapshot.entry, snapshot.exit)
                }
                snapshot.server != null -> {
                    startSingleConnection(snapshot.profile, snapshot.server)
                }
                else -> {
                    startDefaultConnection(snapshot.profile)
                }
            }
            return true
        }
        return false
    }

    private fun pauseVpnFromNotification() {
        if (pausedFromNotification) return
        pausedFromNotification = true
        pausedNotificationSnapshot = NotificationPauseSnapshot(
            profile = activeProfile,
            server = lastSelectedServer ?: activeProfile.selectedServer,
            entry = lastDualEntryServer,
            exit = lastDualExitServer,
        )
        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification pause requested")
        updateConnectedServer(null)
        stopActiveSession(keepService = true, keepTun = false)
        updateStatusNotification(activeProfile, pausedNotificationSnapshot?.server ?: lastSelectedServer ?: activeProfile.selectedServer)
    }

    private fun resumeVpnFromNotification() {
        // Without a snapshot there is nothing to resume. Pause state is cleared before
        // reconnecting so the restarted session is not treated as paused.
        val snapshot = pausedNotificationSnapshot ?: return
        clearNotificationPauseState()
        DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification resume requested")
        // A dual route is used only when both entry and exit were recorded. Otherwise the single
        // server is used, and the profile default is the last resort.
        when {
            snapshot.entry != null && snapshot.exit != null -> {
                startDualConnection(snapshot.profile, snapshot.entry, snapshot.exit)
            }
            snapshot.server != null -> {
                startSingleConnection(snapshot.profile, snapshot.server)
            }
            else -> {
                startDefaultConnection(snapshot.profile)
            }
        }
    }

    private fun connectBestLockdownFromNotification(profile: Profile) {
        setActiveProfileFromIntent(profile)
        serviceScope.launch {
            val lockdownServer = findBestLockdownServer()
            if (lockdownServer == null) {
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Notification lockdown requested but no lockdown server available")
                updateStatusNotification(activeProfile, lastSelectedServer ?: activeProfile.selectedServer)
                return@launch
            }
            DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification lockdown requested -> ${lockdownServer.displayName}")
            startSingleConnection(profile, lockdownServer)
        }
    }

    private fun connectBestRegularFromNotification(profile: Profile) {
        setActiveProfileFromIntent(profile)
        // Candidates in order: a reachable regular server, then the best available one if it is
        // not lockdown, then the best by quality from this filtered pool.
        serviceScope.launch {
            val regularPool = resolveConnectionCandidatePool()
                .filter { it.isEnabled && !it.autoRecommended && !it.isLockdown && it.vless != null }
            val target = findReachableRegularServer()
                ?: findBestAvailableServer()?.takeIf { !it.isLockdown }
                ?: selectBestByQualityPreferNonRu(regularPool)

            if (target == null) {
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Notification regular-return requested but no regular server available")
                updateStatusNotification(activeProfile, lastSelectedServer ?: activeProfile.selectedServer)
                return@launch
            }
            DiagnosticsLogger.log(LogLevel.INFO, "SellanorVpnService", "Notification return-to-regular requested -> ${target.displayName}")
            startSingleConnection(profile, target)
        }
    }

    private fun pauseVpnForRuApp(packageName: String) {
        // Repeated triggers are ignored, so the first snapshot is never overwritten by a
        // half-stopped state.
        if (pausedForRuApp) return
        pausedForRuApp = true
        pausedSnapshot = RuPauseSnapshot(
            profile = activeProfile,
            server = lastSelectedServer ?: activeProfile.selectedServer,
            entry = lastDualEntryServer,
            exit = lastDualExitServer,
        )
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "RU app foreground ($packageName); pausing VPN")
        updateConnectedServer(null)
        stopActiveSession(keepService = true, keepTun = false)
    }

    private fun resumeVpnAfterRu() {
        if (!pausedForRuApp) return
        // If the flag is set but the snapshot is missing, the guard stays paused and the streaks
        // keep counting.
        val snapshot = pausedSnapshot ?: return
        pausedForRuApp = false
        pausedSnapshot = null
        ruGuardEnterStreak = 0
        ruGuardExitStreak = 0
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "RU app closed; resuming VPN")
        when {
            snapshot.entry != null && snapshot.exit != null -> {
                startDualConnection(snapshot.profile, snapshot.entry, snapshot.exit)
            }
            snapshot.server != null -> {
                startSingleConnection(snapshot.profile, snapshot.server)
            }
            else -> {
                startDefaultConnection(snapshot.profile)
            }
        }
    }

    private fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Q onward unsafeCheckOpNoThrow is used, and older releases use the deprecated
        // checkOpNoThrow. Only MODE_ALLOWED counts as granted.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                packageName
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                packageName
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun getForegroundPackageName(): String? {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        // Only switches within the last 15 s are seen. If an app stays in front longer with no new
        // events, this returns null, the streaks reset and the current paused or running state
        // holds.
        val begin = end - 15_000L
        val events = usm.queryEvents(begin, end)
        val event = UsageEvents.Event()
        var latestTs = 0L
        var latestPkg: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val isForeground = event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && event.eventType == UsageEvents.Event.ACTIVITY_RESUMED)
            // With >=, a later event that has the same timestamp still replaces the earlier one.
            if (isForeground && event.timeStamp >= latestTs) {
                latestTs = event.timeStamp
                latestPkg = event.packageName
            }
        }
        return latestPkg
    }

    private fun isRussianApp(packageName: String): Boolean {
        if (packageName.equals(this.packageName, ignoreCase = true)) return false
        val lower = packageName.lowercase(Locale.getDefault())
        // Package-name patterns are checked first. For example, "ru.app", "com.app.ru" and
        // "com.app.ru.lite" all match without building the package list.
        if (lower.startsWith("ru.") || lower.endsWith(".ru") || lower.contains(".ru.")) {
            return true
        }
        val ruPackages = getCachedRuPackages()
        // This is an exact, case-sensitive match against the collected list.
        return ruPackages.contains(packageName)
    }

    private fun getCachedRuPackages(): List<String> {
        val now = System.currentTimeMillis()
        val cached = ruPackagesCache
        // The list is rebuilt at most once an hour (3,600,000 ms).
        if (cached != null && now - cached.second < 60 * 60 * 1000L) {
            return cached.first
        }
        val fresh = collectRuPackages()
        ruPackagesCache = fresh to now
        return fresh
    }

    private fun createBypassSocket(): Socket {
        // The base network recorded last is preferred over whatever network is active now.
        val network = lastBaseNetwork ?: connectivity.activeNetwork
        // If there is no network or the factory throws, a plain Socket is used instead.
        val socket = runCatching { network?.socketFactory?.createSocket() ?: Socket() }
            .onFailure { logThrottledError("bypass_socket", "Failed to create bypass socket via network factory", it, 60_000L) }
            .getOrElse { Socket() }
        configureBypassSocket(socket)
        return socket
    }

    /**
     * Creates a socket on the underlying network and excludes it from the VPN via [VpnService.protect].
     * A failed protect is only logged; the socket is returned either way.
     */
    internal fun createProtectedBypassSocket(): Socket {
        val socket = createBypassSocket()
        // An exception from protect() is treated the same as a false return.
        val ok = runCatching { protect(socket) }
            .onFailure { logThrottledError("ghost_protect_socket_throw", "Failed to protect ghost socket", it, 60_000L) }
            .getOrDefault(false)
        if (!ok) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Ghost socket protect() returned false; using underlying network factory socket")
        }
        return socket
    }

    private fun configureBypassSocket(socket: Socket) {
        // The first setter that throws skips all later ones, including the mark and traffic class,
        // and nothing is logged.
        runCatching {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            // Reads that block for more than 2 s throw SocketTimeoutException.
            socket.soTimeout = 2_000
            // 512 * 1024 = 524,288 bytes for each buffer.
            socket.receiveBufferSize = 512 * 1024
            socket.sendBufferSize = 512 * 1024
            setSocketMark(socket, 0x208)
            setTrafficClass(socket)
        }
    }

    private fun setSocketMark(socket: Socket, mark: Int) {
        runCatching {
            // The descriptor is reached by reflection through impl.fd. If any field is missing,
            // the method returns quietly without logging.
            val implField = findDeclaredFieldInHierarchy(socket.javaClass, "impl") ?: return
            implField.isAccessible = true
            val impl = implField.get(socket) ?: return
            val fdField = findDeclaredFieldInHierarchy(impl.javaClass, "fd") ?: return
            fdField.isAccessible = true
            val fd = fdField.get(impl) as? FileDescriptor ?: return
            val opt = socketMarkOption()
            // A non-positive option means no mark option is available, so the mark is skipped.
            if (opt > 0) {
                Os.setsockoptInt(fd, OsConstants.SOL_SOCKET, opt, mark)
            }
        }.onFailure {
            logThrottledError("socket_mark", "Failed to set socket mark $mark", it, 120_000L)
        }
    }

    private fun setTrafficClass(socket: Socket) {
        // Wrapped because some sockets reject setting the traffic class; a failure just leaves the
        // socket unchanged.
        runCatching { socket.trafficClass = 0x10 } // IPTOS_LOWDELAY
    }

    /**
     * Looked up reflectively by name, so a platform without this constant yields -1 instead of
     * throwing; callers must treat -1 as "no mark option".
     */
    private fun socketMarkOption(): Int {
        return runCatching {
            OsConstants::class.java.getField("SO_MARK").getInt(null)
        }.getOrDefault(-1)
    }

    /**
     * getDeclaredField only sees fields declared on that exact class, so superclasses are walked
     * too. Returns null when no class in the chain declares the name, or when type is null.
     */
    private fun findDeclaredFieldInHierarchy(type: Class<*>?, name: String): Field? {
        var current = type
        while (current != null) {
            val field = runCatching { current.getDeclaredField(name) }.getOrNull()
            if (field != null) {
                return field
            }
            current = current.superclass
        }
        return null
    }

    internal fun stopVpn(clearSelection: Boolean = true, disarmKillSwitch: Boolean = true) {
        if (disarmKillSwitch) {
            killSwitchEngaged = false
        }
        cancelStickyRecoveryAlarm()
        stopRuAppGuard()
        clearNotificationPauseState()
        coreStableResetJob?.cancel()
        coreStableResetJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectInProgress = false
        if (clearSelection) {
            resetSelectedServers()
        }
        updateConnectedServer(null)
        consecutiveFailures = 0
        clearRecentFailures()
        stopActiveSession(false)
    }

    /**
     * Every probe below blocks on socket connects, HTTP calls or sleeps, so the whole sequence
     * runs on its own thread.
     */
    private fun probeConnectivity() {
        Thread {
            val reporter = { status: CheckpointStatus, detail: String, error: Throwable? ->
                logCheckpoint(StartupCheckpoint.CONNECTIVITY, status, detail, error, "ConnectivityProbe")
            }
            reporter(CheckpointStatus.STARTING, "Starting connectivity probe...", null)
            logNetworkSnapshot(reporter)
            checkLocalSocksPort(reporter)
            // The elvis branch runs only when no server is selected, because diagnoseVpnServer
            // returns Unit, not null.
            lastSelectedServer?.let { diagnoseVpnServer(it, reporter) }
                ?: reporter(CheckpointStatus.STARTING, "No target server selected, skipping VPN check", null)
            runBypassHttpProbe("https://www.google.com/generate_204", "Google 204 (bypass)", reporter, previewBody = false)
            runBypassHttpProbe("https://1.1.1.1/cdn-cgi/trace", "Cloudflare trace (bypass)", reporter, previewBody = true)
            runHttpProbe("https://www.google.com/generate_204", "Google 204", reporter, previewBody = false)
            runHttpProbe("https://1.1.1.1/cdn-cgi/trace", "Cloudflare trace", reporter, previewBody = true)
            reporter(CheckpointStatus.SUCCESS, "Connectivity probe finished", null)
        }.start()
    }

    private fun logNetworkSnapshot(reporter: (CheckpointStatus, String, Throwable?) -> Unit) {
        reporter(CheckpointStatus.STARTING, "Network snapshot:", null)
        val activeNetwork = connectivity.activeNetwork
        if (activeNetwork == null) {
            reporter(CheckpointStatus.FAILURE, "No active network found", null)
            return
        }
        val caps = connectivity.getNetworkCapabilities(activeNetwork)
        val linkProperties = connectivity.getLinkProperties(activeNetwork)
        reporter(
            CheckpointStatus.SUCCESS,
            "Network #${activeNetwork.networkHandle} -> " +
                "transports=${describeTransports(caps)} " +
                "caps=${describeCapabilities(caps)} " +
                describeLinkProperties(linkProperties),
            null
        )
    }

    /**
     * Any failure, whether refused, timed out or not permitted, counts as unreachable. The port
     * default is read at call time.
     */
    private fun isLocalSocksPortReachable(
        connectTimeoutMs: Int = 500,
        port: Int = activeCoreSocksPort
    ): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), connectTimeoutMs)
            }
            true
        }.getOrDefault(false)
    }

    internal fun waitForLocalSocksReleased(timeoutMs: Long, port: Int = activeCoreSocksPort): Boolean {
        // A negative timeout is clamped to 0, so there is still at least one check. Each pass
        // costs up to 180 ms of connect plus an 80 ms sleep.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        while (System.currentTimeMillis() <= deadline) {
            if (!isLocalSocksPortReachable(connectTimeoutMs = 180, port = port)) {
                return true
            }
            try {
                Thread.sleep(80)
            } catch (_: InterruptedException) {
                // An interrupted wait reports the port as not released.
                return false
            }
        }
        // One last check after the deadline, because the loop can expire between checks.
        return !isLocalSocksPortReachable(connectTimeoutMs = 180, port = port)
    }

    private fun waitForLocalSocksReady(timeoutMs: Long, port: Int = activeCoreSocksPort): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        while (System.currentTimeMillis() <= deadline) {
            if (isLocalSocksPortReachable(connectTimeoutMs = 220, port = port)) {
                return true
            }
            try {
                Thread.sleep(80)
            } catch (_: InterruptedException) {
                // An interrupted wait reports the port as not ready.
                return false
            }
        }
        return isLocalSocksPortReachable(connectTimeoutMs = 220, port = port)
    }

    private fun checkLocalSocksPort(reporter: (CheckpointStatus, String, Throwable?) -> Unit) {
        val port = activeCoreSocksPort
        reporter(CheckpointStatus.STARTING, "SOCKS localhost:$port", null)
        var lastError: Throwable? = null
        // Worst case is 3 × 1200 ms connects plus 2 × 80 ms pauses, about 3.8 s.
        repeat(3) { attempt ->
            val result = runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 1200)
                }
            }
            result.onSuccess {
                reporter(CheckpointStatus.SUCCESS, "SOCKS connected (attempt ${attempt + 1})", null)
                // Non-local return: repeat and onSuccess are inline, so this leaves
                // checkLocalSocksPort.
                return
            }
            lastError = result.exceptionOrNull()
            if (attempt < 2) {
                Thread.sleep(80)
            }
        }
        reporter(CheckpointStatus.FAILURE, "SOCKS failed", lastError)
    }

    private fun diagnoseVpnServer(server: Server, reporter: (CheckpointStatus, String, Throwable?) -> Unit) {
        // A null or blank vless host falls back to ipAddress, and a missing or non-positive port
        // falls back to 443.
        val host = server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isBlank()) {
            reporter(CheckpointStatus.FAILURE, "Invalid target server ${server.name}", null)
            return
        }
        diagnoseEndpoint("${server.displayName} ($host:$port)", host, port, reporter)
    }

    private fun diagnoseEndpoint(
        label: String,
        host: String,
        port: Int,
        reporter: (CheckpointStatus, String, Throwable?) -> Unit
    ) {
        reporter(CheckpointStatus.STARTING, "$label: DNS", null)
        val resolved = runCatching { InetAddress.getAllByName(host).toList() }
            .onFailure {
                reporter(CheckpointStatus.FAILURE, "$label: DNS lookup failed", it)
                // Returns from diagnoseEndpoint, so the getOrThrow below never throws.
                return
            }
            .getOrThrow()

        if (resolved.isEmpty()) {
            reporter(CheckpointStatus.FAILURE, "$label: DNS returned 0 IPs", null)
            return
        }

        reporter(CheckpointStatus.SUCCESS, "$label: DNS -> ${resolved.joinToString { it.hostAddress ?: it.toString() }}", null)

        val socket = Socket()
        try {
            // Only the first resolved address is tried, even when DNS returns several.
            val address = InetSocketAddress(resolved.first(), port)
            reporter(CheckpointStatus.STARTING, "$label: TCP attempt ${address.address.hostAddress}:$port", null)
            socket.connect(address, 5000)
            reporter(CheckpointStatus.SUCCESS, "$label: TCP connected ${address.address.hostAddress}", null)
        } catch (e: Throwable) {
            reporter(CheckpointStatus.FAILURE, "$label: TCP failed", e)
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun runHttpProbe(
        url: String,
        label: String,
        reporter: (CheckpointStatus, String, Throwable?) -> Unit,
        previewBody: Boolean = false
    ) {
        val started = System.currentTimeMillis()
        reporter(CheckpointStatus.STARTING, "$label: HTTP GET $url", null)
        // The outer catch covers failures outside the per-attempt catch, such as an invalid URL
        // rejected by Request.Builder or an interrupted sleep.
        runCatching {
            // When allowTraffic refuses the 2048-byte budget, no request is sent at all.
            if (!allowTraffic(2_048L)) {
                reporter(CheckpointStatus.FAILURE, "$label: shaping skip", null)
                return
            }
            // newBuilder keeps the base client's settings and shares its connection pool. Only the
            // timeouts are overridden, 9 s each.
            val localHttpClient = httpClient.newBuilder()
                .callTimeout(9_000, TimeUnit.MILLISECONDS)
                .connectTimeout(9_000, TimeUnit.MILLISECONDS)
                .readTimeout(9_000, TimeUnit.MILLISECONDS)
                .build()
            var lastError: Throwable? = null
            // Only exceptions lead to a retry. Any HTTP response, including a non-2xx one, is
            // reported once and ends the probe.
            repeat(2) { attempt ->
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .header("Connection", "close")
                    .build()
                runCatching {
                    localHttpClient.newCall(request).execute().use { response ->
                        val code = response.code
                        val bodyPreview = if (previewBody) {
                            readStreamPreview(response.body?.byteStream())
                        } else {
                            null
                        }
                        // Measured from before the first attempt, so a second attempt's time
                        // includes the failed first call and the 350 ms pause.
                        val elapsed = System.currentTimeMillis() - started
                        val status = if (code in 200..299) CheckpointStatus.SUCCESS else CheckpointStatus.FAILURE
                        val detail = buildString {
                            append("$label: HTTP $code in ${elapsed}ms")
                            append(" (attempt ${attempt + 1}/2)")
                            if (!bodyPreview.isNullOrBlank()) {
                                append(" body: ${bodyPreview.take(200)}")
                            }
                        }
                        reporter(status, detail, null)
                        // Leaves runHttpProbe, since use, runCatching and repeat are all inline.
                        return
                    }
                }.onFailure {
                    lastError = it
                }
                if (attempt < 1) {
                    reporter(CheckpointStatus.STARTING, "$label: retrying HTTP probe (${attempt + 1}/2)", lastError)
                    Thread.sleep(350)
                }
            }
            // Reached only when both attempts threw. lastError is the second attempt's exception.
            reporter(CheckpointStatus.FAILURE, "$label: HTTP exception", lastError)
        }.onFailure { reporter(CheckpointStatus.FAILURE, "$label: HTTP exception", it) }
    }

    private fun runBypassHttpProbe(
        url: String,
        label: String,
        reporter: (CheckpointStatus, String, Throwable?) -> Unit,
        previewBody: Boolean
    ) {
        reporter(CheckpointStatus.STARTING, "$label: HTTP GET $url", null)
        // Prefer the stored base network over the currently active one. Network.openConnection
        // binds the request to that network.
        val network = lastBaseNetwork ?: connectivity.activeNetwork
        if (network == null) {
            reporter(CheckpointStatus.FAILURE, "$label: no base network available", null)
            return
        }
        // The elapsed time covers connect, response headers and, when previewBody is set, the body
        // read.
        val start = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            connection = network.openConnection(URL(url)) as? HttpURLConnection
            if (connection == null) {
                reporter(CheckpointStatus.FAILURE, "$label: unable to create connection", null)
                return
            }
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.connectTimeout = 9000
            connection.readTimeout = 9000
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Connection", "close")
            val code = connection.responseCode
            val bodySnippet = if (previewBody) {
                // Codes 200..399 read the normal stream; other codes read errorStream, which may
                // be null.
                val stream = if (code in 200..399) connection.inputStream else connection.errorStream
                readStreamPreview(stream)
            } else null
            val elapsed = System.currentTimeMillis() - start
            // Only 2xx counts as success, so a 3xx left after redirects is reported as a failure.
            val status = if (code in 200..299) CheckpointStatus.SUCCESS else CheckpointStatus.FAILURE
            val message = buildString {
                append("$label: HTTP $code in ${elapsed}ms")
                // A blank or absent body is left out of the message.
                bodySnippet?.takeIf { it.isNotBlank() }?.let { append(" body: ${it.take(200)}") }
            }
            reporter(status, message, null)
        } catch (t: Throwable) {
            reporter(CheckpointStatus.FAILURE, "$label: HTTP exception", t)
        } finally {
            // A failing disconnect must not replace the result already reported.
            runCatching { connection?.disconnect() }
        }
    }

    internal fun probeProxyLatency(proxyPathOnly: Boolean = false): Int? {
        if (!_isRunning.value) return null
        // tryBeginProbe refuses while another probe is running, so overlapping callers get null
        // rather than a second probe. Every return after this point still reaches finishProbe in
        // the finally block.
        if (!proxyHealthState.tryBeginProbe()) return null
        return try {
            // Returning null here still runs the finally block, so the probe slot is released.
            if (!allowTraffic(2048)) return null

// baseline: сырой TCP до конечной точки сервера, если явно не просили proxy-only
            if (!proxyPathOnly) {
                val server = lastSelectedServer ?: activeProfile.selectedServer
                val endpoint = server?.let { resolveServerEndpoint(it) }
                if (endpoint != null) {
                    val directMs = tcpConnectLatency(endpoint.first, endpoint.second, 4000).toInt()
                    // Raw TCP connect time is used only when it is positive; otherwise fall
                    // through to the HTTP probe through the local SOCKS port.
                    if (directMs > 0) return directMs
                }
            }

            val client = proxyHttpClientForPort(activeCoreSocksPort)
            val targets = listOf(
                "https://www.gstatic.com/generate_204",
                "https://speed.cloudflare.com/cdn-cgi/trace"
            )
            for (url in targets) {
                val start = System.currentTimeMillis()
                val ok = FirebasePerfOkHttpClient.execute(
                    client.newCall(
                        Request.Builder()
                            .url(url)
                            .get()
                            .header("Cache-Control", "no-cache")
                            .header("Connection", "keep-alive")
                            .build()
                    )
                ).use { resp ->
                    if (resp.isSuccessful) (System.currentTimeMillis() - start).coerceAtLeast(1).toInt()
                    else null
                }
                // The first target that answers 2xx wins. A non-2xx answer tries the next URL, and
                // if none succeed the result is null.
                if (ok != null) return ok
            }
            null
        } catch (error: Throwable) {
            logThrottledError("proxy_probe", "Proxy probe failed", error, 30_000L)
            null
        } finally {
            proxyHealthState.finishProbe()
        }
    }

    private fun describeTransports(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "null"
        val parts = mutableListOf<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) parts += "WIFI"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) parts += "CELLULAR"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) parts += "VPN"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) parts += "ETHERNET"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) parts += "BT"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) parts += "LOWPAN"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) parts += "USB"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) parts += "WIFI_AWARE"
        // "null" means no capabilities object; "UNKNOWN" means none of the listed transports
        // matched.
        return if (parts.isEmpty()) "UNKNOWN" else parts.joinToString(",")
    }

    private fun describeCapabilities(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "null"
        val parts = mutableListOf<String>()
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) parts += "INTERNET"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) parts += "VALIDATED"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) parts += "NOT_METERED"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) parts += "NOT_VPN"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)) parts += "TRUSTED"
        // NOT_SUSPENDED is reported under the label ACTIVE.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) parts += "ACTIVE"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) parts += "FOREGROUND"
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)) {
            parts += "TMP_NOT_METERED"
        }
        return if (parts.isEmpty()) "none" else parts.joinToString(",")
    }

    private fun describeLinkProperties(lp: LinkProperties?): String {
        if (lp == null) return "null"
        val addresses = lp.linkAddresses.joinToString { address ->
            val host = address.address?.hostAddress ?: address.address
            "$host/${address.prefixLength}"
        }
        val dnsServers = lp.dnsServers.joinToString { dns -> dns.hostAddress ?: dns.toString() }
        // The MTU is only read on Q and later. Both -1 and a non-positive value show as n/a.
        val mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) lp.mtu else -1
        val mtuText = if (mtu > 0) mtu.toString() else "n/a"
        return "addr=[$addresses] dns=[$dnsServers] mtu=$mtuText"
    }

    private fun readStreamPreview(stream: InputStream?, limitBytes: Int = 200): String? {
        if (stream == null) return null
        return try {
            stream.bufferedReader().use { reader ->
                val text = reader.readText()
                // A blank body yields null, the same as a missing stream. The limit counts
                // characters, not bytes.
                if (text.isBlank()) null else text.take(limitBytes)
            }
        } catch (error: Throwable) {
            // Read errors are logged at most about once a minute and give null, not an exception.
            logThrottledError("stream_preview", "Failed to read HTTP preview body", error, 60_000L)
            null
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel("vpn_channel_v2", "Sellanor VPN", NotificationManager.IMPORTANCE_LOW).apply {
            description = "VPN Connection Status"
            setSound(null, null)
            enableVibration(false)
        }
        val lockdownChannel = NotificationChannel("lockdown_alerts", "Lockdown alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Critical connection alerts"
            setSound(null, null)
            enableVibration(false)
        }
        // A failed delete must not stop the channels below from being created.
        runCatching { notificationManager.deleteNotificationChannel("server_events") }
        val eventsChannel = NotificationChannel("server_events", "Connection Events", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Events for VPN server connection state"
            setSound(null, null)
            enableVibration(false)
        }
        notificationManager.createNotificationChannel(channel)
        notificationManager.createNotificationChannel(lockdownChannel)
        notificationManager.createNotificationChannel(eventsChannel)
    }

    private fun startSingleConnection(profile: Profile, server: Server) {
        clearNotificationPauseState()
        setActiveProfileFromIntent(profile)
        selectSingleServer(server)
        // Selection is updated before the old session stops, so the startVpn builder sees the new
        // server. Whether the tun is kept across the restart follows the profile's kill switch.
        stopActiveSession(keepService = true, keepTun = profile.isKillSwitchEnabled)
        startVpn { buildConfigForServer(server) }
    }

    private fun startDualConnection(profile: Profile, entry: Server, exit: Server) {
        clearNotificationPauseState()
        setActiveProfileFromIntent(profile)
        selectDualServers(entry, exit)
        stopActiveSession(keepService = true, keepTun = profile.isKillSwitchEnabled)
        startVpn { createDualVlessConfig(entry, exit) }
    }

    private fun startDefaultConnection(profile: Profile) {
        clearNotificationPauseState()
        setActiveProfileFromIntent(profile)
        // Clear any dual pair so a default start does not keep a stale entry or exit server.
        lastDualEntryServer = null
        lastDualExitServer = null
        updateConnectedServer(null)
        stopActiveSession(keepService = true, keepTun = profile.isKillSwitchEnabled)
        startVpn { loadDefaultConfig().orEmpty() }
    }

    private fun handleWarmupAction(intent: Intent?, profile: Profile, startId: Int): Int {
        val server = extractServer(intent, "io.sellanor.sellanor.SERVER")
        // Warmup only runs while the VPN is down.
        if (server != null && !_isRunning.value) {
            setActiveProfileFromIntent(profile)
            val reason = intent?.getStringExtra("io.sellanor.sellanor.WARM_REASON") ?: "ui"
            scheduleSmartWarmup(server, profile, reason, startId)
        } else if (!_isRunning.value) {
            // With no server and the VPN down, stop the service, but only if startId is still the
            // latest start. When the VPN is running nothing is done here.
            stopSelfResult(startId)
        }
        // The service is not recreated by the system after being killed for this start.
        return START_NOT_STICKY
    }

    /**
     * Handles a start with no intent, which is how the system restarts a START_STICKY service;
     * also reached from the RECOVER_STICKY alarm.
     */
    private fun handleStickyRestart(startId: Int): Int {
        // A session that is already up, stopping or starting owns the tunnel, so the restart
        // changes nothing.
        if (_isRunning.value || stopSessionInProgress || isStartupInProgress()) {
            return START_STICKY
        }
        // Without the running marker the user never left a connection active, so the service stops
        // instead of reconnecting.
        if (!UserPreferences.isWidgetConnectionRunning(applicationContext)) {
            DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Sticky restart without active marker, stopping service")
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        val profile = UserPreferences.getLastVpnRuntimeProfile(applicationContext) ?: activeProfile
        setActiveProfileFromIntent(profile)

        val lastServer = UserPreferences.getLastConnectedServer(applicationContext)
        if (lastServer?.autoRecommended == true) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart skipped AUTO server ${lastServer.displayName}; manual connect required")
        }
        // AUTO servers are never reconnected unattended, and a server without VLESS meta cannot be
        // configured.
        val safeLastServer = lastServer?.takeIf { it.vless != null && !it.autoRecommended }
        if (safeLastServer != null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart detected, restoring server ${safeLastServer.displayName}")
            startSingleConnection(profile, safeLastServer)
            return START_STICKY
        }

        val fallbackServer = resolveTargetServer()?.takeIf { it.vless != null && !it.autoRecommended }
        if (fallbackServer != null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart restoring non-AUTO fallback ${fallbackServer.displayName}")
            startSingleConnection(profile, fallbackServer)
            return START_STICKY
        }

        // Only checks that the asset can be opened; use closes the stream at once.
        val hasDefaultConfig = runCatching { assets.open("xray_default.json").use { true } }.getOrDefault(false)
        if (!hasDefaultConfig) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart requested but no saved server/default config, stopping service")
            // Clears the marker so later sticky restarts stop at the marker check instead of
            // retrying.
            UserPreferences.saveWidgetConnectionRunning(applicationContext, false)
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Sticky restart detected, restoring default connection")
        startDefaultConnection(profile)
        return START_STICKY
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        // Any real command supersedes a pending recovery alarm; only the alarm's own action leaves
        // it scheduled.
        if (intent?.action != "io.sellanor.sellanor.RECOVER_STICKY") {
            cancelStickyRecoveryAlarm()
        }
        val profileFromIntent = extractProfile(intent)
        Log.e("SELLANOR_TRACE", "onStartCommand action=${intent?.action} startId=$startId flags=$flags")
        return handleStartAction(intent, profileFromIntent, startId)
    }

    private fun handleStartAction(intent: Intent?, profileFromIntent: Profile, startId: Int): Int {
        if (intent == null) {
            return handleStickyRestart(startId)
        }

        Log.e(
            "SELLANOR_TRACE",
            "handleStartAction action=${intent.action} running=${_isRunning.value} mode=${profileFromIntent.smartRoutingMode}"
        )

        when (intent.action) {
            "io.sellanor.sellanor.CONNECT" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT")
                val server = extractServer(intent, "io.sellanor.sellanor.SERVER")
                if (server != null) {
                    val activeServerId = lastSelectedServer?.id ?: activeProfile.selectedServer?.id
                    // A repeated CONNECT for the server already running is dropped so the tunnel
                    // is not torn down and rebuilt.
                    val isSameServerAlreadyRunning =
                        _isRunning.value &&
                            !stopSessionInProgress &&
                            !activeServerId.isNullOrBlank() &&
                            activeServerId == server.id

                    if (isSameServerAlreadyRunning) {
                        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Ignoring duplicate ACTION_CONNECT for active server ${server.displayName}")
                    } else {
                        startSingleConnection(profileFromIntent, server)
                    }
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.WARMUP" -> return handleWarmupAction(intent, profileFromIntent, startId)
            "io.sellanor.sellanor.CONNECT_DUAL" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_DUAL")
                val entry = extractServer(intent, "io.sellanor.sellanor.SERVER")
                val exit = extractServer(intent, "io.sellanor.sellanor.SECOND_SERVER")
                if (entry != null && exit != null) {
                    startDualConnection(profileFromIntent, entry, exit)
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.CONNECT_DEFAULT" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_DEFAULT")
                startDefaultConnection(profileFromIntent)
                return START_STICKY
            }
            "io.sellanor.sellanor.CONNECT_LOCKDOWN" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_LOCKDOWN")
                if (!shouldProcessNotificationAction("lockdown")) {
                    return START_STICKY
                }
                connectBestLockdownFromNotification(profileFromIntent)
                return START_STICKY
            }
            "io.sellanor.sellanor.CONNECT_REGULAR" -> {
                Log.e("SELLANOR_TRACE", "ACTION_CONNECT_REGULAR")
                if (!shouldProcessNotificationAction("lockdown")) {
                    return START_STICKY
                }
                connectBestRegularFromNotification(profileFromIntent)
                return START_STICKY
            }
            "io.sellanor.sellanor.TOGGLE_PAUSE" -> {
                Log.e("SELLANOR_TRACE", "ACTION_TOGGLE_PAUSE")
                if (!shouldProcessNotificationAction("toggle")) {
                    return START_STICKY
                }
                if (_isRunning.value) {
                    pauseVpnFromNotification()
                } else if (pausedFromNotification) {
                    resumeVpnFromNotification()
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.RECOVER_STICKY" -> return handleStickyRestart(startId)
            "io.sellanor.sellanor.UPDATE_PROFILE" -> {
                Log.e("SELLANOR_TRACE", "ACTION_UPDATE_PROFILE")
                val previousKillSwitchEnabled = activeProfile.isKillSwitchEnabled
                // Captured before setActiveProfileFromIntent replaces activeProfile, so the change
                // can be detected.
                val previousRoutingProfile = activeProfile
                val incomingProfile = applyRuntimeDpiState(profileFromIntent)
                val routingProfileChanged = hasDpiRoutingProfileChanged(previousRoutingProfile, incomingProfile)
                setActiveProfileFromIntent(incomingProfile)
                if (!incomingProfile.ruAppGuardEnabled) {
                    // A true result ends handling here; the rest of the update is skipped.
                    if (stopRuAppGuard(resumeIfPaused = true)) return START_STICKY
                } else if (_isRunning.value) {
                    startRuAppGuard()
                }
                if (routingProfileChanged) {
                    restartActiveTunnelForProfileUpdate(incomingProfile, reason = "dpi-routing")
                    return START_STICKY
                }
                // Kill switch was just turned off while it held a blocking tunnel with no session,
                // so that tunnel is released.
                if (previousKillSwitchEnabled && !incomingProfile.isKillSwitchEnabled && killSwitchEngaged && !_isRunning.value) {
                    stopActiveSession(keepService = true, keepTun = false)
                }
                // With no session, no kill switch and no pause, nothing needs the service to stay
                // alive.
                if (!_isRunning.value && !killSwitchEngaged && !pausedFromNotification) {
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }
                return START_STICKY
            }
            "io.sellanor.sellanor.DISCONNECT" -> {
                Log.e("SELLANOR_TRACE", "ACTION_DISCONNECT")
                // Cleared first so a later TOGGLE_PAUSE cannot resume a session the user
                // disconnected.
                clearNotificationPauseState()
                stopVpn()
                return START_NOT_STICKY
            }
        }

        Log.e("SELLANOR_TRACE", "ACTION_OTHER action=${intent.action}")
        return START_STICKY
    }

    override fun onDestroy() {
        // Destroyed while a session runs and no stop was requested, so the connection is kept
        // recoverable.
        val servicePreservedForRecovery = _isRunning.value && !stopSessionInProgress
        if (servicePreservedForRecovery) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Service destroyed while VPN active; preserving state for sticky recovery")
            runCatching {
                stopRuAppGuard()
                stopActiveSession(
                    keepService = true,
                    keepTun = activeProfile.isKillSwitchEnabled
                )
                // Sets the marker handleStickyRestart checks before restoring.
                UserPreferences.saveWidgetConnectionRunning(applicationContext, true)
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Failed to preserve sticky recovery state", error)
            }
            // Scheduled even if preserving state failed, since it is outside runCatching.
            scheduleStickyRecoveryAlarm()
        }
        serviceScope.cancel()
        // Only a deliberate or idle shutdown gets a full stop.
        if (!servicePreservedForRecovery) {
            stopVpn()
        }
        super.onDestroy()
    }

    /**
     * Returns null when the server cannot produce a usable config, a copy when the host had to be
     * replaced, or the same server otherwise.
     */
    private fun normalizeServerForConfig(server: Server, source: String): Server? {
        val vless = server.vless
        if (vless == null) {
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "VLESS meta missing for $source server ${server.displayName}")
            return null
        }

        // Null or blank protocol counts as "vless"; comparison is case-insensitive, so " HY2 "
        // becomes "hy2".
        val protocol = vless.protocol?.trim()?.lowercase(Locale.US)?.ifBlank { null } ?: "vless"
        val clientIdentity = if (protocol == "hysteria2" || protocol == "hy2") {
            // Hysteria2 authenticates with password, falling back to userId when the password is
            // blank.
            vless.password?.ifBlank { null } ?: vless.userId
        } else {
            vless.userId
        }

        if (clientIdentity.isNullOrBlank()) {
            val label = if (protocol == "hysteria2" || protocol == "hy2") "password" else "userId"
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "${protocol.uppercase(Locale.US)} $label missing for $source server ${server.displayName}")
            return null
        }

        if (vless.port !in 1..65535) {
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "${protocol.uppercase(Locale.US)} port invalid (${vless.port}) for $source server ${server.displayName}")
            return null
        }

        // A blank host falls back to ipAddress; if both are blank the server is rejected.
        val safeHost = vless.host.ifBlank { server.ipAddress }
        if (safeHost.isBlank()) {
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "${protocol.uppercase(Locale.US)} host missing for $source server ${server.displayName}")
            return null
        }

        if (safeHost != vless.host) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "${protocol.uppercase(Locale.US)} host missing, falling back to ip for $source server ${server.displayName}")
            return server.copy(vless = vless.copy(host = safeHost))
        }

        return server
    }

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
            latencyProvider = { host -> qualityMonitor.trackerFor(host) },
            transportCache = transportCache,
            isLockdownActive = isLockdownLike(effectiveServer),
            lockdownLevel = if (isLockdownLike(effectiveServer)) effectiveServer.lockdownLevel else null,
            dynamicMimicry = resolveDynamicMimicryConfig(effectiveProfile),
            dpiSocksPort = activeDpiSocksPort
        ).also { builder ->
            logDpiRoutingPlan(resolvedProfile, "xray")
        }.buildSingle(
            server = effectiveServer,
            edgeOverride = edgeOverride,
            parallelServers = parallelServers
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
            latencyProvider = { host -> qualityMonitor.trackerFor(host) },
            transportCache = transportCache,
            isLockdownActive = isLockdownLike(effectiveExit),
            lockdownLevel = if (isLockdownLike(effectiveExit)) effectiveExit.lockdownLevel else null,
            dynamicMimicry = mimicryConfig,
            dpiSocksPort = activeDpiSocksPort
        )
        logDpiRoutingPlan(activeProfile, "xray-dual")
        // When the entry is invalid, this falls back to a single-hop config through the exit and
        // its edge.
        if (effectiveEntry == null) {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Dual entry invalid, falling back to single exit")
            return builder.buildSingle(
                server = effectiveExit,
                edgeOverride = exitEdge
            )
        }
        return builder.buildDual(
            entry = effectiveEntry,
            exit = effectiveExit,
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
            configuredPort == SOCKS_PORT ||
            configuredPort == HTTP_PORT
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
            SocksAuthConfig.NoAuth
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
        put("port", HTTP_PORT)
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

    private fun extractProfile(intent: Intent?): Profile {
        val parsed = intent.extractParcelableExtraSafely("io.sellanor.sellanor.PROFILE", Profile::class.java)
        // With no usable profile extra, this reads activeProfile, which throws if it has not been
        // initialized yet.
        return parsed ?: activeProfile
    }

    private fun extractServer(intent: Intent?, extra: String): Server? {
        return intent.extractParcelableExtraSafely(extra, Server::class.java)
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

    private fun registerUnderlyingNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // Already registered: only re-evaluate the cellular hold and networks, because requesting
        // with the same callback twice throws.
        if (networkCallbackRegistered) {
            updateCellularRequest()
            updateActiveNetwork()
            return
        }

        try {
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.STARTING,
                "Registering network callbacks"
            )
            connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            // Set before updateCellularRequest, which returns early while this flag is false.
            networkCallbackRegistered = true
            updateCellularRequest()
            DiagnosticsLogger.log(tag = TAG, message = "Network callback registered successfully")
            updateActiveNetwork()
        } catch (error: Throwable) {
            Log.w(TAG, "Unable to register underlying network callback", error)
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Network callback failed", error)
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.FAILURE,
                "Callback failed",
                error
            )
        }
    }

    private fun unregisterUnderlyingNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !networkCallbackRegistered) {
            return
        }

        try {
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.STARTING,
                "Unregistering network callbacks"
            )
            connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            if (cellularRequestRegistered) {
                // Unregistering a callback that was never registered throws, hence the check.
                connectivity.unregisterNetworkCallback(cellularNetworkCallback)
            }
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.SUCCESS,
                "Unregistered successfully"
            )
        } catch (error: Throwable) {
            Log.w(TAG, "Unable to unregister underlying network callback", error)
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unregistering network callbacks failed", error)
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.FAILURE,
                "Unregistering failed",
                error
            )
        } finally {
            // Flags are reset even if unregistering failed, so the next register call requests
            // everything again.
            networkCallbackRegistered = false
            cellularRequestRegistered = false
            setUnderlyingNetworksSafely(null)
            lastBaseNetwork = null
        }
    }

    /**
     * Hold cellular if multipath is on and battery saving is off. With battery saving on, hold
     * only inside the boost window; multipathBoostUntil starts at 0, so there is no hold until a
     * boost is set.
     */
    private fun shouldHoldCellularNetwork(): Boolean {
        if (!activeProfile.multiPathEnabled) {
            return false
        }
        if (!activeProfile.batterySaveMultipathEnabled) {
            return true
        }
        return System.currentTimeMillis() < multipathBoostUntil
    }

    private fun updateCellularRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !networkCallbackRegistered) {
            return
        }
        val shouldHold = shouldHoldCellularNetwork()
        // The flag changes only on success, so a failed request or release is attempted again on
        // the next update.
        if (shouldHold && !cellularRequestRegistered) {
            runCatching {
                connectivity.requestNetwork(cellularNetworkRequest, cellularNetworkCallback)
            }.onSuccess {
                cellularRequestRegistered = true
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to request cellular network", error)
            }
        } else if (!shouldHold && cellularRequestRegistered) {
            runCatching {
                connectivity.unregisterNetworkCallback(cellularNetworkCallback)
            }.onSuccess {
                cellularRequestRegistered = false
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to release cellular network", error)
            }
        }
    }

    private fun setUnderlyingNetworksSafely(networks: Array<Network>?) {
        // Drops VPN transports, including this tunnel itself. Networks whose capabilities are
        // unknown (null) are kept.
        val filteredNetworks = networks?.filter { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }?.toTypedArray()
        val fingerprint = computeNetworkFingerprint(filteredNetworks)
        // Sorted handles make the comparison ignore order, so [wifi, cellular] and [cellular,
        // wifi] count as the same set and the system call is skipped. Null and an empty list stay
        // distinct.
        if (fingerprint == lastUnderlyingFingerprint) return
        try {
            setUnderlyingNetworks(filteredNetworks)
        } catch (error: Throwable) {
            Log.w(TAG, "Unable to update underlying networks", error)
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unable to update underlying networks", error)
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.FAILURE,
                "setUnderlyingNetworks failed",
                error
            )
        } finally {
            // This runs even when setUnderlyingNetworks threw, so the fingerprint is still
            // recorded and the same set is not retried until it changes.
            lastBaseNetwork = filteredNetworks?.firstOrNull()
            val count = filteredNetworks?.size ?: 0
            DiagnosticsLogger.log(tag = TAG, message = "setUnderlyingNetworks -> $count")
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.SUCCESS,
                if (count > 0) {
                    "Bound to $count networks"
                } else {
                    "Cleared underlying networks"
                }
            )
            lastUnderlyingFingerprint = fingerprint
        }
    }

    private fun refreshUnderlyingNetworks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val networks = buildUnderlyingNetworks()
        setUnderlyingNetworksSafely(networks)
    }

    // Uses Wi-Fi plus cellular while multipath is active, otherwise a single base network.
    private fun buildUnderlyingNetworks(): Array<Network>? {
        val networks = connectivity.allNetworks
        val candidates = networks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            network to capabilities
        }
        // Null hands the choice back to the system, which then follows the default network.
        if (candidates.isEmpty()) return null

        val wifi = candidates.firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }?.first
        val cellular = candidates.firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }?.first
        val ethernet = candidates.firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) }?.first

        // Same rule as shouldHoldCellularNetwork, but it also needs both Wi-Fi and cellular to be
        // present.
        if (activeProfile.multiPathEnabled &&
            wifi != null &&
            cellular != null &&
            (!activeProfile.batterySaveMultipathEnabled || System.currentTimeMillis() < multipathBoostUntil)
        ) {
            return arrayOf(wifi, cellular)
        }

        val activeNetwork = connectivity.activeNetwork
        // The active network is used only if it is a non-VPN network with internet. Otherwise the
        // order is Wi-Fi, cellular, ethernet, then any candidate.
        val activeBase = activeNetwork?.takeIf { candidate -> candidates.any { it.first == candidate } }
        val preferred = activeBase ?: wifi ?: cellular ?: ethernet ?: candidates.first().first
        return arrayOf(preferred)
    }

    private fun updateActiveNetwork() {
        val activeNetwork = connectivity.activeNetwork
        DiagnosticsLogger.log(tag = TAG, message = activeNetwork?.let { "Active network: $it" } ?: "No active network")
        val activeCapabilities = activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        val activeIsVpn = activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        // An active VPN, such as this tunnel, is treated as no active network.
        val resolvedActive = if (activeIsVpn) null else activeNetwork
        logCheckpoint(
            StartupCheckpoint.NETWORK_MONITOR,
            CheckpointStatus.SUCCESS,
            resolvedActive?.let { "Detected network #$it" } ?: "No non-VPN active network"
        )
        refreshUnderlyingNetworks()
        updateNetworkProfile(if (activeIsVpn) null else activeCapabilities)
    }

    private fun computeNetworkFingerprint(networks: Array<Network>?): List<Long>? {
        if (networks == null) return null
        if (networks.isEmpty()) return emptyList()
        return networks.map { stableId(it) }.sorted()
    }

    private fun stableId(network: Network): Long = network.networkHandle

    private fun resolveEffectivePreset(): ConnectionPreset {
        if (activeProfile.separateTunnelSettingsByNetwork) {
            // The cached type takes precedence; detection runs only while it is null.
            val currentType = lastKnownNetworkType ?: detectActiveNetworkType()
            val presetForType = currentType?.let { type ->
                activeProfile.presets.firstOrNull { it.connectionType == type }
            }
            if (presetForType != null) {
                return presetForType
            }
        }
        // Presets must be non-empty, otherwise first() throws.
        return activeProfile.presets.firstOrNull { it.id == activeProfile.activePresetId }
            ?: activeProfile.presets.first()
    }

    private fun resolveDnsServers(preset: ConnectionPreset): List<String> {
        val now = System.currentTimeMillis()
        // Any non-empty list is reused for 120 s regardless of the preset argument. For example, a
        // list cached at t=0 is returned until t=119,999 ms.
        cachedDns?.let { (servers, timestamp) ->
            if (now - timestamp < 120_000L && servers.isNotEmpty()) {
                return servers
            }
        }
        val manualPrimary = activeProfile.advancedDnsPrimary.takeIf { it.isNotBlank() }
        val manualSecondary = activeProfile.advancedDnsSecondary.takeIf { it.isNotBlank() }
        val manualDns = listOfNotNull(manualPrimary, manualSecondary)

        val presetDns = listOfNotNull(
            preset.dnsPrimary.takeIf { it.isNotBlank() },
            preset.dnsSecondary.takeIf { it.isNotBlank() }
        )
        val filterDns = when (activeProfile.dnsFilterMode) {
            DnsFilterMode.CLEAN -> listOf("94.140.14.14", "94.140.15.15")
            DnsFilterMode.BALANCE -> listOf("1.1.1.1", "1.0.0.1")
            DnsFilterMode.PROFESSIONAL -> listOf("9.9.9.9", "149.112.112.112")
        }
        val candidatePairs = listOf(
            "1.1.1.1" to "1.0.0.1",
            "8.8.8.8" to "8.8.4.4",
            "9.9.9.9" to "149.112.112.112",
            "94.140.14.14" to "94.140.15.15"
        )
        // Probing is skipped during startup and whenever the preset supplies its own DNS.
        val startupFastest = if (isStartupInProgress() || presetDns.isNotEmpty()) emptyList() else {
            pickBestDnsPair(candidatePairs)?.let { listOf(it.first, it.second) }
                ?: emptyList()
        }

        // Priority is manual, then preset, then probed, then filter mode, then the fixed pairs.
        // distinct() keeps the first occurrence, so an earlier source wins its position.
        val combined = manualDns + presetDns + startupFastest + filterDns
        val fallback = candidatePairs.flatMap { listOf(it.first, it.second) }
        val dnsServers = (combined + fallback).distinct()
        val filteredByPreference = filterDnsByPreference(dnsServers)
        val resolved = if (filteredByPreference.isEmpty()) {
            listOf("1.1.1.1")
        } else {
            filteredByPreference
        }
        cachedDns = resolved to now
        return resolved
    }

    private fun filterDnsByPreference(entries: List<String>): List<String> {
        val ipv6Enabled = shouldEnableIpv6()
        val preferIpv6 = activeProfile.preferredIpType == IpPreference.IPV6
        return entries.filter { entry ->
            val isIpv6 = entry.contains(":")
            // With IPv6 off only IPv4 remains, with IPv6 preferred only IPv6 remains, and
            // otherwise both are kept.
            when {
                !ipv6Enabled -> !isIpv6
                preferIpv6 -> isIpv6
                else -> true
            }
        }
    }

    /**
     * IPv6 needs the advanced switch on and a preference other than IPV4.
     */
    private fun shouldEnableIpv6(): Boolean {
        if (!activeProfile.advancedIpv6Enabled) return false
        return activeProfile.preferredIpType != IpPreference.IPV4
    }

    private fun shouldCaptureIpv6(): Boolean {
        return shouldEnableIpv6()
    }

    /**
     * Picks the candidate with the lowest measured latency. Unreachable hosts are skipped, ties
     * keep the earlier entry, and the result is null if every probe fails.
     */
    private fun pickBestDnsPair(candidates: List<Pair<String, String>>): Pair<String, String>? {
        var best: Pair<String, String>? = null
        var bestLatency = Int.MAX_VALUE
        for ((host, label) in candidates) {
            val latency = measureDnsLatency(host, 53) ?: continue
            if (latency < bestLatency) {
                best = host to label
                bestLatency = latency
            }
        }
        return best
    }

    private fun measureDnsLatency(host: String, port: Int): Int? {
        if (host.isBlank()) return null
        return try {
            val startNs = System.currentTimeMillis()
            // Latency is the time to open a TCP connection to the host and port, not a DNS query
            // round trip. Connect and read are each bounded at 1.5 s.
            createBypassSocket().use { socket ->
                socket.soTimeout = 1_500
                socket.connect(InetSocketAddress(host, port), 1_500)
            }
            (System.currentTimeMillis() - startNs).coerceAtLeast(1L).toInt()
        } catch (throwable: Exception) {
            logThrottledError(
                key = "dns_latency",
                message = "DNS latency probe failed for $host:$port",
                error = throwable,
                intervalMs = 60_000L
            )
            null
        }
    }

    private fun resolveTargetServer(): Server? {
        // A server chosen earlier in this service wins over the profile's selection.
        val selected = lastSelectedServer ?: activeProfile.selectedServer
        if (selected == null) {
            return findBestAvailableServer() ?: findFallbackServer() ?: findBestLockdownServer()
        }

        // A server the user picked explicitly is used as-is. Only an auto-recommended one is
        // re-evaluated against the pool.
        if (!selected.autoRecommended) {
            return selected
        }

        val pool = resolveConnectionCandidatePool()
        // The currently selected server is excluded, so auto selection always moves to a different
        // server when one qualifies.
        val others = pool.filter { it.isEnabled && it.vless != null && it.id != selected.id }
        if (others.isEmpty()) {
            return findBestAvailableServer() ?: findFallbackServer() ?: findBestLockdownServer()
        }

        val strictPool = others.filter { !it.isLockdown && it.isAvailable }
        val relaxedPool = others.filter { !it.isLockdown }
        val strictPingPool = strictPool.filter { it.ping > 0 }
        // Tried in order: available servers with a ping, then available ones, then any
        // non-lockdown server with a ping, then quality ranking. Lockdown servers are reached only
        // through the final fallback chain.
        var resolved = pickBestByPing(strictPingPool)
            ?: pickBestByPing(strictPool)
            ?: pickBestByPing(relaxedPool.filter { it.ping > 0 })
            ?: selectBestByQualityPreferNonRu(relaxedPool)

        if (resolved != null && resolved.id != selected.id) {
            Log.e(
                "SELLANOR_TRACE",
                "autoSelector selected=${selected.id} resolved=${resolved.id}"
            )
        }

        if (resolved == null) {
            resolved = findBestAvailableServer() ?: findFallbackServer() ?: findBestLockdownServer()
        }
        return resolved
    }

    private fun resolveDnsServers(isWifi: Boolean, server: Server?): List<String> {
        // Lockdown returns before the preset snapshot is computed or cached.
        if (isLockdownLike(server)) return listOf("1.1.1.1", "8.8.8.8")
        // The preset is resolved once and reused on later calls.
        val preset = currentPresetSnapshot ?: resolveEffectivePreset().also { currentPresetSnapshot = it }
        val targetServers = getTargetDnsServers(isWifi)
        val presetServers = resolveDnsServers(preset)
        // Order sets priority: with DPI rules the public resolvers go first, then preset servers,
        // then network servers. distinct keeps the first occurrence, and take(6) drops the tail.
        val resolved = buildList {
            if (hasDpiRules(activeProfile)) {
                addAll(listOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4"))
            }
            addAll(presetServers)
            addAll(targetServers)
        }
            .distinct()
            .let { filterRoutableDnsServers(it) }
            .let { filterDnsByPreference(it) }
            .takeIf { it.isNotEmpty() }
            ?: listOf("1.1.1.1", "8.8.8.8")
        val selected = resolved.take(6)
        Log.e(
            "SELLANOR_TRACE",
            "resolveDnsServers wifi=$isWifi selected=${selected.joinToString(",")}"
        )
        return selected
    }

    private fun filterRoutableDnsServers(entries: List<String>): List<String> {
        return entries.filter { raw ->
            val address = runCatching { InetAddress.getByName(raw) }.getOrNull() ?: return@filter false
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress
            ) {
                return@filter false
            }
            val bytes = address.address
            if (address is Inet4Address && bytes.size == 4) {
                // Carrier-grade NAT range 100.64.0.0/10
                val first = bytes[0].toInt() and 0xFF
                val second = bytes[1].toInt() and 0xFF
                if (first == 100 && second in 64..127) return@filter false
            } else if (bytes.size == 16) {
                // IPv6 unique local addresses fc00::/7
                val first = bytes[0].toInt() and 0xFF
                // Masking the low bit matches a first byte of 0xFC or 0xFD.
                if (first and 0xFE == 0xFC) return@filter false
            }
            true
        }
    }

    private fun resolveParallelServerPool(profile: Profile): List<Server> {
        val candidates = buildList {
            addAll(profile.savedServers)
            profile.selectedServer?.let { add(it) }
            addAll(ServerCatalog.featuredServers)
        }
        // distinctBy keeps the first copy, so a saved server wins over the selected or featured
        // entry with the same id.
        return candidates
            .distinctBy { it.id }
            .filter { it.isEnabled && it.vless != null }
    }

    private fun resolveParallelAppMappings(
        raw: Map<String, String>,
        pool: List<Server>
    ): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val serverById = pool.associateBy { it.id }
        val result = mutableMapOf<String, String>()
        raw.forEach { (packageName, value) ->
            val resolved = when {
                // Mapping values are "auto", "country:<code>", or a literal server id. Any result
                // not in the pool is dropped and logged.
                value == "auto" -> resolveAutoParallelServer(pool)?.id
                value.startsWith("country:") -> {
                    val countryCode = value.removePrefix("country:")
                    resolveBestServerForCountry(countryCode, pool)?.id
                }
                else -> value
            }
            if (resolved != null && serverById.containsKey(resolved)) {
                result[packageName] = resolved
            } else {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Parallel mapping dropped for $packageName -> $value (resolved=$resolved)"
                )
            }
        }
        return result
    }

    private fun resolveAutoParallelServer(pool: List<Server>): Server? {
        val primary = resolveTargetServer()
        // The primary target is reused only if it belongs to the parallel pool.
        if (primary != null && pool.any { it.id == primary.id }) {
            return primary
        }
        return pickBestServer(pool)
    }

    private fun resolveBestServerForCountry(countryCode: String, pool: List<Server>): Server? {
        val normalized = countryCode.uppercase(Locale.getDefault())
        val candidates = pool.filter { it.resolvedCountryCode.equals(normalized, ignoreCase = true) }
        return pickBestServer(candidates)
    }

    private fun pickBestServer(servers: List<Server>): Server? {
        if (servers.isEmpty()) return null
        // A ping of 0 or less counts as unmeasured. With no measured server, list order decides.
        val withPing = servers.filter { it.ping > 0 }
        return if (withPing.isNotEmpty()) {
            withPing.minBy { it.ping }
        } else {
            servers.firstOrNull()
        }
    }

    private fun resolveMtuDefaults(networkType: ConnectionType?): Pair<IntRange, Int> {
        return when (networkType) {
            ConnectionType.WIFI -> IntRange(1280, 1480) to 1420
            ConnectionType.MOBILE -> IntRange(1280, 1440) to 1360
            ConnectionType.WORK -> IntRange(1280, 1480) to 1420
            else -> IntRange(1280, 1460) to 1400
        }
    }

    private fun resolveMtuRange(networkType: ConnectionType?, server: Server?): IntRange {
        val defaults = resolveMtuDefaults(networkType)
        val base = defaults.first
        if (server == null || !isLockdownLike(server)) return base
        return when (server.lockdownLevel) {
            // Stricter lockdown levels pin the MTU to exactly 1280.
            io.sellanor.sellanor.LockdownLevel.AGGRESSIVE -> IntRange(1280, 1280)
            io.sellanor.sellanor.LockdownLevel.EXTREME -> IntRange(1280, 1280)
            io.sellanor.sellanor.LockdownLevel.SOFT -> IntRange(
                base.first,
                min(base.last, 1350)
            )
            else -> base
        }
    }

    private fun resolveMtu(server: Server?, networkType: ConnectionType?): Int {
        val defaults = resolveMtuDefaults(networkType)
        val fallback = defaults.second
        val range = resolveMtuRange(networkType, server)
        // A manual value outside 900..2000 is ignored, not clamped. For example, 1500 on cellular
        // becomes 1440.
        val manual = activeProfile.advancedMtu.takeIf { it in 900..2000 }
            ?.coerceIn(range)
        val auto = if (activeProfile.autoMtuEnabled) {
            UserPreferences.getAutoMtu(applicationContext, networkType)
        } else {
            null
        }
        val autoSafe = if (activeProfile.autoMtuEnabled) {
            fallback.coerceIn(range)
        } else {
            null
        }
        val ruMode = auto?.coerceIn(range)
        // With auto MTU on, manual is never used: the stored auto value wins, else the network
        // default. For example, cellular with SOFT lockdown gives 1360 clamped to 1350.
        val mtu = ruMode ?: autoSafe ?: manual ?: fallback.coerceIn(range)
        val legacyDpi = activeProfile.dpiEnabled &&
            activeProfile.dpiMode == DpiMode.LEGACY_SELECTED &&
            hasDpiRules(activeProfile)
        val hasYoutubeRules = buildRuntimeDpiDomainList(activeProfile).any { isYoutubeDpiRule(it) } ||
            resolvePackageIds(activeProfile.dpiSelectedApps).any { isYoutubePackage(it) }
        // Cap the MTU in legacy DPI mode; YouTube rules allow a higher ceiling
        if (legacyDpi && !activeProfile.gamingRoutingEnabled) {
            return mtu.coerceIn(1280, if (hasYoutubeRules) 1460 else 1380)
        }
        return mtu
    }

    private fun isLockdownActive(): Boolean = isLockdownLike(lastSelectedServer ?: activeProfile.selectedServer)

    private fun buildExcludedDomainList(profile: Profile): List<String> {
        if (isLockdownActive()) return emptyList()
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            return emptyList()
        }
        val safeExcluded = sanitizeRuGuardExcludedApps(profile)
        val ruPackages = if (profile.ruAppGuardEnabled) {
            defaultExcludedApps + collectRuPackages()
        } else {
            emptyList()
        }
        val excluded = when (profile.smartRoutingMode) {
            SmartRoutingMode.AUTO -> ruPackages
            SmartRoutingMode.MANUAL -> safeExcluded
            SmartRoutingMode.COMBINED -> ruPackages + safeExcluded
            SmartRoutingMode.BYPASS -> safeExcluded
            SmartRoutingMode.FULL -> emptyList()
        }
        val prioritized = profile.prioritizedApps
            .map { normalizeServiceRuleKey(it) }
            .toSet()
        return excluded
            .distinct()
            .filter { normalizeServiceRuleKey(it) !in prioritized }
            .flatMap { resolveServiceDomainRules(it) }
            .distinct()
    }

    private fun buildPrioritizedDomainList(profile: Profile): List<String> {
        if (isLockdownActive()) return emptyList()
        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            return emptyList()
        }
        val prioritized = when (profile.smartRoutingMode) {
            SmartRoutingMode.MANUAL,
            SmartRoutingMode.COMBINED -> profile.prioritizedApps
            else -> emptyList()
        }
        return prioritized
            .distinct()
            .flatMap { resolveServiceDomainRules(it) }
            .distinct()
    }

    private fun resolveServiceDomainRules(raw: String): List<String> {
        val normalized = normalizeServiceRuleKey(raw)
        if (normalized.isEmpty()) return emptyList()
        // The exact trimmed key is tried before the normalized key, so a raw spelling stored in
        // SERVICE_DOMAIN_RULES wins over its normalized form.
        SERVICE_DOMAIN_RULES[raw.trim()]?.let { return it }
        SERVICE_DOMAIN_RULES_NORMALIZED[normalized]?.let { return it }

        // This is a substring match on the normalized input. The first alias entry in map
        // iteration order wins, so overlapping aliases depend on entry order.
        val aliasMatch = SERVICE_DOMAIN_RULE_ALIASES.entries.firstOrNull { (_, aliases) ->
            aliases.any { alias -> normalized.contains(alias) }
        }
        if (aliasMatch != null) {
            // Alias keys are looked up in the normalized map, so they must already be in
            // normalized form. A key missing there yields an empty list.
            return SERVICE_DOMAIN_RULES_NORMALIZED[aliasMatch.key].orEmpty()
        }
        return emptyList()
    }

    private fun resolveDpiServiceDomainRules(raw: String): List<String> {
        val normalized = normalizeServiceRuleKey(raw)
        if (normalized.isEmpty()) return emptyList()
        val isYoutubeAlias = YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> normalized.contains(token) }
        // YouTube is checked before the general lookup, so any YouTube-like name gets the fast DPI
        // list instead of its regular service rules.
        if (isYoutubeAlias) return YOUTUBE_DPI_FAST_DOMAINS
        return resolveServiceDomainRules(raw)
    }

    private fun normalizeDpiDomainRule(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        val lower = value.lowercase()

        // Prefixed rules pass through only lowercased, with no host cleanup. This includes regexp
        // bodies.
        if (lower.startsWith("regexp:") ||
            lower.startsWith("domain:") ||
            lower.startsWith("full:") ||
            lower.startsWith("geosite:")
        ) {
            return lower
        }

        var host = lower
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .trim()
            .trim('.')

        if (host.startsWith("*.")) host = host.removePrefix("*.")
        host = host.substringBefore(':')
        if (host.isBlank()) return null
        return "domain:$host"
    }

    private fun buildRuntimeDpiDomainList(profile: Profile): List<String> {
        if (!isDpiEnabledForRuntime(profile)) return emptyList()
        val enginePatterns = profile.dpiSelectedDomains
            .mapNotNull { raw -> normalizeDpiDomainRule(raw) }
        val appDrivenPatterns = profile.dpiSelectedApps
            .distinct()
            .flatMap { service -> resolveDpiServiceDomainRules(service) }

        // In LEGACY_SELECTED mode the Telegram and Discord rules are never added.
        val telegramPack = if (profile.dpiMode == DpiMode.LEGACY_SELECTED) {
            emptyList()
        } else {
            TELEGRAM_DOMAIN_RULES + DISCORD_DOMAIN_RULES
        }
        // distinct keeps the first occurrence, so order is explicit domains, then app rules, then
        // the pack.
        return (enginePatterns + appDrivenPatterns + telegramPack).distinct()
    }

    private fun normalizeServiceRuleKey(raw: String): String {
        return raw.trim()
            .lowercase()
            .replace('_', ' ')
            .replace(Regex("\\s+"), " ")
    }

    private fun isYoutubeDpiRule(rule: String): Boolean {
        val value = rule.trim().lowercase()
        return YOUTUBE_SERVICE_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubeMediaDpiRule(rule: String): Boolean {
        val value = rule.trim().lowercase()
        return YOUTUBE_MEDIA_MATCH_TOKENS.any { token -> value.contains(token) }
    }

    private fun isYoutubePackage(packageName: String): Boolean {
        val value = packageName.trim().lowercase()
        return value.contains("youtube") ||
            value.startsWith("com.google.android.apps.youtube")
    }

    private fun applyAppRouting(builder: Builder, profile: Profile, targetServer: Server? = null) {
        // Lockdown-like servers only exclude this app itself and skip every RU restriction.
        if (isLockdownLike(targetServer) || isLockdownActive()) {
            applyDisallowedApps(builder, listOf(packageName))
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "App routing lockdown/auto: RU restrictions bypassed for active server"
            )
            return
        }

        val telegramAssist = resolveInstalledTelegramPackages()
        if (telegramAssist.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Telegram assist: forcing VPN for ${telegramAssist.size} app(s)"
            )
        }
        val parallelPackages = if (isParallelRoutingEnabled(profile) && profile.parallelAppMappings.isNotEmpty()) {
            resolvePackageIds(profile.parallelAppMappings.keys.toList())
        } else {
            emptyList()
        }
        val dpiPackages = if (isDpiEnabledForRuntime(profile)) {
            resolvePackageIds(profile.dpiSelectedApps)
        } else {
            emptyList()
        }
        val ruGuardPackages = if (profile.ruAppGuardEnabled) {
            defaultExcludedApps
        } else {
            emptyList()
        }
        // DPI apps are removed from the excluded set, so they are tunneled even when listed as
        // excluded.
        val excludedPackages = resolvePackageIds(sanitizeRuGuardExcludedApps(profile) + ruGuardPackages)
            .filterNot { pkg -> pkg in dpiPackages }
            .toSet()
        val parallelPackageSet = parallelPackages.toSet()
        val telegramAssistSet = telegramAssist.toSet()
        // Parallel and Telegram apps are never bypassed. They still stay in excludedPackages, so
        // they are dropped from forcedPackages.
        val bypassPackages = excludedPackages
            .filterNot { pkg -> pkg in parallelPackageSet || pkg in telegramAssistSet }
            .toList()
            .distinct()
        val forcedPackages = (resolvePackageIds(profile.prioritizedApps) + parallelPackages + telegramAssist + dpiPackages)
            .distinct()
            .filterNot { pkg -> pkg in excludedPackages }

        if (!profile.smartRoutingEnabled || profile.smartRoutingMode == SmartRoutingMode.FULL) {
            // This app is always disallowed, which keeps the service's own traffic outside its
            // tunnel.
            applyDisallowedApps(builder, (bypassPackages + packageName).distinct())
            return
        }

        // An empty forced list falls back to the disallow path. With no allowed apps, VpnService
        // would route every app.
        val allowMode =
            (profile.smartRoutingMode == SmartRoutingMode.MANUAL || profile.smartRoutingMode == SmartRoutingMode.BYPASS) &&
                forcedPackages.isNotEmpty()

        DiagnosticsLogger.log(
            tag = "SellanorVpnService",
            message = "App routing mode=${profile.smartRoutingMode} allowed=$allowMode forced=${forcedPackages.size} bypass=${bypassPackages.size}"
        )
        Log.i(
            "SellanorVpnService",
            "App routing mode=${profile.smartRoutingMode} allowed=$allowMode forced=${forcedPackages.size} bypass=${bypassPackages.size}"
        )
        Log.e(
            "SELLANOR_TRACE",
            "App routing mode=${profile.smartRoutingMode} allowed=$allowMode forced=${forcedPackages.size} bypass=${bypassPackages.size}"
        )
        if (forcedPackages.isNotEmpty()) {
            Log.i("SellanorVpnService", "App routing forced packages=${forcedPackages.joinToString(",")}")
            Log.e("SELLANOR_TRACE", "App routing forced packages=${forcedPackages.joinToString(",")}")
        }

        if (allowMode) {
            applyAllowedApps(builder, forcedPackages)
        } else {
            applyDisallowedApps(builder, (bypassPackages + packageName).distinct())
        }
    }

    private fun sanitizeRuGuardExcludedApps(profile: Profile): List<String> {
        if (profile.ruAppGuardEnabled) return profile.excludedApps
        // With the guard off, guard-looking entries are dropped: default entries, and names
        // starting with "ru", containing ".ru." or ending in ".ru".
        return profile.excludedApps.filterNot { entry ->
            isRuGuardManagedExcludedEntry(entry)
        }
    }

    private fun isRuGuardManagedExcludedEntry(entry: String): Boolean {
        if (defaultExcludedApps.any { it.equals(entry, ignoreCase = true) }) return true
        val value = entry.trim().lowercase(Locale.getDefault())
        if (value.isEmpty()) return false
        return value.startsWith("ru") ||
            value.contains(".ru.") ||
            value.endsWith(".ru")
    }

    // Resolves each entry by installed package name first, then by application label.
    private fun resolvePackageIds(entries: List<String>): List<String> {
        if (entries.isEmpty()) return emptyList()
        val pm = packageManager
        // If the app list fails or is empty, nothing resolves.
        val installedApps = runCatching { pm.getInstalledApplications(0) }.getOrElse { emptyList() }
        if (installedApps.isEmpty()) return emptyList()

        val byPackage = installedApps.associateBy { it.packageName.trim().lowercase() }
        val byLabel = buildMap {
            installedApps.forEach { app ->
                val label = runCatching { pm.getApplicationLabel(app).toString().trim() }.getOrDefault("")
                if (label.isNotBlank()) {
                    // When two apps share a label, the first one listed keeps it.
                    putIfAbsent(label.lowercase(), app.packageName)
                }
            }
        }

        return entries.mapNotNull { entry ->
            val trimmed = entry.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            // A package-name match takes precedence over a label match.
            byPackage[trimmed.lowercase()]?.packageName
                ?: byLabel[trimmed.lowercase()]
        }.distinct()
    }

    private fun resolveInstalledTelegramPackages(): List<String> {
        val pm = packageManager
        // If listing apps fails, the result is empty and no package is matched.
        val packages = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        return packages
            .mapNotNull { info ->
                val packageName = info.packageName
                val pkgLower = packageName.lowercase(Locale.getDefault())
                // If the label can't be read it becomes empty, so only the package name decides
                // the match.
                val label = runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault("")
                val labelLower = label.lowercase(Locale.getDefault())
                val hintMatch = TELEGRAM_PACKAGE_HINTS.any { hint ->
                    pkgLower == hint || pkgLower.startsWith("$hint.")
                } || pkgLower.contains("telegram") || labelLower.contains("telegram")
                if (hintMatch) packageName else null
            }
            .distinct()
    }

    private fun collectRuPackages(): List<String> {
        val pm = packageManager
        val packages = runCatching { pm.getInstalledApplications(0) }.getOrDefault(emptyList())
        return packages
            .mapNotNull { info ->
                val label = pm.getApplicationLabel(info).toString()
                val labelLower = label.lowercase(Locale.getDefault())
                val pkgLower = info.packageName.lowercase(Locale.getDefault())
                // Matches a "ru." prefix, a ".ru" suffix or a ".ru." segment, so "ru.example.app"
                // and "com.shop.ru" both qualify.
                val ruToken = pkgLower.endsWith(".ru") ||
                    pkgLower.startsWith("ru.") ||
                    pkgLower.contains(".ru.")

                val ruLabel = labelLower.endsWith(".ru") || labelLower.startsWith("ru ")
                if (ruToken || ruLabel) info.packageName else null
            }
            .distinct()
    }

    private fun applyDisallowedApps(builder: Builder, packages: List<String>) {
        packages.forEach { packageName ->
            try {
                // A missing package is logged and skipped; the remaining packages are still
                // applied.
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                logThrottledError(
                    key = "app_not_found",
                    message = "App package not found for disallow list: $packageName",
                    error = e,
                    intervalMs = 60_000L
                )
            }
        }
    }

    private fun applyAllowedApps(builder: Builder, packages: List<String>) {
        // The service's own package is filtered out so it never lands on the allow list. Inside
        // filterNot, packageName still refers to the service, not the lambda parameter.
        packages
            .filterNot { it == packageName }
            .forEach { packageName ->
                try {
                    builder.addAllowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    logThrottledError(
                        key = "app_not_found",
                        message = "App package not found for allow list: $packageName",
                        error = e,
                        intervalMs = 60_000L
                    )
                }
            }
    }

    private fun updateNetworkProfile(capabilities: NetworkCapabilities?) {
        // Null capabilities fall back to probing the active network type.
        val newType = capabilities?.let { resolveNetworkType(it) } ?: detectActiveNetworkType()
        val baseNetwork = lastBaseNetwork ?: connectivity.activeNetwork
        val baseId = baseNetwork?.let { stableId(it) }
        handleNetworkChange(newType, baseId)
    }

    private fun handleNetworkChange(newType: ConnectionType?, baseNetworkId: Long?) {
        // Repeated callbacks for the same type and base network are ignored; null counts as a
        // value on both sides.
        if (newType == lastKnownNetworkType && baseNetworkId == lastKnownBaseNetworkId) return
        lastKnownNetworkType = newType
        lastKnownBaseNetworkId = baseNetworkId
        cachedDns = null
        syncActiveProfilePresetSnapshot()
        qualityMonitor.onNetworkChanged()
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Network changed: type=${newType?.label ?: "unknown"} base=${baseNetworkId ?: "none"}")
        serviceScope.launch {
            val current = lastSelectedServer ?: activeProfile.selectedServer ?: return@launch
            // Short pause before probing the current server.
            delay(320)
            val healthy = isServerReachableWithRetry(
                current,
                attempts = 1,
                intervalMs = 260L,
                timeoutMs = 1700,
                logFailure = false
            )
            // An unhealthy server is not replaced here. A forced reconnect can still follow below.
            if (!healthy) {
                // Keep the current tunnel instead of switching servers.
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Current server ${current.name} looks unstable after network change; keeping tunnel to avoid disruptive switch"
                )
                scheduleMultipathBoost(reason = "network-change")
            }
            // Falls back to a fixed host when the endpoint can't be resolved or is blank.
            val targetHost = resolveServerEndpoint(current)?.first?.takeIf { it.isNotBlank() } ?: "8.8.8.8"
            scheduleAutoMtuOptimization(targetHost, newType, activeMtu, force = false)
            if (_isRunning.value && !stopSessionInProgress) {
                if (isStartupInProgress()) {
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Skip network-change reconnect: startup still in progress")
                    return@launch
                }
                val ageSinceStart = if (lastSuccessfulCoreStartAt > 0L) {
                    System.currentTimeMillis() - lastSuccessfulCoreStartAt
                } else {
                    0L
                }
                // A zero start time means no recorded start, so only a start under 5 s ago blocks
                // the reconnect.
                if (lastSuccessfulCoreStartAt > 0L && ageSinceStart < 5_000L) {
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Skip network-change reconnect: tunnel not armed yet (${ageSinceStart}ms)")
                    return@launch
                }
                val now = System.currentTimeMillis()
                if (now - lastNetworkChangeReconnectAt < 4_000L) {
                    DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Skip network-change reconnect: throttled")
                    return@launch
                }
                // The timestamp is recorded before scheduling, so a second change within 4 s is
                // dropped even if this reconnect is itself skipped as a duplicate.
                lastNetworkChangeReconnectAt = now
                scheduleReconnect(
                    force = true,
                    preferRegularWhenOnLockdown = true,
                    reason = "network-change",
                    delayOverrideMs = 450
                )
            }
        }
    }

    internal fun scheduleReconnect(
        force: Boolean = false,
        preferRegularWhenOnLockdown: Boolean = false,
        reason: String = "generic",
        delayOverrideMs: Long? = null,
        avoidServerId: String? = null
    ) {
        val waitMs: Long
        // The flag is checked and set under the lock, so concurrent callers can't start two
        // reconnects. Later requests are dropped while it stays set.
        synchronized(reconnectGuard) {
            if (reconnectInProgress) {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Reconnect already in progress; skip duplicate request ($reason)"
                )
                return
            }
            reconnectInProgress = true
            reconnectJob?.cancel()
            // The wait is taken before doubling, giving backoff waits of 1000, 2000, 4000, 8000,
            // then 9000 ms from a 1000 ms start. An override leaves the backoff unchanged.
            waitMs = (delayOverrideMs ?: reconnectDelayMs).coerceAtLeast(0L)
            if (delayOverrideMs == null) {
                reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(9_000L)
            }
        }
        reconnectJob = serviceScope.launch {
            performReconnect(waitMs, force, reason, preferRegularWhenOnLockdown, avoidServerId)
        }
    }

    // Waits, then restarts on the dual pair or on the server resolveReconnectTarget picks; the
    // flag is cleared once the restart is under way, so a failed start can schedule the next one.
    private suspend fun performReconnect(
        waitMs: Long,
        force: Boolean,
        reason: String,
        preferRegularWhenOnLockdown: Boolean,
        avoidServerId: String?
    ) {
        delay(waitMs)
        val entry = lastDualEntryServer
        val exit = lastDualExitServer
        val current = lastSelectedServer ?: activeProfile.selectedServer
        if (entry != null && exit != null) {
            restartDualVpnWith(entry, exit)
        } else {
            val reachable = current != null && current.id != avoidServerId && isServerReachable(current)
            val target = resolveReconnectTarget(current, reachable, force, preferRegularWhenOnLockdown)
                ?: findReachableAlternativeServer(avoidServerId)
            DiagnosticsLogger.log(tag = TAG, message = "Reconnect ($reason) -> ${target?.displayName ?: "none"}")
            if (target != null) restartVpnWith(target) else stopVpn(clearSelection = false, disarmKillSwitch = false)
        }
        reconnectInProgress = false
    }

    private fun resolveReconnectTarget(
        current: Server?,
        currentReachable: Boolean,
        force: Boolean,
        preferRegularWhenOnLockdown: Boolean
    ): Server? {
        // The failure is recorded before any alternative is chosen.
        if (current != null && !currentReachable) {
            markServerFailure(current)
            notifyServerUnavailable(current)
        }

        if (preferRegularWhenOnLockdown && current != null && current.isLockdown()) {
            val regular = findReachableRegularServer()
            if (regular != null) {
                DiagnosticsLogger.log(
                    tag = "SellanorVpnService",
                    message = "Leaving lockdown after network change -> ${regular.displayName}"
                )
                return regular
            }
        }

        // The current server is kept only if it is reachable, the reconnect isn't forced, and it
        // wasn't auto-recommended.
        if (current != null && currentReachable && !force && !current.autoRecommended) {
            return current.also { clearRecentFailures() }
        }

        val lockdownPreferred = shouldEngageLockdown()
        val lockdown = findBestLockdownServer()
        val fallback = findFallbackServer()

        // Order is best available, then fallback, then a reachable manual current server, then
        // lockdown. The result can be null.
        return firstReachableCandidate(findBestAvailableServer(), fallback)
            ?: if (current != null && currentReachable && !current.autoRecommended) current
            else {
                if (lockdownPreferred && lockdown != null) notifyLockdownFallback(lockdown)
                lockdown
            }
    }

    private fun firstReachableCandidate(vararg candidates: Server?): Server? {
        val seen = HashSet<String>()
        for (candidate in candidates) {
            if (candidate == null) continue
            // Skips a server already probed under the same id.
            if (!seen.add(candidate.id)) continue
            if (isServerReachable(candidate)) return candidate
        }
        return null
    }

    private fun findReachableRegularServer(): Server? {
        val regularServers = resolveConnectionCandidatePool()
            .filter { it.isEnabled && !it.isLockdown() && it.vless != null }
        if (regularServers.isEmpty()) return null

        // Available servers sort first. A ping of zero or below sorts as unknown, after every
        // measured ping. The id keeps ties deterministic.
        val ranked = regularServers
            .sortedWith(
                compareBy<Server>(
                    { !it.isAvailable },
                    { if (it.ping > 0) it.ping else Int.MAX_VALUE },
                    { it.load },
                    { it.id }
                )
            )

        // The top 10 get one retry each; the next 24 get a single 1400 ms probe, so at most 34
        // servers are probed.
        ranked.take(10).firstOrNull {
            isServerReachableWithRetry(it, attempts = 1, intervalMs = 220L, timeoutMs = 1700)
        }?.let { return it }

        return ranked.drop(10).take(24).firstOrNull {
            isServerReachable(it, 1400)
        }
    }

    private fun findReachableAlternativeServer(excludedId: String?): Server? {
        val servers = resolveConnectionCandidatePool()
            .filter { it.isEnabled && it.vless != null && it.id != excludedId }
        if (servers.isEmpty()) return null

        // Lockdown servers rank after regular ones, and only the first 8 are probed.
        val ranked = servers
            .sortedWith(
                compareBy<Server>(
                    { !it.isAvailable },
                    { it.isLockdown() },
                    { if (it.ping > 0) it.ping else Int.MAX_VALUE },
                    { it.load },
                    { it.id }
                )
            )

        return ranked.take(8).firstOrNull { isServerReachable(it) }
    }

    fun normalizeReconnectCandidate(server: Server?): Server? {
        if (server == null) return null
        if (!server.isEnabled || server.id.isBlank()) return null
        val vless = server.vless ?: return null
        // An empty or blank vless host falls back to the server's ipAddress.
        val host = vless.host.orEmpty().ifBlank { server.ipAddress.orEmpty() }
        if (host.isBlank()) return null
        if (vless.port !in 1..65535) return null
        val protocol = vless.protocol?.trim()?.lowercase(Locale.US)
        val credential = when {
            // These protocols authenticate by password only; others use userId and fall back to
            // password.
            protocol in setOf("shadowsocks", "trojan", "hysteria2", "ss", "hy2") -> vless.password.orEmpty()
            else -> (vless.userId?.takeIf { it.isNotBlank() } ?: vless.password).orEmpty()
        }
        if (credential.isBlank()) return null
        // Returns the same instance when the host needs no substitution; otherwise a copy carries
        // the fallback host.
        if (host == vless.host) return server
        return server.copy(vless = vless.copy(host = host))
    }

    fun restartVpnWith(server: Server) {
        val target = normalizeReconnectCandidate(server)
        if (target == null) {
            DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "Skip restart: invalid server target ${server.id}")
            return
        }
        val result = runCatching {
            selectSingleServer(target)
            stopActiveSession(
                keepService = true,
                keepTun = activeProfile.isKillSwitchEnabled
            )
            // Failures are cleared before the new session starts, so a restart resets the lockdown
            // counter.
            clearRecentFailures()
            startVpn { buildConfigForServer(target) }
        }
        result.onFailure { throwable ->
            DiagnosticsLogger.log(LogLevel.ERROR, "SellanorVpnService", "Auto server switch failed for ${target.displayName}", throwable)
            // Keeps the selection and leaves the kill switch armed after a failed switch.
            stopVpn(clearSelection = false, disarmKillSwitch = false)
        }
    }

    private fun restartDualVpnWith(entry: Server, exit: Server) {
        selectDualServers(entry, exit)
        stopActiveSession(
            keepService = true,
            keepTun = activeProfile.isKillSwitchEnabled
        )
        clearRecentFailures()
        startVpn { createDualVlessConfig(entry, exit) }
    }

    internal fun isServerReachable(
        server: Server,
        timeoutMs: Int = 2500,
        logFailure: Boolean = true
    ): Boolean {
        val host = server.vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        // A missing or non-positive port falls back to 443.
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isBlank()) return false
        // Caller timeouts are clamped to 600..3500 ms, e.g. 5000 becomes 3500; the defaults 2500,
        // 1800 and 1700 pass unchanged.
        val safeTimeout = timeoutMs.coerceIn(600, 3500)
        return runCatching {
            createBypassSocket().use { socket ->
                socket.soTimeout = safeTimeout
                socket.connect(InetSocketAddress(host, port), safeTimeout)
            }
            true
        }.onFailure {
            if (logFailure) {
                // The shared key limits these log entries to one per 120 seconds for all hosts.
                logThrottledError("server_reachability", "Reachability check failed for $host:$port", it, 120_000L)
            }
        }.getOrDefault(false)
    }

    internal fun isServerReachableWithRetry(
        server: Server,
        attempts: Int = 1,
        intervalMs: Long = 240L,
        timeoutMs: Int = 1800,
        logFailure: Boolean = true
    ): Boolean {
        // attempts counts retries after the first probe, so attempts = 1 gives 2 probes; the floor
        // keeps at least one probe for zero or negative input.
        val maxAttempts = (attempts + 1).coerceAtLeast(1)
        repeat(maxAttempts) { index ->
            if (isServerReachable(server, timeoutMs = timeoutMs, logFailure = logFailure)) return true
            // Sleeps only between probes, never after the last one.
            if (index < maxAttempts - 1 && intervalMs > 0) {
                try {
                    Thread.sleep(intervalMs)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag for callers and gives up rather than probing
                    // again.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        return false
    }

    private fun isRussian(server: Server): Boolean {
        return server.resolvedCountryCode.equals("RU", ignoreCase = true)
    }

    private fun isLockdownLike(server: Server?): Boolean = server != null && isLockdown(server)

    fun selectBestByQuality(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        return pool
            .mapNotNull { server ->
                val score = serverQualityScore(server) ?: return@mapNotNull null
                server to score
            }
            .minByOrNull { it.second }
            ?.first
    }

    fun selectBestByQualityPreferNonRu(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        val nonRu = pool.filterNot { isRussian(it) }
        // Non-RU servers are tried first; the RU pool is built only when the pool holds any RU
        // server.
        val ru = if (nonRu.size == pool.size) emptyList() else pool.filter { isRussian(it) }
        for (candidatePool in listOf(nonRu, ru)) {
            val selected = selectBestByQuality(candidatePool)
            if (selected != null) return selected
        }
        return null
    }

    fun resolveConnectionCandidatePool(): List<Server> {
        val saved = activeProfile.savedServers.filter { it.isEnabled && !it.autoRecommended }
        val selected = listOfNotNull(activeProfile.selectedServer).filter { it.isEnabled && !it.autoRecommended }
        // On duplicate ids the saved entry wins over the selected one.
        val merged = (saved + selected).distinctBy { it.id }
        if (merged.isNotEmpty()) return merged
        return ServerCatalog.getFeaturedServers().filter { it.isEnabled && !it.autoRecommended }
    }

    private fun findFallbackServer(): Server? {
        val saved = activeProfile.savedServers
            .filter { it.vless != null && it.isEnabled && !it.autoRecommended }
        val selected = listOfNotNull(activeProfile.selectedServer)
            .filter { it.vless != null && it.isEnabled && !it.autoRecommended }
        // The selected server is considered only when no saved server qualifies.
        val candidates = if (saved.isNotEmpty()) saved else selected
        if (candidates.isEmpty()) return null

        // Order of preference: regular, then restricted non-lockdown, then lockdown servers.
        val regular = candidates.filterNot { isLockdown(it) || isRestrictedNetwork(it) }
        val restricted = candidates.filter { !isLockdown(it) && isRestrictedNetwork(it) }
        selectBestByQualityPreferNonRu(regular)?.let { return it }
        selectBestByQualityPreferNonRu(restricted)?.let { return it }
        return selectBestByQuality(candidates.filter { isLockdown(it) })
    }

    fun pickBestByPing(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        return pool.minWithOrNull(
            compareBy<Server> { if (it.ping > 0) it.ping else Int.MAX_VALUE }
                .thenBy { !it.isAvailable }
                .thenBy { it.load }
                .thenBy { it.id }
        )
    }

    private fun findBestAvailableServer(): Server? {
        val availablePool = resolveConnectionCandidatePool().filter { it.isAvailable && it.ping > 0 }
        val nonLockdown = availablePool.filterNot { isLockdown(it) }
        return pickBestByPing(if (nonLockdown.isNotEmpty()) nonLockdown else availablePool)
    }

    private fun markServerFailure(server: Server) {
        if (server.id.isBlank()) return
        synchronized(recentFailedServers) {
            recentFailedServers.addLast(server.id)
            // Keeps only the five most recent failure ids; repeated failures of one server each
            // count, so one server can fill the window.
            if (recentFailedServers.size > 5) {
                recentFailedServers.removeFirst()
            }
        }
    }

    private fun clearRecentFailures() {
        synchronized(recentFailedServers) {
            recentFailedServers.clear()
        }
    }

    private fun shouldEngageLockdown(): Boolean {
        synchronized(recentFailedServers) {
            // Lockdown engages once the window is full, i.e. after five failures with no clearing
            // restart in between.
            return recentFailedServers.size >= 5
        }
    }

    private fun findBestLockdownServer(): Server? {
        val pool = resolveConnectionCandidatePool()
            .filter { isLockdown(it) && !it.autoRecommended }
        val featuredPool = ServerCatalog.getFeaturedServers()
            .filter { it.isEnabled && isLockdown(it) && !it.autoRecommended }
        val merged = (pool + featuredPool).distinctBy { it.id }
        if (merged.isEmpty()) return null

        val measured = merged.map { server ->
            val storedPing = server.ping.takeIf { it > 0 }
            // Stored ping is used when positive; otherwise latency is measured, and an
            // unmeasurable server sorts last.
            val latency = storedPing ?: measureLockdownLatency(server) ?: Int.MAX_VALUE
            server to latency
        }.sortedBy { it.second }

        // Try a short list of low-latency candidates and pick the first one that actually connects.
        val connectCandidate = measured
            .take(8)
            .firstOrNull { (server, _) ->
                isServerReachableWithRetry(server, attempts = 1, intervalMs = 160L, timeoutMs = 1700, logFailure = false)
            }
        if (connectCandidate != null) return connectCandidate.first

        // If none of the nearest candidates responded, fall back to the measured minimum.
        val fallback = measured.firstOrNull { it.second < Int.MAX_VALUE }?.first ?: measured.firstOrNull()?.first
        if (fallback != null) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "SellanorVpnService",
                "No reachable lockdown server from probe; using best fallback ${fallback.displayName}"
            )
        }
        return fallback
    }

    private suspend fun pickLowestLatencyServer(
        usageTypeHint: ConnectionType? = null,
        current: Server? = null
    ): Server? = withContext(Dispatchers.IO) {
        // With no current server every candidate is kept.
        pickBestByPing(resolveConnectionCandidatePool().filter { it.id != current?.id })
    }

    /**
     * Watchdog loop that exits once _isRunning turns false. A missing server counts as a failed
     * check. Three failed checks in a row are needed before acting. Even then, it notifies and
     * schedules a multipath boost but leaves the tunnel up.
     */
    fun startReachabilityMonitor() {
        reachabilityJob?.cancel()
        reachabilityFailureStreak = 0
        reachabilityJob = serviceScope.launch {
            while (_isRunning.value) {
                // Checks every 6 minutes, or every 12 in power-save mode, so three failures take
                // at least 18 or 36 minutes.
                delay(if (powerManager.isPowerSaveMode) 12 * 60_000L else 6 * 60_000L)
                val server = lastSelectedServer ?: activeProfile.selectedServer
                val ok = server != null && isServerReachable(server)
                if (ok) {
                    reachabilityFailureStreak = 0
                    continue
                }

                reachabilityFailureStreak += 1
                if (reachabilityFailureStreak < 3) {
                    continue
                }

                val now = System.currentTimeMillis()
                // At most one action per 15 minutes. The streak is not reset here, so once
                // throttling lifts, the next failure can act straight away.
                val throttled = now - lastReachabilityRestartAt < 15 * 60_000L
                if (throttled) {
                    continue
                }

                reachabilityFailureStreak = 0
                lastReachabilityRestartAt = now
                if (server != null) {
                    notifyServerUnavailable(server, "Reachability degraded (auto-restart disabled for stability)")
                }
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Reachability degraded; keeping current tunnel to avoid disruptive restart"
                )
                scheduleMultipathBoost("reachability")
            }
        }
    }

    /**
     * Runs every 45 minutes, 60 on low-end devices, or 120 in power-save mode. It runs only on
     * unmetered networks with the battery not low.
     */
    internal fun scheduleLatencyWork() {
        val interval = if (powerManager.isPowerSaveMode) {
            120L
        } else if (isLowEndDevice) {
            60L
        } else {
            45L
        }
        val request = PeriodicWorkRequestBuilder<LatencySyncWorker>(interval, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        // UPDATE changes the existing "latency_sync" work in place instead of queueing a second
        // copy.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "latency_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancelLatencyWork() {
        // The name must match the one used when scheduling, or nothing is cancelled.
        WorkManager.getInstance(applicationContext).cancelUniqueWork("latency_sync")
    }

    /**
     * Runs every 90 minutes, 120 on low-end devices, or 240 in power-save mode, on any connected
     * network.
     */
    internal fun schedulePingWork() {
        val interval = if (powerManager.isPowerSaveMode) {
            240L
        } else if (isLowEndDevice) {
            120L
        } else {
            90L
        }
        val request = PeriodicWorkRequestBuilder<PingSweepWorker>(interval, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "ping_sweep",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancelPingWork() {
        WorkManager.getInstance(applicationContext).cancelUniqueWork("ping_sweep")
    }

    /**
     * Runs every 8 hours, 12 on low-end devices, or 24 in power-save mode.
     */
    fun scheduleSubscriptionWork() {
        val interval = if (powerManager.isPowerSaveMode) {
            24L
        } else if (isLowEndDevice) {
            12L
        } else {
            8L
        }
        val request = PeriodicWorkRequestBuilder<SubscriptionSyncWorker>(interval, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "subscription_sync",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun cancelSubscriptionWork() {
        WorkManager.getInstance(applicationContext).cancelUniqueWork("subscription_sync")
    }

    private fun measureLockdownLatency(server: Server): Int? {
        // Uses the vless host when it is non-blank, otherwise the server IP. A missing or
        // non-positive port falls back to 443.
        val host = server.vless?.host?.ifBlank { server.ipAddress } ?: server.ipAddress
        val port = server.vless?.port?.takeIf { it > 0 } ?: 443
        if (host.isBlank()) return null

        var tcpError: Exception? = null
        val start = System.currentTimeMillis()
        try {
            createBypassSocket().use { socket ->
                socket.soTimeout = 2500
                socket.connect(InetSocketAddress(host, port), 2500)
            }
            // Connect time is clamped to at least 1 ms, so a successful probe never returns 0.
            return (System.currentTimeMillis() - start).coerceAtLeast(1L).toInt()
        } catch (error: Exception) {
            tcpError = error
        }

        // TCP probe failed; fall back to a system ping
        val pingMs = PingUtils.systemPing(host, 1800)
        if (pingMs >= 0L) {
            return pingMs.toInt()
        }

        // Logs the TCP failure, not the ping failure, at most once per minute under this key.
        logThrottledError(
            key = "lockdown_latency",
            message = "Lockdown latency probe failed for $host:$port",
            error = tcpError,
            intervalMs = 60_000L
        )
        return null
    }

    private fun serverQualityScore(server: Server): Int? {
        val endpointReachable = resolveServerEndpoint(server) != null
        if (!endpointReachable) return null

        val tracker = qualityMonitor.trackerFor(server)
        // A tracked server uses its rolling average. A live probe runs only when no tracker
        // exists, and a failed probe yields null.
        val measuredLatency = if (tracker != null) {
            tracker.rollingAverage.toInt()
        } else {
            measureLockdownLatency(server) ?: return null
        }
        val jitter = tracker?.rollingJitter?.toInt() ?: 0
        val loadPenalty = server.load.coerceAtLeast(0) / 2
        // Score is latency plus jitter plus half the load. For example, 80 + 10 + 30/2 = 105.
        // Negative load counts as 0, and the floor keeps a negative jitter from pulling the score
        // below the latency.
        return (measuredLatency + jitter + loadPenalty).coerceAtLeast(measuredLatency)
    }

    private fun notifyLockdownFallback(server: Server) {
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = "Lockdown fallback -> ${server.name}")
    }

    private fun notifyServerUnavailable(server: Server, reason: String? = null) {
        val strings = stringsForLanguage(activeProfile.languageCode).main
        val message = String.format(strings.serverUnavailableMessage, server.displayName)
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", reason ?: message)
        postEventNotification(
            EventNotificationSpec(
                2,
                3,
                strings.serverUnavailableTitle,
                message,
                1,
                false,
                EVENT_SERVER_UNAVAILABLE_VIBRATION
            )
        )
    }

    fun notifyServerFound(server: Server) {
        val strings = stringsForLanguage(activeProfile.languageCode).main
        // A missing or non-positive ping is shown as the localized unknown text.
        val pingText = server.ping?.takeIf { it > 0 }?.let { "$it ms" } ?: strings.pingUnknown
        val message = String.format(strings.serverFoundMessage, server.displayName, pingText)
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = message)
        postEventNotification(
            EventNotificationSpec(
                3,
                4,
                strings.serverFoundTitle,
                message,
                -1,
                true
            )
        )
    }

    /**
     * IDs 2 and 3 are the first values passed in the server-unavailable and server-found
     * notification specs.
     */
    private fun clearEventNotifications() {
        val manager = notificationManager
        manager.cancel(2)
        manager.cancel(3)
        manager.cancel(42)
    }

    fun detectActiveNetworkType(): ConnectionType? {
        val activeNetwork = connectivity.activeNetwork ?: return null
        val caps = connectivity.getNetworkCapabilities(activeNetwork) ?: return null
        // Inside our tunnel, the VPN network rarely names a Wi-Fi or cellular transport. So the
        // last base network is used when it still has internet, and otherwise the last known type.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // While our own tunnel is active, prefer the underlying base network's capabilities
            val underlying = lastBaseNetwork?.let { baseNetwork ->
                connectivity.getNetworkCapabilities(baseNetwork)?.takeIf { base ->
                    base.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            } ?: caps
            return resolveNetworkType(underlying) ?: lastKnownNetworkType
        }
        return resolveNetworkType(caps) ?: lastKnownNetworkType
    }

    private fun resolveNetworkType(capabilities: NetworkCapabilities): ConnectionType? = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
        // Ethernet is reported as WORK.
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.WORK
        else -> null
    }

    private fun createSingBoxConfig(server: Server): String {
        // An empty string means no usable config, because the primary server could not be
        // normalized.
        val primary = normalizeServerForConfig(server, "primary") ?: return ""
        var profile = applyRuntimeDpiState(effectiveProfile())
        val pool = resolveParallelServerPool(profile)
        val rawMappings = if (isParallelRoutingEnabled(profile)) profile.parallelAppMappings else emptyMap()
        // Mappings are resolved against the current pool. The profile is copied only when they
        // differ, so the config builder sees only mappings it can satisfy.
        val mappings = resolveParallelAppMappings(rawMappings, pool)
        if (mappings != profile.parallelAppMappings) {
            profile = profile.copy(parallelAppMappings = mappings)
        }
        val parallelServers = if (mappings.isNotEmpty()) {
            val neededIds = mappings.values.distinct()
            // Only servers referenced by some mapping are included. Servers that fail
            // normalization are dropped without a log entry.
            pool.filter { it.id in neededIds }.mapNotNull { normalizeServerForConfig(it, "parallel") }
        } else {
            emptyList()
        }
        if (rawMappings.isNotEmpty()) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Parallel routing: raw=${rawMappings.size} resolved=${mappings.size} servers=${parallelServers.size}"
            )
        }
        logDpiRoutingPlan(profile, core = "singbox")

        return SingBoxConfigBuilder(
            context = applicationContext,
            profile = profile,
            dpiSocksPort = activeDpiSocksPort
        ).build(
            server = primary,
            parallelServers = parallelServers,
            mtu = activeMtu,
            ipv6Enabled = shouldCaptureIpv6()
        )
    }

    private fun logDpiRoutingPlan(profile: Profile, core: String) {
        if (!isDpiEnabledForRuntime(profile)) {
            return
        }

        val includePackages = resolvePackageIds(profile.dpiSelectedApps)
        val fullDomainList = buildRuntimeDpiDomainList(profile)
        // In LEGACY_SELECTED mode, media rules are listed separately and removed from the domain
        // count.
        val mediaDirectRules = if (profile.dpiMode == DpiMode.LEGACY_SELECTED) {
            fullDomainList.filter { isYoutubeMediaDpiRule(it) }
        } else {
            emptyList()
        }
        val includeDomains = if (mediaDirectRules.isNotEmpty()) {
            fullDomainList.filterNot { it in mediaDirectRules }
        } else {
            fullDomainList
        }
        // With no apps, domains or media rules there is nothing to report, except in
        // DPI_THEN_VPN_ALL mode.
        if (includePackages.isEmpty() && includeDomains.isEmpty() && mediaDirectRules.isEmpty() &&
            profile.dpiMode != DpiMode.DPI_THEN_VPN_ALL
        ) {
            return
        }

        val dpiActive = activeDpiSocksPort != null
        // TCP is labelled as going through the DPI socks outbound only while a local socks port is
        // active.
        val tcpOutbound = if (dpiActive) "dpi-socks" else "proxy-fallback"
        val mediaDirectLabel = mediaDirectRules
            .takeIf { it.isNotEmpty() }
            ?.let { " media-direct=${it.size}[${previewEntries(it)}]" }
            .orEmpty()
        val summary = "DPI route[$core]: mode=${profile.dpiMode} socks=${activeDpiSocksPort ?: "none"} " +
            "tcp->$tcpOutbound apps=${includePackages.size}[${previewEntries(includePackages)}] " +
            "domains=${includeDomains.size}[${previewEntries(includeDomains)}]$mediaDirectLabel"
        DiagnosticsLogger.log(tag = "SellanorVpnService", message = summary)
        Log.e("SELLANOR_TRACE", summary)
    }

    /**
     * Shows at most maxItems entries and a count of the rest. Six entries give "a,b,c,d,+2"; an
     * empty list gives "-".
     */
    private fun previewEntries(entries: List<String>, maxItems: Int = 4): String {
        if (entries.isEmpty()) return "-"
        val preview = entries.take(maxItems).joinToString(",")
        val remaining = entries.size - maxItems
        return if (remaining > 0) "$preview,+$remaining" else preview
    }

    private data class DnsSettings(
        val wifiDns: String = "AUTO",
        val mobileDns: String = "AUTO"
    )

    /**
     * Being a data class with a LongArray, equals and hashCode compare vibratePattern by
     * reference, not by content.
     */
    private data class EventNotificationSpec(
        val notificationId: Int,
        val requestCode: Int,
        val title: String,
        val message: String,
        val priority: Int,
        val silent: Boolean,
        val vibratePattern: LongArray? = null
    )

    private data class CoreSocksRuntime(
        val port: Int = SOCKS_PORT,
        val credentials: LanProxyCredentials? = null
    )

    private data class DpiRuntimeState(
        val enabled: Boolean,
        val mode: DpiMode,
        val apps: List<String>,
        val domains: List<String>
    )

    internal data class GhostRequestTarget(
        val url: String,
        val referer: String? = null
    )

    internal data class GhostRequestHeaders(
        val userAgent: String,
        val accept: String,
        val acceptLanguage: String
    )

    /**
     * The delay, byte and burst bounds each give a min and max range.
     */
    internal data class GhostingPlan(
        val minDelayMs: Long,
        val maxDelayMs: Long,
        val minBytes: Int,
        val maxBytes: Int,
        val minBursts: Int,
        val maxBursts: Int
    )

    private data class LatencyTracker(
        val samples: ArrayDeque<Int> = ArrayDeque(),
        var rollingAverage: Float = 0f,
        var rollingJitter: Float = 0f
    ) {
        /**
         * Keeps only the six most recent samples, so average and jitter cover a sliding window;
         * e.g. 10, 20, 15 gives average 15 and jitter 7.5.
         */
        fun record(value: Int) {
            samples.addLast(value)
            if (samples.size > 6) samples.removeFirst()
            rollingAverage = samples.average().toFloat()
            rollingJitter = calculateJitter()
        }

        // Mean absolute difference between consecutive samples.
        private fun calculateJitter(): Float {
            // Fewer than two samples have no consecutive pair, so jitter is zero instead of
            // dividing by zero.
            if (samples.size < 2) return 0f
            var previous = samples.first()
            var total = 0
            samples.drop(1).forEach { sample ->
                total += abs(sample - previous)
                previous = sample
            }
            // Divides by the number of pairs, not samples; the integer total is converted first so
            // the fraction is kept.
            return total.toFloat() / (samples.size - 1)
        }
    }

    private data class MtuProbe(
        val mtu: Int,
        val avgRttMs: Double?,
        val lossPct: Int
    )

    private data class NotificationActionLabels(
        val pause: String,
        val resume: String,
        val paused: String,
        val lockdown: String,
        val returnToRegular: String
    )

    private data class NotificationPauseSnapshot(
        val profile: Profile,
        val server: Server?,
        val entry: Server?,
        val exit: Server?
    )

    private data class RuPauseSnapshot(
        val profile: Profile,
        val server: Server?,
        val entry: Server?,
        val exit: Server?
    )

    private data class SocksAuthConfig(
        val mode: String,
        val accounts: List<io.sellanor.sellanor.data.LanProxyCredentials> = emptyList()
    ) {
        companion object {
            val NoAuth = SocksAuthConfig(mode = "noauth")
            /**
             * Password mode always carries exactly one account.
             */
            fun password(credentials: io.sellanor.sellanor.data.LanProxyCredentials) =
                SocksAuthConfig(mode = "password", accounts = listOf(credentials))
        }
    }

    /**
     * Timestamp is taken at construction; total starts at -1 unless given.
     */
    private data class TrafficSnapshot(
        val total: Long = -1L,
        val timestamp: Long = System.currentTimeMillis()
    )
}
