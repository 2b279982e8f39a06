/*
 * Measures one server while holding a semaphore permit, so callers that share the semaphore limit
 * how many measurements run at once.
 */
package io.sellanor.sellanor

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun ProfileViewModel.measureServerOnce(
    semaphore: Semaphore,
    server: Server,
    now: Long,
    force: Boolean,
    quickProbe: Boolean,
    refreshed: MutableList<Server>,
    onMeasured: suspend (Server) -> Unit
) {
    semaphore.withPermit {
        // If cancelled while waiting for the permit, it neither adds nor reports a result.
        if (coroutineContext.isActive) {
            val updated = resolveServerPing(server, now, force, quickProbe)
            refreshed += updated
            onMeasured(updated)
        }
    }
}
