/*
 * Applies one refreshed server to the view model as a single-item update while holding the
 * supplied mutex.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RefreshServerPingsForRefreshed(
    private val progressiveUpdateMutex: Mutex,
    private val viewModel: ProfileViewModel
) {
    suspend operator fun invoke(server: Server) {
        // Callers sharing this mutex therefore apply their server updates one at a time.
        progressiveUpdateMutex.withLock {
            viewModel.applyServerUpdates(listOf(server), false)
        }
    }
}
