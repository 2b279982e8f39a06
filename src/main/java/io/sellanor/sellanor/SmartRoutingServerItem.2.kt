/*
 * Draws one tappable server row in a lazy list and marks the server that the given app is
 * currently mapped to. The lazy list calls invoke with an index. It picks that server and compares
 * its id with the profile's mapping for the app's package name. It then builds the row. A click
 * runs an action built from the assign callback, the app, the server and the sheet-visibility
 * state.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.sellanor.sellanor.ui.theme.ElectricBlue as electricBlue

class SmartRoutingServerItem(
    private val items: List<Server>, private val profile: Profile, private val appInfo: AppInfo, private val onAssignServer: (String, String) -> Unit,
    private val showServerSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val server = items[index]
        // True when this app is currently routed through this server
        val equal = profile.parallelAppMappings[appInfo.packageName] == server.id
        // Remembered so the action is rebuilt only when the callback, app or server changes;
        // showServerSheet is not a key, so a new state object alone does not rebuild it.
        val onClick = remember(onAssignServer, appInfo, server) {
            SmartRoutingAssignServerAction5(onAssignServer, appInfo, server, showServerSheet)
        }
        // The selected row gets a translucent blue background and other rows get a fixed dark
        // colour; clip comes before background and clickable so both follow the rounded corners,
        // and padding comes last so the whole padded area responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(
                if (equal) electricBlue.copy(alpha = 0.2f) else Color(
                    0xFF1A1E29
                )
            ).clickable(onClick = onClick).padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The flag has no content description, and Crop fills the 18 dp square.
                Image(
                    painter = painterResource(serverFlagRes(server)),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    contentScale = ContentScale.Crop
                )
                Text(
                    server.cleanName(),
                    color = Color.White
                )
            }
            // SpaceBetween pushes the check mark to the row's end.
            if (equal) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    tint = electricBlue
                )
            }
        }
    }
}
