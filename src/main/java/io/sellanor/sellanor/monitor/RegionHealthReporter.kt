/*
 * Sends region problem reports as JSON to a monitoring endpoint and offers a quick reachability
 * probe whose result callers can pass to report as internetAvailable. report joins the problems
 * into a signature and skips sending when that signature was accepted within ten minutes. It also
 * skips a signature that failed with a transient network error within the last three minutes. The
 * volatile fields hold this throttle state across calls. A send gets up to three attempts with
 * growing delays, and the two transient log messages are each limited to once per five minutes.
 */
package io.sellanor.sellanor.monitor

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import io.sellanor.sellanor.network.HttpClientProvider
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object RegionHealthReporter {

    private const val ENDPOINT = "https://monitoring.vpnapp.example/api/region-issues"
    /**
     * Intervals in milliseconds: 10 * 60 * 1000 is ten minutes, 3 * 60 * 1000 is three minutes and
     * 5 * 60 * 1000 is five minutes.
     */
    private const val REPORT_INTERVAL_MS = 10 * 60 * 1000L
    private const val TRANSIENT_FAILURE_BACKOFF_MS = 3 * 60 * 1000L
    private const val TRANSIENT_LOG_COOLDOWN_MS = 5 * 60 * 1000L
    /**
     * Total attempts per report, counting the first, so attempts 0, 1 and 2.
     */
    private const val REPORT_RETRY_COUNT = 3

    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    /**
     * Signature and time of the last report the server accepted; together they suppress identical
     * reports for REPORT_INTERVAL_MS.
     */
    @Volatile
    private var lastSignature: String = ""
    @Volatile
    private var lastReportAt: Long = 0L
    /**
     * Signature and time of the last report that ended in a transient network error, used for the
     * shorter backoff.
     */
    @Volatile
    private var lastTransientFailedAt: Long = 0L
    @Volatile
    private var lastTransientFailedSignature: String = ""
    /**
     * Separate cooldown clocks for the two transient log messages, checked and updated under
     * synchronized(this).
     */
    @Volatile
    private var lastTransientRetryLogAt: Long = 0L
    @Volatile
    private var lastTransientFailureLogAt: Long = 0L

    /**
     * Issues a GET to a probe URL on a client derived from the shared one with a 7 second call
     * timeout, so a slow network yields false instead of hanging.
     */
    suspend fun isInternetReachable(): Boolean = withContext(Dispatchers.IO) {
        val probeClient = HttpClientProvider.client().newBuilder()
            .callTimeout(7, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url("https://www.gstatic.com/generate_204")
            .get()
            .header("Cache-Control", "no-cache")
            .build()
        // Any exception, whether DNS, connect or timeout, becomes false; a received 2xx answer,
        // including the expected 204, becomes true.
        return@withContext runCatching {
            FirebasePerfOkHttpClient.execute(probeClient.newCall(request)).use { response ->
                response.isSuccessful || response.code == 204
            }
        }.getOrDefault(false)
    }

    suspend fun report(
        context: Context,
        problems: List<RegionProblem>,
        internetAvailable: Boolean
    ) {
        // Nothing is sent for an empty list or when the caller reports no internet, and neither
        // case touches the throttle state.
        if (problems.isEmpty() || !internetAvailable) return

        val nowMillis = System.currentTimeMillis()
        // Order matters: problems with signatures A and B give "A;B", while B then A gives "B;A"
        // and count as a different report.
        val signature = problems.joinToString(";") { it.signature }
        // Example: the same signature accepted 4 minutes ago is skipped, while one accepted 11
        // minutes ago is sent again.
        if (signature == lastSignature && nowMillis - lastReportAt < REPORT_INTERVAL_MS) return
        // After a transient failure the same report waits three minutes; a changed signature is
        // sent at once.
        if (
            signature == lastTransientFailedSignature &&
            nowMillis - lastTransientFailedAt < TRANSIENT_FAILURE_BACKOFF_MS
        ) {
            return
        }

        // The timestamp is the wall-clock time taken before the throttle checks, and each problem
        // carries its servers nested with coordinates, ping and availability.
        val payload = buildJsonObject {
            put("timestamp", nowMillis)
            put("package_name", context.packageName)
            put(
                "region_problems",
                buildJsonArray {
                    problems.forEach { problem ->
                        add(
                            buildJsonObject {
                                put("region_code", problem.regionCode)
                                put("region_name", problem.regionName)
                                put("severity", problem.severity.name)
                                put("description", problem.description)
                                put("centroid_lat", problem.centroidLat)
                                put("centroid_lon", problem.centroidLon)
                                put(
                                    "servers",
                                    buildJsonArray {
                                        problem.servers.forEach { server ->
                                            add(
                                                buildJsonObject {
                                                    put("id", server.id)
                                                    put("name", server.displayName)
                                                    put("lat", server.latitude)
                                                    put("lon", server.longitude)
                                                    put("ping", server.ping)
                                                    put("available", server.isAvailable)
                                                }
                                            )
                                        }
                                    }
                                )
                            }
                        )
                    }
                }
            )
        }

        // Per-report client built from the shared one with tighter timeouts: 8 seconds to connect,
        // 10 per read and 12 for the whole call.
        val monitoringClient = HttpClientProvider.client().newBuilder()
            .callTimeout(12, TimeUnit.SECONDS)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        val requestBody = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(ENDPOINT)
            .post(requestBody)
            .header("User-Agent", "Sellanor/monitor")
            .header("Cache-Control", "no-cache")
            .build()

        // The blocking execute and Thread.sleep run on the IO dispatcher rather than on the
        // caller's thread.
        withContext(Dispatchers.IO) {
            var lastError: Throwable? = null
            for (attempt in 0 until REPORT_RETRY_COUNT) {
                if (attempt > 0) {
                    // Linear backoff: the second attempt waits 600 ms and the third 1200 ms, so
                    // three failures spend 1.8 seconds sleeping plus their timeouts.
                    val retryDelayMs = attempt * 600L
                    // runCatching swallows an interruption of the sleep, so the loop goes on to
                    // the next attempt.
                    runCatching { Thread.sleep(retryDelayMs) }
                }
                val result = runCatching {
                    // use closes the response, and logResponse runs for every HTTP answer,
                    // successful or not.
                    FirebasePerfOkHttpClient.execute(monitoringClient.newCall(request)).use { response ->
                        logResponse(response, problems.size)
                        response.isSuccessful
                    }
                }
                // Any HTTP answer ends the loop. A 2xx records the signature and resets the
                // transient failure state. A non-2xx returns without another attempt and changes
                // no state.
                if (result.isSuccess) {
                    if (result.getOrDefault(false)) {
                        lastSignature = signature
                        lastReportAt = System.currentTimeMillis()
                        lastTransientFailedSignature = ""
                        lastTransientFailedAt = 0L
                    }
                    return@withContext
                }

                // Only exceptions reach here, and each one leads to another attempt until the
                // count runs out. canRetry decides only whether the DNS retry message is logged,
                // which never happens on the last attempt.
                lastError = result.exceptionOrNull()
                // Only DNS failures (directly or as the cause) are worth logging as a retry
                val canRetry = attempt < REPORT_RETRY_COUNT - 1 &&
                    (lastError is UnknownHostException || lastError?.cause is UnknownHostException)
                if (canRetry) {
                    logTransientDnsRetry(attempt + 1, lastError)
                }
            }

            // After the final failed attempt, a transient error starts the three-minute backoff
            // for this signature and is logged under cooldown; any other error is logged as a
            // warning each time, with no backoff.
            lastError?.let { error ->
                if (error.isTransientNetworkError()) {
                    lastTransientFailedSignature = signature
                    lastTransientFailedAt = System.currentTimeMillis()
                    logTransientFailure(error)
                } else {
                    DiagnosticsLogger.log(LogLevel.WARN, "RegionHealthReporter", "Reporting failed", error)
                }
            }
        }
    }

    /**
     * Logs the outcome of each received response with its HTTP code, at INFO for 2xx and at WARN
     * otherwise.
     */
    private fun logResponse(response: Response, regionCount: Int) {
        if (response.isSuccessful) {
            DiagnosticsLogger.log(
                LogLevel.INFO,
                "RegionHealthReporter",
                "Reported $regionCount region problems (code=${response.code})",
            )
        } else {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "RegionHealthReporter",
                "Reporting denied (${response.code})",
            )
        }
    }

    private fun logTransientDnsRetry(attempt: Int, error: Throwable?) {
        val now = System.currentTimeMillis()
        // Check and update happen together under the lock, so two concurrent reports cannot both
        // pass the cooldown and log twice.
        val shouldLog = synchronized(this) {
            // Example: if a message was logged at minute 0, a retry at minute 4 stays silent, and
            // one at minute 6 logs and restarts the cooldown.
            if (now - lastTransientRetryLogAt < TRANSIENT_LOG_COOLDOWN_MS) {
                false
            } else {
                lastTransientRetryLogAt = now
                true
            }
        }
        if (!shouldLog) return
        // The text gives the cooldown in whole minutes: 300000 / 60000 = 5.
        DiagnosticsLogger.log(
            LogLevel.INFO,
            "RegionHealthReporter",
            "Monitoring DNS lookup failed, retrying ($attempt/$REPORT_RETRY_COUNT); suppressing repeats for ${TRANSIENT_LOG_COOLDOWN_MS / 60_000}m",
            error,
        )
    }

    /**
     * Same cooldown pattern as the DNS retry log but with its own timestamp, so one message type
     * never silences the other.
     */
    private fun logTransientFailure(error: Throwable?) {
        val now = System.currentTimeMillis()
        val shouldLog = synchronized(this) {
            if (now - lastTransientFailureLogAt < TRANSIENT_LOG_COOLDOWN_MS) {
                false
            } else {
                lastTransientFailureLogAt = now
                true
            }
        }
        if (!shouldLog) return
        DiagnosticsLogger.log(
            LogLevel.INFO,
            "RegionHealthReporter",
            "Reporting failed (transient network/DNS issue; suppressing repeats for ${TRANSIENT_LOG_COOLDOWN_MS / 60_000}m)",
            error,
        )
    }

    /**
     * Walks the cause chain starting from this throwable. It returns true at the first link that
     * is a DNS, connect, timeout or interrupted I/O exception, or whose message contains a known
     * network phrase. A null receiver, or a chain with no match, gives false.
     */
    private fun Throwable?.isTransientNetworkError(): Boolean {
        var current = this
        while (current != null) {
            if (current is UnknownHostException ||
                current is SocketTimeoutException ||
                current is ConnectException
            ) {
                return true
            }
            // SocketTimeoutException is itself an InterruptedIOException, and this check also
            // counts any other interrupted I/O as transient.
            if (current is InterruptedIOException) {
                return true
            }
            // Lowercasing with Locale.ROOT keeps matching independent of the device language's
            // casing rules; a null message becomes empty and matches nothing.
            val message = current.localizedMessage
                ?.lowercase(Locale.ROOT)
                .orEmpty()
            if (message.contains("timeout") ||
                message.contains("failed to connect") ||
                message.contains("unable to resolve host") ||
                message.contains("no address associated with hostname") ||
                message.contains("returned no addresses") ||
                message.contains("network is unreachable")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

}
