/*
 * Runs the ping update and stamps the sweep time only if it returns normally.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.CoroutineScope

internal class OfflinePingRefresh(
    private val update: () -> Unit,
    private val model: ProfileViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            update()
            model.lastPingSweepAt = System.currentTimeMillis()
        } finally {
            model._isRefreshingPings.value = false
            model.flushPendingNetworkPingRefresh()
        }
    }
}
