/*
 * Toggles an app in the profile list that matches the mode when invoked: the excluded list in
 * bypass mode, and the prioritized list in any other mode.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState

internal class ToggleAppAction(
    private val profileViewModel: ProfileViewModel,
    private val app: AppInfo,
    private val mode: MutableState<AppBypassMode>
) : () -> Unit {
    override fun invoke() {
        if (mode.value == AppBypassMode.BYPASS) {
            profileViewModel.toggleExcludedApp(app)
        } else {
            profileViewModel.togglePrioritizedApp(app)
        }
    }
}
