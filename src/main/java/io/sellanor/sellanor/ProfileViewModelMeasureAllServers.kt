/*
 * Starts one measurement per server at the same time and waits for all of them to finish. The
 * shared semaphore limits how many run at once. Each result is added to refreshed and passed to
 * onMeasured.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun ProfileViewModel.measureAllServers(
    ordered: List<Server>,
    semaphore: Semaphore,
    now: Long,
    force: Boolean,
    quickProbe: Boolean,
    refreshed: MutableList<Server>,
    onMeasured: suspend (Server) -> Unit
) {
    // coroutineScope returns only after every child finishes, and a failure in one child cancels
    // its siblings.
    coroutineScope {
        ordered.map { server ->
            async {
                measureServerOnce(
                    semaphore = semaphore,
                    server = server,
                    now = now,
                    force = force,
                    quickProbe = quickProbe,
                    refreshed = refreshed,
                    onMeasured = onMeasured
                )
            }
        }.awaitAll()
    }
}
