/*
 * Renders one row of a lazy server list by reading the server at the given index and passing it to
 * ServerListItem.
 */
package io.sellanor.sellanor

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

@Composable
internal fun LazyItemScope.ServerListItemContent(
    index: Int,
    items: List<Server>,
    profileViewModel: ProfileViewModel,
    navController: NavController,
    strings: RegionStrings,
    profileState: State<Profile>,
    speedTestsState: State<Map<String, SpeedTestState>>,
) {
    val item = items[index]
    // The row counts as selected when its id matches the profile's selected server, so a null
    // selection leaves every row unselected.
    val isSelected = profileState.value.selectedServer?.id == item.id
    // The speed-test action starts the test and then opens its route, with the server id
    // URI-encoded so reserved characters stay inside one path segment. The connect action selects
    // the server and then pops back to the previous screen.
    ServerListItem(
        modifier = Modifier,
        server = item,
        isSelected = isSelected,
        adminModeEnabled = profileState.value.adminModeEnabled,
        speedTestState = speedTestsState.value[item.id],
        onSpeedTest = {
            profileViewModel.runSpeedTest(item)
            navController.navigate("speedtest/${Uri.encode(item.id)}")
        },
        onConnect = {
            profileViewModel.selectServer(item)
            navController.popBackStack()
        },
        strings = strings,
    )
}
