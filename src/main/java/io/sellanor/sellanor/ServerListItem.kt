/*
 * Renders one server row in the picker for a single app. The row is marked selected only when the
 * profile maps that app's package name exactly to this server's id. A click runs a remembered
 * SelectServerAction9, which saves the mapping and closes the sheet.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class ServerListItem(
    private val items: List<Server>,
    private val app: AppInfo,
    private val profileViewModel: ProfileViewModel,
    private val profile: State<Profile>,
    private val showServerSheet: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        ServerSelectRow(
            server = server,
            selected = profile.value.parallelAppMappings[app.packageName] == server.id,
            onClick = remember(profileViewModel, app, server) {
                SelectServerAction9(
                    profileViewModel = profileViewModel,
                    app = app,
                    server = server,
                    showServerSheet = showServerSheet
                )
            }
        )
    }
}
