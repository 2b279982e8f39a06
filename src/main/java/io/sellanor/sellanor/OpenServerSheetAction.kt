/*
 * Opens the server picker for one app by recording the app being edited and then showing the
 * sheet.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState

internal class OpenServerSheetAction(
    private val app: AppInfo,
    private val editingApp: MutableState<AppInfo?>,
    private val showServerSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingApp.value = app
        showServerSheet.value = true
    }
}
