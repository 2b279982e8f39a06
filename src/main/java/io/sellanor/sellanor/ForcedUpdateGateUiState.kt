/*
 * Four exclusive gate states; only Optional and Required carry a ForcedUpdateInfo, while Checking
 * and Ready hold no data.
 */
package io.sellanor.sellanor

internal sealed interface ForcedUpdateGateUiState {
    data object Checking : ForcedUpdateGateUiState
    data class Optional(val info: ForcedUpdateInfo) : ForcedUpdateGateUiState
    data class Required(val info: ForcedUpdateInfo) : ForcedUpdateGateUiState
    data object Ready : ForcedUpdateGateUiState
}
