/*
 * Downloads a JSON settings file, usually hosted on Google Drive, and acts on it. doWork fetches
 * the text, skips empty or HTML bodies, decodes the JSON and hands it to applyRemoteConfig. That
 * step may reschedule the periodic job with a new interval. It then refreshes the first stored
 * subscription URL through fetchSubscriptionWithRetry, caches the best payload in UserPreferences,
 * and last decides whether to flag a forced refresh. Changes other components must act on are
 * signalled by setting the pending-config-apply flag and sending a broadcast limited to this
 * package. Log-throttling state lives in the companion object, so every worker instance in the
 * process shares it.
 */
package io.sellanor.sellanor.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.sellanor.sellanor.BuildConfig
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.data.VlessImport
import io.sellanor.sellanor.data.VlessSubscriptionPayload
import io.sellanor.sellanor.network.HttpClientProvider
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json
import okhttp3.Request

class GoogleDriveRemoteConfigWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val configUrl = BuildConfig.GOOGLE_DRIVE_REMOTE_CONFIG_URL.trim()
        // A blank build-time URL disables the feature; returning success keeps WorkManager from
        // treating it as a failure.
        if (configUrl.isBlank()) return Result.success()

        // Every path, including exceptions, returns success, so WorkManager never retries early;
        // the next run happens on the periodic schedule and problems show up only in the
        // diagnostics log.
        return try {
            val body = fetchRemoteConfigText(configUrl)
            if (body.isBlank()) {
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Google Drive remote config is empty")
                return Result.success()
            }
            // A body starting with '<' is an HTML page rather than JSON, so it is logged and
            // skipped instead of failing in the decoder.
            if (body.trimStart().startsWith("<")) {
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    TAG,
                    "Google Drive remote config returned HTML. Ensure the file is public and downloadable."
                )
                return Result.success()
            }

            val parsed = json.decodeFromString(GoogleDriveRemoteConfig.serializer(), body)
            applyRemoteConfig(parsed)
            Result.success()
        } catch (t: Throwable) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                TAG,
                "Google Drive remote config sync failed",
                t
            )
            Result.success()
        }
    }

    /**
     * Runs on the IO dispatcher because the OkHttp call is blocking; a non-2xx status throws,
     * which doWork catches and logs.
     */
    private suspend fun fetchRemoteConfigText(rawUrl: String): String = withContext(Dispatchers.IO) {
        // Drive share links are rewritten to the direct-download form first; any other URL is only
        // trimmed.
        val url = normalizeGoogleDriveDownloadUrl(rawUrl)
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json,text/plain,*/*")
            .header("Cache-Control", "no-cache")
            .build()

        FirebasePerfOkHttpClient.execute(HttpClientProvider.client().newCall(request)).use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            // A missing body becomes an empty string, which doWork reports as an empty config.
            response.body?.string().orEmpty()
        }
    }

    /**
     * Order matters: the interval is applied even when no subscription URL exists, but the
     * forced-refresh check runs only after a URL was found and refreshed.
     */
    private suspend fun applyRemoteConfig(config: GoogleDriveRemoteConfig) {
        val context = applicationContext

        // Only stored URLs are used here; after sanitizing, the first one becomes the primary
        // source.
        val existingUrls = sanitizeUrls(UserPreferences.getSubscriptionUrls(context))
        config.resolvedAutoRefreshHours()?.let { requestedHours ->
            val effectiveHours = GoogleDriveRemoteConfigScheduler.normalizeIntervalHours(requestedHours)
            // Stored interval defaults to 1.0 hour when none was saved, so a remote value of
            // exactly 1.0 on a fresh install causes no reschedule.
            val currentHours = UserPreferences.getGoogleDriveRemoteConfigIntervalHours(context, 1.0)
            // Tolerance avoids rescheduling over floating-point noise; e.g. remote 0.5 against
            // stored 1.0 differs, so 0.5 is saved and the periodic job is rescheduled with it,
            // while the normalized floor is only logged.
            if (abs(requestedHours - currentHours) > 0.000001) {
                UserPreferences.saveGoogleDriveRemoteConfigIntervalHours(context, requestedHours)
                GoogleDriveRemoteConfigScheduler.schedulePeriodic(context, requestedHours)
                DiagnosticsLogger.log(
                    LogLevel.INFO,
                    TAG,
                    "Updated Google Drive auto-refresh interval to ${requestedHours}h " +
                        "(periodic floor ${effectiveHours}h)"
                )
            }
        }

        val primaryUrl = existingUrls.firstOrNull()
        if (primaryUrl.isNullOrBlank()) {
            logNoSubscriptionUrlsConfigured()
            return
        }

        // Only one URL is passed, though the method accepts a list and picks the best of several.
        refreshSubscriptionsAndCachePayload(listOf(primaryUrl))

        maybeTriggerForcedRefresh(config)
    }

    /**
     * Throttled through the shared companion timestamp: a log at time t suppresses further ones
     * until t plus 5 minutes.
     */
    private fun logNoSubscriptionUrlsConfigured() {
        val now = System.currentTimeMillis()
        if (now - noSubscriptionUrlLogAt < NO_SUBSCRIPTION_URL_LOG_COOLDOWN_MS) return
        noSubscriptionUrlLogAt = now
        DiagnosticsLogger.log(
            LogLevel.INFO,
            TAG,
            "No subscription URLs configured for Google Drive remote sync " +
                "(suppressing repeats for 5m)"
        )
    }

    /**
     * Fetches each URL, stores quota info and per-URL metadata as it goes, then caches the single
     * best payload body.
     */
    private suspend fun refreshSubscriptionsAndCachePayload(urls: List<String>) {
        val context = applicationContext
        var appliedRemoteInfo = false
        val fetchedByQuality = ArrayList<FetchedPayload>()
        for (rawUrl in urls) {
            val payload = fetchSubscriptionWithRetry(rawUrl) ?: continue
            // Quota info from the payload is written immediately; the repository is refreshed once
            // after the loop rather than per URL.
            payload.remoteInfo?.let { info ->
                SubscriptionRepository.applyRemoteInfo(
                    context,
                    usedBytes = info.usedBytes,
                    totalBytes = info.totalBytes,
                    expiryMillis = info.expireMillis
                )
                appliedRemoteInfo = true
            }
            payload.meta?.let { meta ->
                val normalized = meta.normalized()
                // The metadata map key is the trimmed URL with one trailing slash removed,
                // matching the form sanitizeUrls produces.
                val cleanedUrl = rawUrl.trim().removeSuffix("/")
                if (normalized != null && cleanedUrl.isNotBlank()) {
                    // Read-modify-write of the whole map, so metadata for other URLs is kept and
                    // this URL's entry is replaced.
                    val existing = UserPreferences.getSubscriptionMeta(context).toMutableMap()
                    existing[cleanedUrl] = normalized
                    UserPreferences.saveSubscriptionMeta(context, existing)
                }
            }
            val trimmedBody = payload.body.trim()
            if (trimmedBody.isNotBlank()) {
                fetchedByQuality.add(
                    FetchedPayload(
                        url = rawUrl.trim().removeSuffix("/"),
                        body = trimmedBody
                    )
                )
            }
            DiagnosticsLogger.log(
                LogLevel.INFO,
                TAG,
                "Refreshed managed subscription from $rawUrl"
            )
        }
        // Refresh only when some payload carried remote info, to avoid a needless repository
        // reload.
        if (appliedRemoteInfo) {
            SubscriptionRepository.refresh(context)
        }
        // No non-blank body means nothing to cache; remote info applied above still stands.
        if (fetchedByQuality.isEmpty()) return

        // Prefer the payload with the most servers, then the larger body.
        val bestPayload = fetchedByQuality.maxWithOrNull(
            compareBy<FetchedPayload> { serverCount(it.body) }.thenBy { it.body.length }
        ) ?: return
        // A missing cached payload is compared as an empty string, so any non-blank fetched body
        // counts as new.
        val existingPayload = UserPreferences.getLastVlessPayload(context).orEmpty()
        // Writes and the broadcast happen only when the body changed; e.g. an identical
        // re-download leaves the flag and cache untouched.
        if (bestPayload.body != existingPayload) {
            UserPreferences.saveLastVlessPayload(context, bestPayload.body)
            UserPreferences.markVlessImported(context)
            // The pending flag is set before the broadcast so receivers reading it see the new
            // state.
            UserPreferences.markGoogleDrivePendingConfigApply(context, true)
            DiagnosticsLogger.log(
                LogLevel.INFO,
                TAG,
                "Updated cached subscription payload from Google Drive-managed source (${bestPayload.url})"
            )
            notifyAutoConfigPayloadUpdated()
        }
        // The source URL is saved even when the body was unchanged.
        if (bestPayload.url.isNotBlank()) {
            UserPreferences.saveLastVlessUrl(context, bestPayload.url)
        }
    }

    /**
     * Tries up to three times with linear backoff; e.g. attempts 1 and 2 fail, waiting 900 ms then
     * 1800 ms, and no wait follows the last attempt. The 4000 ms cap is not reached with three
     * attempts.
     */
    private suspend fun fetchSubscriptionWithRetry(rawUrl: String): VlessSubscriptionPayload? {
        var lastError: Throwable? = null
        repeat(SUBSCRIPTION_FETCH_ATTEMPTS) { attempt ->
            val payload = runCatching {
                withContext(Dispatchers.IO) { fetchSubscriptionPayload(rawUrl) }
            }.onFailure { throwable ->
                lastError = throwable
            }.getOrNull()
            // A null result without an exception also counts as a failed attempt and is retried.
            if (payload != null) return payload
            if (attempt < SUBSCRIPTION_FETCH_ATTEMPTS - 1) {
                val delayMs = (SUBSCRIPTION_FETCH_RETRY_DELAY_MS * (attempt + 1)).coerceAtMost(4_000L)
                delay(delayMs)
            }
        }
        // When every attempt returned null without throwing, nothing is logged.
        val failure = lastError ?: return null
        logSubscriptionFetchFailure(rawUrl, failure)
        return null
    }

    /**
     * Throttled per signature, so different URLs or different error types each get their own
     * 5-minute window.
     */
    private fun logSubscriptionFetchFailure(rawUrl: String, error: Throwable) {
        val now = System.currentTimeMillis()
        val cleaned = rawUrl.trim().removeSuffix("/")
        // Message is cut to 96 characters so long, varying messages still yield a bounded key.
        val signature = "$cleaned::${error::class.java.simpleName}::${error.message.orEmpty().take(96)}"
        val last = subscriptionFailureWarnAt[signature] ?: 0L
        if (now - last < SUBSCRIPTION_FETCH_WARN_THROTTLE_MS) return
        subscriptionFailureWarnAt[signature] = now
        DiagnosticsLogger.log(
            LogLevel.WARN,
            TAG,
            "Subscription fetch failed for $rawUrl " +
                "(transient network/DNS issue; suppressing repeats for 5m)",
            error
        )
    }

    /**
     * Two independent triggers: a boolean that fires on its false-to-true transition, and a
     * scheduled time that fires once per event id.
     */
    private fun maybeTriggerForcedRefresh(config: GoogleDriveRemoteConfig) {
        val context = applicationContext
        val forceNow = config.resolvedForceRefreshNow()
        // When the boolean is present, the scheduled-time fields are ignored entirely.
        if (forceNow != null) {
            val lastForceNow = UserPreferences.getGoogleDriveLastForceRefreshNow(context)
            // Stores the latest value so the next run can detect a transition; setting the flag
            // back to false re-arms it.
            if (lastForceNow != forceNow) {
                UserPreferences.saveGoogleDriveLastForceRefreshNow(context, forceNow)
            }
            // Fires only on the edge: true on consecutive runs triggers once, not every run.
            if (forceNow && !lastForceNow) {
                val wasPendingConfigApply = UserPreferences.isGoogleDrivePendingConfigApply(context)
                UserPreferences.markGoogleDrivePendingConfigApply(context, true)
                DiagnosticsLogger.log(
                    LogLevel.INFO,
                    TAG,
                    "Triggered one-time forced subscription refresh via forceRefreshNow=true"
                )
                // Skips the broadcast when a pending apply was already flagged, since receivers
                // were notified then.
                if (!wasPendingConfigApply) {
                    notifyAutoConfigPayloadUpdated()
                }
            }
            return
        }

        val forceAtMillis = config.resolvedForceRefreshAtEpochMillis() ?: return
        val now = System.currentTimeMillis()
        // A time still in the future does nothing now; a later run will fire it once it has
        // passed.
        if (now < forceAtMillis) return

        // Without an explicit id the time itself becomes the id, e.g. 1000000 ms gives
        // "ts:1000000", so changing the time creates a new event.
        val eventId = config.resolvedForceRefreshEventId(forceAtMillis)
        if (eventId.isBlank()) return

        val lastEvent = UserPreferences.getGoogleDriveLastForcedRefreshEvent(context)
        // Each event id fires at most once, because the id is stored before the broadcast.
        if (lastEvent == eventId) return

        UserPreferences.saveGoogleDriveLastForcedRefreshEvent(context, eventId)
        UserPreferences.markGoogleDrivePendingConfigApply(context, true)
        DiagnosticsLogger.log(
            LogLevel.INFO,
            TAG,
            "Triggered forced subscription refresh event '$eventId' (scheduledAt=$forceAtMillis)"
        )
        notifyAutoConfigPayloadUpdated()
    }

    /**
     * An unparsable body counts as zero servers, so any parsable payload wins over it; if all
     * fail, body length decides.
     */
    private fun serverCount(body: String): Int =
        runCatching { VlessImport.parseServers(body).size }.getOrDefault(0)

    /**
     * Trims, strips one trailing slash, drops blanks and removes duplicates keeping first order;
     * e.g. "a/ " and "a" both become the single entry "a".
     */
    private fun sanitizeUrls(urls: List<String>): List<String> =
        urls.asSequence()
            .map { it.trim().removeSuffix("/") }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

    private fun replaceLastPathToken(url: String, token: String): String {
        val cleanedToken = token.trim().removePrefix("/").removeSuffix("/")
        if (cleanedToken.isBlank()) return url.trim()
        return runCatching {
            val uri = Uri.parse(url.trim())
            val segments = uri.pathSegments.toMutableList()
            val path = if (segments.isEmpty()) {
                "/" + Uri.encode(cleanedToken)
            } else {
                segments[segments.lastIndex] = cleanedToken
                "/" + segments.joinToString("/") { Uri.encode(it) }
            }
            uri.buildUpon().encodedPath(path).build().toString()
        }.getOrElse {
            // Fall back to plain string handling when the URL cannot be parsed.
            val base = url.trim().trimEnd('/')
            val parent = base.substringBeforeLast('/', "")
            (if (parent.isBlank()) base else parent) + "/" + cleanedToken
        }
    }

    /**
     * Returns a Drive direct-download URL carrying the file id when one can be extracted;
     * otherwise the trimmed input.
     */
    private fun normalizeGoogleDriveDownloadUrl(rawUrl: String): String {
        val fileId = extractGoogleDriveFileId(rawUrl) ?: return rawUrl.trim()
        return "https://drive.google.com/uc?export=download&id=$fileId"
    }

    private fun notifyAutoConfigPayloadUpdated() {
        val intent = Intent(ACTION_AUTO_CONFIG_PAYLOAD_UPDATED)
            .setPackage(applicationContext.packageName)
        // Send failures are logged, not thrown, so a broadcast problem never fails the sync.
        runCatching {
            applicationContext.sendBroadcast(intent)
        }.onFailure { error ->
            DiagnosticsLogger.log(
                LogLevel.WARN,
                TAG,
                "Failed to send auto-config refresh broadcast",
                error
            )
        }
    }

    /**
     * Returns null for non-Drive hosts or unparsable input. The host test is a substring match, so
     * subdomains containing that host also pass.
     */
    private fun extractGoogleDriveFileId(rawUrl: String): String? {
        val uri = runCatching { Uri.parse(rawUrl.trim()) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (!host.contains("drive.google.com")) return null

        // An explicit id query parameter takes precedence over the path form.
        uri.getQueryParameter("id")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

        // Share links look like /file/d/<id>/view.
        val segments = uri.pathSegments
        // Takes the segment after the first "d"; e.g. segments file, d, ABC, view give ABC, while
        // a trailing "d" with nothing after gives null.
        val index = segments.indexOf("d")
        if (index >= 0 && index + 1 < segments.size) {
            return segments[index + 1].trim().takeIf { it.isNotBlank() }
        }
        return null
    }

    companion object {
        const val ACTION_AUTO_CONFIG_PAYLOAD_UPDATED =
            "io.sellanor.sellanor.action.AUTO_CONFIG_PAYLOAD_UPDATED"
        private const val TAG = "GDriveConfigWorker"
        private const val NO_SUBSCRIPTION_URL_LOG_COOLDOWN_MS = 5 * 60_000L
        private const val SUBSCRIPTION_FETCH_WARN_THROTTLE_MS = 5 * 60_000L
        private const val SUBSCRIPTION_FETCH_ATTEMPTS = 3
        private const val SUBSCRIPTION_FETCH_RETRY_DELAY_MS = 900L

        /**
         * Shared by all worker instances in the process, so the 5-minute quiet period lasts across
         * runs until the process dies.
         */
        @Volatile
        private var noSubscriptionUrlLogAt: Long = 0L

        /**
         * Keyed by failure signature; a concurrent map because workers may run at the same time.
         */
        private val subscriptionFailureWarnAt = ConcurrentHashMap<String, Long>()
        /**
         * Unknown keys are ignored, so extra fields in the remote file do not make decoding fail.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

    /**
     * Pairs a cleaned source URL with its trimmed, non-blank body for choosing the best payload.
     */
    internal data class FetchedPayload(
        val url: String,
        val body: String
    )

    /**
     * Accepts each setting under camelCase and snake_case keys, all optional; the resolved methods
     * pick the first non-null one in a fixed order, camelCase first.
     */
    @Serializable
    private data class GoogleDriveRemoteConfig(
        val subscriptionUrl: String? = null,
        val subscriptionUrls: List<String>? = null,
        val subscriptionToken: String? = null,
        val subscriptionKey: String? = null,
        val key: String? = null,
        val forceRefreshNow: Boolean? = null,
        val forceSubscriptionRefreshNow: Boolean? = null,
        val forceRefreshAt: String? = null,
        val forceRefreshId: String? = null,
        val forceSubscriptionRefreshAt: String? = null,
        val forceSubscriptionRefreshId: String? = null,
        val forceRefreshAtMs: Double? = null,
        val forceSubscriptionRefreshAtMs: Double? = null,
        val autoRefreshHours: Double? = null,
        val refreshIntervalHours: Double? = null,
        val autoRefreshMinutes: Double? = null,
        val refreshIntervalMinutes: Double? = null,
        @SerialName("subscription_url") val subscriptionUrlSnake: String? = null,
        @SerialName("subscription_urls") val subscriptionUrlsSnake: List<String>? = null,
        @SerialName("subscription_token") val subscriptionTokenSnake: String? = null,
        @SerialName("subscription_key") val subscriptionKeySnake: String? = null,
        @SerialName("force_refresh_now") val forceRefreshNowSnake: Boolean? = null,
        @SerialName("force_subscription_refresh_now") val forceSubscriptionRefreshNowSnake: Boolean? = null,
        @SerialName("force_refresh_at") val forceRefreshAtSnake: String? = null,
        @SerialName("force_refresh_id") val forceRefreshIdSnake: String? = null,
        @SerialName("force_subscription_refresh_at") val forceSubscriptionRefreshAtSnake: String? = null,
        @SerialName("force_subscription_refresh_id") val forceSubscriptionRefreshIdSnake: String? = null,
        @SerialName("force_refresh_at_ms") val forceRefreshAtMsSnake: Double? = null,
        @SerialName("force_subscription_refresh_at_ms") val forceSubscriptionRefreshAtMsSnake: Double? = null,
        @SerialName("auto_refresh_hours") val autoRefreshHoursSnake: Double? = null,
        @SerialName("refresh_interval_hours") val refreshIntervalHoursSnake: Double? = null,
        @SerialName("auto_refresh_minutes") val autoRefreshMinutesSnake: Double? = null,
        @SerialName("refresh_interval_minutes") val refreshIntervalMinutesSnake: Double? = null
    ) {
        fun resolvedSubscriptionUrl(): String? {
            val direct = listOf(
                subscriptionUrl,
                subscriptionUrlSnake,
                subscriptionUrls?.firstOrNull(),
                subscriptionUrlsSnake?.firstOrNull()
            ).firstNotNullOfOrNull { value ->
                value?.trim()?.takeIf { it.isNotBlank() }
            }
            return direct?.removeSuffix("/")?.takeIf { it.isNotBlank() }
        }

        fun resolvedSubscriptionToken(): String? {
            val token = listOf(
                subscriptionToken,
                subscriptionTokenSnake,
                subscriptionKey,
                subscriptionKeySnake,
                key
            ).firstNotNullOfOrNull { value ->
                value?.trim()?.takeIf { it.isNotBlank() }
            }
            return token
                ?.removePrefix("/")
                ?.removeSuffix("/")
                ?.takeIf { it.isNotBlank() }
        }

        // Only null falls through, so an explicit false under an earlier key hides a true under a
        // later key.
        fun resolvedForceRefreshNow(): Boolean? {
            return forceRefreshNow ?: forceRefreshNowSnake
                ?: forceSubscriptionRefreshNow ?: forceSubscriptionRefreshNowSnake
        }

        // Hours take precedence over minutes. Only the first non-null hours value is checked; if
        // it is zero, negative or non-finite, minutes are used, e.g. 90 minutes gives 1.5 hours.
        // Returns null when neither is valid.
        fun resolvedAutoRefreshHours(): Double? {
            val hours = autoRefreshHours
                ?: autoRefreshHoursSnake
                ?: refreshIntervalHours
                ?: refreshIntervalHoursSnake
            hours?.takeIf { it.isFinite() && it > 0.0 }?.let { return it }

            val minutes = autoRefreshMinutes
                ?: autoRefreshMinutesSnake
                ?: refreshIntervalMinutes
                ?: refreshIntervalMinutesSnake
            return minutes?.takeIf { it.isFinite() && it > 0.0 }?.div(60.0)
        }

        // Numeric keys are tried first, then string keys. A string may hold a number, handled the
        // same way, or an ISO-8601 instant. Anything else yields null, which disables the timed
        // trigger.
        fun resolvedForceRefreshAtEpochMillis(): Long? {
            val numeric = forceRefreshAtMs
                ?: forceRefreshAtMsSnake
                ?: forceSubscriptionRefreshAtMs
                ?: forceSubscriptionRefreshAtMsSnake
            if (numeric != null && numeric.isFinite() && numeric > 0.0) {
                return normalizeEpochMillis(numeric)
            }

            val value = listOf(
                forceRefreshAt,
                forceRefreshAtSnake,
                forceSubscriptionRefreshAt,
                forceSubscriptionRefreshAtSnake
            ).firstNotNullOfOrNull { source ->
                source?.trim()?.takeIf { it.isNotBlank() }
            } ?: return null

            val parsedNumber = value.toDoubleOrNull()
            if (parsedNumber != null && parsedNumber.isFinite() && parsedNumber > 0.0) {
                return normalizeEpochMillis(parsedNumber)
            }

            return runCatching {
                Instant.parse(value).toEpochMilli()
            }.getOrNull()
        }

        // Trimmed explicit id from the first non-blank key, else an id derived from the time.
        fun resolvedForceRefreshEventId(forceAtMillis: Long): String {
            val explicitId = listOf(
                forceRefreshId,
                forceRefreshIdSnake,
                forceSubscriptionRefreshId,
                forceSubscriptionRefreshIdSnake
            ).firstNotNullOfOrNull { value ->
                value?.trim()?.takeIf { it.isNotBlank() }
            }
            return explicitId ?: "ts:$forceAtMillis"
        }

        // Rounds to a whole number, then up to 99_999_999_999 multiplies by 1000; e.g. 1000
        // becomes 1_000_000 ms while 200_000_000_000 is kept as milliseconds. Doubles beyond the
        // Long range clamp to Long.MAX_VALUE, a time never reached.
        private fun normalizeEpochMillis(value: Double): Long {
            val rounded = kotlin.math.round(value).toLong()
            return if (rounded in 1..99_999_999_999L) {
                // Values in this range are treated as epoch seconds.
                rounded * 1_000L
            } else {
                rounded
            }
        }
    }
}
