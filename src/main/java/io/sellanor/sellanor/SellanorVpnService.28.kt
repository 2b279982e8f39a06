package io.sellanor.sellanor

import android.net.VpnService
import io.sellanor.sellanor.data.LanProxyCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SellanorVpnService : VpnService() {
    private enum class CheckpointStatus(val prefix: String, val level: LogLevel) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    companion object {
        /**
         * Held in the companion object, this state is shared by every service instance in the
         * process.
         */
        private val _isRunning = MutableStateFlow(false)
        private val _sessionUsage = MutableStateFlow(SessionUsage())
        private val _connectedServer = MutableStateFlow<Server?>(null)

        /**
         * Callers get read-only views, so only this class can emit new values.
         */
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
        val sessionUsage: StateFlow<SessionUsage> = _sessionUsage.asStateFlow()
        val connectedServer: StateFlow<Server?> = _connectedServer.asStateFlow()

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
        val port: Int = 10808,
        val credentials: LanProxyCredentials? = null
    )

    private data class DpiRuntimeState(
        val enabled: Boolean,
        val mode: DpiMode,
        val apps: List<String>,
        val domains: List<String>
    )

    private data class GhostRequestTarget(
        val url: String,
        val referer: String? = null
    )

    private data class GhostRequestHeaders(
        val userAgent: String,
        val accept: String,
        val acceptLanguage: String
    )

    /**
     * The delay, byte and burst bounds each give a min and max range.
     */
    private data class GhostingPlan(
        val minDelayMs: Long,
        val maxDelayMs: Long,
        val minBytes: Int,
        val maxBytes: Int,
        val minBurst: Int,
        val maxBurst: Int
    )
}
