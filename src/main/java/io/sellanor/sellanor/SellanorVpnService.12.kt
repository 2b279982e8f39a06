package io.sellanor.sellanor

import android.net.VpnService
import io.sellanor.sellanor.vpn.TrafficShaper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random

class SellanorVpnService : VpnService() {

    companion object {
        private val DYNAMIC_MIMICRY_FINGERPRINTS = listOf(
            "chrome_auto", "chrome_120", "chrome_132", "firefox_auto", "firefox_120", 
            "firefox_132", "safari_auto", "safari_17", "ios_auto", "ios_17", "android_10_12_12_2"
        )

        internal val _isRunning = MutableStateFlow(false)

        private val _sessionUsage = MutableStateFlow(SessionUsage())
    }

    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Reusable TrafficShaper instance.
    private val trafficShaper = TrafficShaper()
    // A negative total marks that no sample has been taken yet.
    private var trafficSnapshot = TrafficSnapshot(-1L, 0L)
    @Volatile internal var stopSessionInProgress: Boolean = false

    internal suspend fun performGhostingBurst(plan: GhostingPlan, requireRunning: Boolean = true) {
        val requests = randomInt(plan.minBurst, plan.maxBurst)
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
        sendGhostRequestBlock(payloadBytes, requireRunning)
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
        langHint = listOf(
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

    private var dynamicMimicryConfig: io.sellanor.sellanor.vpn.DynamicMimicryConfig? = null
    private var dynamicMimicryJob: Job? = null

    internal fun startDynamicMimicry(profile: Profile) {
        // The old rotation job is cancelled first, so disabling the feature also stops rotation.
        dynamicMimicryJob?.cancel()
        if (!profile.dynamicMimicryEnabled || isLowEndDevice()) {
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
        if (!profile.dynamicMimicryEnabled || isLowEndDevice()) {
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
            awgPacketMode = packetMode,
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
}
