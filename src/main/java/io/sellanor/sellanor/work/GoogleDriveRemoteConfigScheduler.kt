/*
 * Drives WorkManager scheduling for the remote-config worker under three unique names: periodic,
 * bootstrap and immediate. Scheduling happens only when the build's remote-config URL is
 * non-blank; `ensureScheduled` cancels all three otherwise. All requests need a connected network.
 * The interval comes from user preferences, is normalized to whole minutes, and is raised to at
 * least 15.
 */
package io.sellanor.sellanor.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.sellanor.sellanor.BuildConfig
import io.sellanor.sellanor.data.UserPreferences
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast

object GoogleDriveRemoteConfigScheduler {
    private const val UNIQUE_PERIODIC_WORK = "gdrive_remote_config_sync"
    private const val UNIQUE_BOOTSTRAP_WORK = "gdrive_remote_config_sync_bootstrap"
    private const val UNIQUE_IMMEDIATE_WORK = "gdrive_remote_config_sync_immediate"
    const val DEFAULT_INTERVAL_HOURS = 1.0
    const val MIN_PERIODIC_MINUTES = 15L

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        // A blank or whitespace-only URL cancels any existing work instead of leaving stale jobs
        // running.
        if (BuildConfig.GOOGLE_DRIVE_REMOTE_CONFIG_URL.trim().isBlank()) {
            cancel(appContext)
            return
        }
        val intervalHours = UserPreferences.getGoogleDriveRemoteConfigIntervalHours(
            appContext,
            DEFAULT_INTERVAL_HOURS
        )
        schedulePeriodic(appContext, intervalHours)
        // The bootstrap one-shot runs a sync soon without waiting for the first periodic run. KEEP
        // means repeated `ensureScheduled` calls do not queue duplicates.
        enqueueBootstrap(appContext)
    }

    fun schedulePeriodic(context: Context, intervalHours: Double) {
        val appContext = context.applicationContext
        if (BuildConfig.GOOGLE_DRIVE_REMOTE_CONFIG_URL.trim().isBlank()) return
        val normalizedIntervalHours = normalizeIntervalHours(intervalHours)
        val periodicMinutes = toPeriodicMinutes(normalizedIntervalHours)
        val request = PeriodicWorkRequestBuilder<GoogleDriveRemoteConfigWorker>(
            periodicMinutes,
            TimeUnit.MINUTES
        )
            .setConstraints(baseConstraints())
            .build()

        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun enqueueImmediate(context: Context) {
        val appContext = context.applicationContext
        if (BuildConfig.GOOGLE_DRIVE_REMOTE_CONFIG_URL.trim().isBlank()) return
        val request = OneTimeWorkRequestBuilder<GoogleDriveRemoteConfigWorker>()
            .setConstraints(baseConstraints())
            .build()

        WorkManager.getInstance(appContext).enqueueUniqueWork(
            UNIQUE_IMMEDIATE_WORK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun normalizeIntervalHours(hours: Double): Double {
        // NaN, infinite, zero and negative hours all fall back to the one-hour default.
        if (!hours.isFinite() || hours <= 0.0) return DEFAULT_INTERVAL_HOURS
        // The value rounds up to whole minutes with a 15-minute floor. For example, 0.1 h gives 6
        // minutes, raised to 15, returning 0.25. Likewise, 1.01 h gives ceil(60.6)=61 minutes,
        // returning 61/60 h.
        val requestedMinutes = ceil(hours * 60.0).toLong().coerceAtLeast(MIN_PERIODIC_MINUTES)
        return requestedMinutes.toDouble() / 60.0
    }

    private fun toPeriodicMinutes(hours: Double): Long {
        return ceil(hours * 60.0).toLong().coerceAtLeast(MIN_PERIODIC_MINUTES)
    }

    /**
     * All three names are cancelled, so a blank URL also stops a pending bootstrap or immediate
     * sync.
     */
    fun cancel(context: Context) {
        val appContext = context.applicationContext
        val workManager = WorkManager.getInstance(appContext)
        workManager.cancelUniqueWork(UNIQUE_PERIODIC_WORK)
        workManager.cancelUniqueWork(UNIQUE_BOOTSTRAP_WORK)
        workManager.cancelUniqueWork(UNIQUE_IMMEDIATE_WORK)
    }

    private fun enqueueBootstrap(context: Context) {
        val request = OneTimeWorkRequestBuilder<GoogleDriveRemoteConfigWorker>()
            .setConstraints(baseConstraints())
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_BOOTSTRAP_WORK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    private fun baseConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }
}
