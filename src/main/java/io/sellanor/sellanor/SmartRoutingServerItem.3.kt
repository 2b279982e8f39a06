/*
 * Draws one row of the per-app server picker, with the server's flag and cleaned name on the left
 * and a check mark on the right when the profile already maps this app to that server. Tapping the
 * row passes the app and server to onAssignServer, then closes the sheet by writing false into the
 * shared showServerSheet state. A lazy list calls invoke once per index, and each call reads the
 * server at that index.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.sellanor.sellanor.ui.theme.ElectricBlue

// Row content for one server in the per-app server picker list.
private class SmartRoutingServerItem(
    private val items: List<Server>,
    private val profile: Profile,
    private val app: AppInfo,
    private val onAssignServer: (AppInfo, Server) -> Unit,
    private val showServerSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // This reads items directly, so index must be inside items' range or the call throws.
        val server = items[index]
        // An app whose package has no entry in the mapping gets null here, so it matches no server
        // with a non-null id.
        val selected = profile.parallelAppMappings[app.packageName] == server.id
        // A selected row gets a translucent ElectricBlue fill and every other row a fixed dark
        // fill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (selected) ElectricBlue.copy(alpha = 0.2f) else Color(0xFF1A1E29)
                )
                .clickable {
                    // The assignment callback runs before the sheet is hidden, within the same
                    // click.
                    onAssignServer(app, server)
                    showServerSheet.value = false
                }
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Image(
                    painter = painterResource(id = server.serverFlagRes()),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    contentScale = ContentScale.Crop
                )
                Text(server.cleanName(), color = Color.White)
            }

            // SpaceBetween pushes the check mark to the row's right edge, and the mark only
            // appears on the selected row.
            if (selected) {
                Icon(Icons.Default.Check, contentDescription = null, tint = ElectricBlue)
            }
        }
    }
}
