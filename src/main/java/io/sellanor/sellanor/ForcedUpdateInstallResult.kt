/*
 * Four outcomes of an install attempt; only UninstallRequired and Failed carry a reason string,
 * while InstallerStarted and UnknownSourcesPermissionRequired carry nothing.
 */
package io.sellanor.sellanor

sealed interface ForcedUpdateInstallResult {
    data object InstallerStarted : ForcedUpdateInstallResult
    data object UnknownSourcesPermissionRequired : ForcedUpdateInstallResult
    data class UninstallRequired(val reason: String) : ForcedUpdateInstallResult
    data class Failed(val reason: String) : ForcedUpdateInstallResult
}
