/*
 * Draws the server row at a list index for one app, marking it selected when the profile maps the
 * app's package to that server's id; tapping it maps the app to that server and closes the server
 * sheet.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class AppBypassScreenItemContent8(
    private val items: List<Server>,
    private val app: AppInfo,
    private val profileViewModel: ProfileViewModel,
    private val profileState: State<Profile>,
    private val showServerSheet: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list must report items.size as its item count.
        val server = items[index]
        // A server is selected when the app is mapped to it
        val isSelected = profileState.value.parallelAppMappings[app.packageName] == server.id
        ServerSelectRow(
            server,
            isSelected,
            {
                profileViewModel.setParallelAppMapping(app.packageName, server.id)
                showServerSheet.value = false
            },
        )
    }
}
