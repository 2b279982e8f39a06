/*
 * Pushes one refreshed server into the view model as a one-element update list, guarded by the
 * supplied mutex.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RefreshServerPingsRefreshed(
    private val progressiveUpdateMutex: Mutex,
    private val viewModel: ProfileViewModel
) {
    suspend operator fun invoke(server: Server) {
        // Taking the lock first keeps updates from callers sharing the same mutex from
        // overlapping.
        progressiveUpdateMutex.withLock {
            viewModel.applyServerUpdates(listOf(server), false)
        }
    }
}
