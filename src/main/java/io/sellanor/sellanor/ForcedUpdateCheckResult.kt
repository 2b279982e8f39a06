/*
 * Closed set of update-check outcomes: skipped, current, optional or required update carrying its
 * info, or failure with a reason.
 */
package io.sellanor.sellanor

sealed interface ForcedUpdateCheckResult {
    data object Skipped : ForcedUpdateCheckResult
    data object UpToDate : ForcedUpdateCheckResult
    data class Optional(val info: ForcedUpdateInfo) : ForcedUpdateCheckResult
    data class Required(val info: ForcedUpdateInfo) : ForcedUpdateCheckResult
    data class Failed(val reason: String) : ForcedUpdateCheckResult
}
