/*
 * Stores this app in editingAppDelegate, then sets showServerSheetDelegate to true so the server
 * sheet opens for that app.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState

internal class SmartRoutingEditAppAction(
    private val app: AppInfo,
    private val editingAppDelegate: MutableState<AppInfo?>,
    private val showServerSheetDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        editingAppDelegate.value = app
        showServerSheetDelegate.value = true
    }
}
