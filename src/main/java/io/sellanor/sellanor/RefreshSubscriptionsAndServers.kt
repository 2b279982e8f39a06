/*
 * Refreshes one subscription by fetching an http URL on the IO dispatcher, then choosing a payload
 * from the fetched body, the last stored payload or the URL text itself. It applies remote usage
 * and metadata, imports the servers unless they are already in sync, maps the URL to the parsed
 * server ids and re-pings the servers. Failures are reported once through onError with an early
 * return. The finally block clears both refresh flags on every exit.
 */
package io.sellanor.sellanor

import android.app.Application
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.data.VlessImport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProfileViewModel.refreshSubscriptionsAndServers(
    targetUrl: String,
    onError: ((String) -> Unit)? = null,
    forceRebuild: Boolean = false,
    onComplete: (() -> Unit)? = null
) {
    try {
        val app = getApplication<Application>()
        val normalizedUrl = targetUrl.trim().removeSuffix("/")
        val httpUrl = isHttpSubscriptionUrl(normalizedUrl)
        val fetchedSubscription = if (httpUrl) {
            // Any fetch failure other than cancellation becomes null, so it is handled like an empty body.
            runCatching {
                withContext(Dispatchers.IO) {
                    appContainer.subscriptionFetcher.fetch(normalizedUrl)
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        } else {
            null
        }
        val stored = UserPreferences.getLastVlessPayload(app)
        // The order is a non-blank fetched body, then the stored payload for a local JSON
        // subscription, then null for an http URL whose fetch gave nothing. After that comes the
        // URL text when it parses as a payload itself, and finally the stored payload only if it
        // is non-blank and still parses.
        val fetchedPayload = when {
            !fetchedSubscription?.body.isNullOrBlank() -> fetchedSubscription?.body
            isLocalJsonSubscription(normalizedUrl) -> stored
            httpUrl -> null
            canParseSubscriptionPayload(normalizedUrl) -> normalizedUrl
            stored.isNullOrBlank() || !canParseSubscriptionPayload(stored) -> null
            else -> stored
        }
        if (fetchedPayload.isNullOrBlank()) {
            onError?.invoke("Failed to refresh subscription: URL unavailable or no internet.")
            return
        }
        val fetchedRemoteUsage = fetchedSubscription?.remoteInfo
        if (fetchedRemoteUsage != null) {
            SubscriptionRepository.applyRemoteInfo(
                app,
                fetchedRemoteUsage.usedBytes,
                fetchedRemoteUsage.totalBytes,
                fetchedRemoteUsage.expireMillis
            )
            SubscriptionRepository.refresh(app)
        }
        // When no variant parses into any server, the raw fetched payload is kept and passed on
        // unchanged.
        val payloadToImport = findBestImportPayload(listOf(fetchedPayload)) ?: fetchedPayload
        val derivedMeta = appContainer.subscriptionFetcher.extractMetaFromPayload(payloadToImport)
        // Metadata from the fetch response takes precedence over metadata derived from the payload
        // text.
        val incomingMeta = fetchedSubscription?.meta?.normalized() ?: derivedMeta
        if (incomingMeta != null) {
            updateSubscriptionMeta(normalizedUrl, incomingMeta, false)
        }

        // Skip the import when the stored payload is unchanged and servers are already loaded.
        val alreadySynced = !forceRebuild &&
                _mapServers.value.isNotEmpty() &&
                !stored.isNullOrBlank() &&
                stored == payloadToImport

        val imported = if (alreadySynced) {
            // Both conditions already held to reach this branch, so a synced refresh counts as
            // imported without parsing again.
            payloadToImport.isNotBlank() && _mapServers.value.isNotEmpty()
        } else {
            val result = importPayload(payloadToImport, false)
            if (result) {
                // Saving only on success keeps the previous payload as the comparison point for
                // the next refresh after a failed import.
                UserPreferences.saveLastVlessPayload(app, payloadToImport)
            }
            result
        }

        if (imported && payloadToImport.isNotBlank()) {
            includeSubscriptionUrl(normalizedUrl, false)
            // The chain falls back from fetched meta to derived meta, then to meta already stored
            // for this URL, and last to meta built from the URL.
            val resolvedMeta = fetchedSubscription?.meta?.normalized()
                ?: derivedMeta
                ?: _subscriptionMeta.value[normalizedUrl]
                ?: deriveMetaFromUrl(normalizedUrl)
            UserPreferences.markVlessImported(app)
            // Parsing again yields the server ids for the mapping; when the parse is empty, the
            // existing mapping is left as it is.
            val parsedServers = withContext(Dispatchers.Default) {
                VlessImport.parseServers(payloadToImport)
            }
            if (parsedServers.isNotEmpty()) {
                updateSubscriptionMapping(
                    normalizedUrl,
                    parsedServers.map { it.id },
                    forceRebuild
                )
            }
        } else if (!imported) {
            onError?.invoke("Failed to parse subscription. Check the URL.")
            return
        }
        // This point is reached only on success, so onComplete is skipped on both error returns.
        refreshServerPings(true, true)
        onComplete?.invoke()
    } finally {
        subscriptionRefreshInProgress.set(false)
        _isRefreshingSubscriptions.value = false
    }
}
