/*
 * Assigns one server to an app through the view model, using the package name and server id, then
 * hides the server sheet.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState

internal class SelectServerAction11(
    private val profileViewModel: ProfileViewModel,
    private val app: AppInfo,
    private val server: Server,
    private val showServerSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        profileViewModel.setAppServer(app.packageName, server.id)
        showServerSheet.value = false
    }
}
