/*
 * Passes this app's package name and this server's id to onAssignServer, then sets
 * showServerSheetDelegate to false so the server sheet closes.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState

internal class SmartRoutingAssignServerAction9(
    private val onAssignServer: (String, String) -> Unit,
    private val app: AppInfo,
    private val server: Server,
    private val showServerSheetDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onAssignServer(app.packageName, server.id)
        showServerSheetDelegate.value = false
    }
}
