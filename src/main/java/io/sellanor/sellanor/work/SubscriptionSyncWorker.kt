/*
 * Refreshes every saved subscription URL in turn: it fetches the URL, pushes the usage and expiry
 * figures to SubscriptionRepository, refreshes the repository, and stores the subscription's
 * metadata. A URL whose fetch fails is skipped without affecting the others. The run always
 * reports success.
 */
package io.sellanor.sellanor.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.data.VlessSubscriptionFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val urls = UserPreferences.getSubscriptionUrls(applicationContext)
        if (urls.isEmpty()) return Result.success()

        urls.forEach { url ->
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    VlessSubscriptionFetcher.fetch(url)
                }
            }.getOrNull() ?: return@forEach
            val remoteInfo = result.remoteInfo
            // The figures are passed on even when remoteInfo is null, which makes all three
            // arguments null; refresh comes after applyRemoteInfo.
            SubscriptionRepository.applyRemoteInfo(
                applicationContext,
                remoteInfo?.usedBytes,
                remoteInfo?.totalBytes,
                remoteInfo?.expireMillis,
            )
            SubscriptionRepository.refresh(applicationContext)
            result.meta?.normalized()?.let { meta ->
                val normalizedUrl = url.trim().removeSuffix("/")
                if (normalizedUrl.isNotBlank()) {
                    // The whole map is read, changed for this one key and saved back, so metadata
                    // for other URLs is kept.
                    val current = UserPreferences.getSubscriptionMeta(applicationContext).toMutableMap()
                    current[normalizedUrl] = meta
                    UserPreferences.saveSubscriptionMeta(applicationContext, current)
                }
            }
            DiagnosticsLogger.log(
                level = LogLevel.INFO,
                tag = "SubscriptionSyncWorker",
                message = "Refreshed subscription from $url",
            )
        }
        return Result.success()
    }
}
