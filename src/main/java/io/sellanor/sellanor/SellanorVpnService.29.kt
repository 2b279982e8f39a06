package io.sellanor.sellanor

import android.net.VpnService
import java.util.ArrayDeque
import kotlin.math.abs

// Nested helper types: latency and MTU probe state, pause snapshots,
// SOCKS authentication settings, startup checkpoints and traffic counters.
class SellanorVpnService : VpnService() {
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

    /**
     * Timestamp is taken at construction; total starts at -1 unless given.
     */
    private data class TrafficSnapshot(
        val total: Long = -1L,
        val timestamp: Long = System.currentTimeMillis()
    )

}
