/*
 * Tracks scrolling from a Boolean flow: true marks that the user scrolled, and the first false
 * after that clears the mark and calls onListSettled once.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ServerListOverlayCollector(
    private val onListSettled: () -> Unit,
    private val hasUserScrolled: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            hasUserScrolled.value = true
        } else if (hasUserScrolled.value) {
            hasUserScrolled.value = false
            onListSettled()
        }
    }
}
