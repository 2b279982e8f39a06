/*
 * Draws one server row in a lazy list where the user picks which server an app is routed through.
 * Each call takes the server at the given index and marks it selected when the profile's
 * parallelAppMappings entry for the app's package name equals that server's id. The row shows the
 * server's flag and cleaned name, plus a check icon when selected. Tapping the row runs a
 * SmartRoutingAssignClick built from onAssignServer, app, server and showServerSheet.
 */
package io.sellanor.sellanor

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
import androidx.compose.ui.unit.dp
import io.sellanor.sellanor.ui.theme.electricBlue

/**
 * Holds the context shared by every row of the list: the candidate servers, the profile whose
 * mappings decide the selection, the app being routed, the assignment callback and the sheet
 * visibility state.
 */
class SmartRoutingServerItem(
    private val items: List<Server>,
    private val profile: Profile,
    private val app: AppInfo,
    private val onAssignServer: (AppInfo, Server?) -> Unit,
    private val showServerSheet: MutableState<Boolean>,
) {
    /**
     * Called once per visible row with that row's lazy-list index, so all rows share one instance
     * and differ only by index.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, since a direct list lookup throws on an out-of-range
        // index.
        val server: Server =
            items[index]
        // If the app has no mapping, get returns null and the comparison is false. Example: if the
        // package maps to server B's id, only B's row is highlighted and checked.
        var selected: Boolean =
            profile.parallelAppMappings.get(app.packageName) == server.id
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(
                        shape =
                            RoundedCornerShape(
                                size =
                                    12.dp,
                            ),
                    ).background(
                        color =
                            if (selected) {
                                // The selected row gets the theme's electricBlue at 20% opacity,
                                // so the highlight stays translucent over the list.
                                electricBlue.copy(
                                    alpha = 0.2f,
                                )
                            } else {
                                // Unselected rows use a fixed packed ARGB color literal instead of
                                // a theme value.
                                Color(
                                    color =
                                        4279901737L,
                                )
                            },
                    ).clickable(
                        onClick =
                            remember(onAssignServer, app, server) {
                                // remember keyed on onAssignServer, app and server reuses the same
                                // click object across recompositions until one of those keys
                                // changes.
                                SmartRoutingAssignClick(
                                    onAssignServer,
                                    app,
                                    server,
                                    showServerSheet,
                                )
                            },
                    ).padding(
                        all =
                            16.dp,
                    ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
            content = {
                Row(
                    horizontalArrangement =
                        Arrangement.spacedBy(
                            space =
                                8.dp,
                        ),
                    verticalAlignment =
                        Alignment.CenterVertically,
                    content = {
                        androidx.compose.foundation.Image(
                            painter =
                                androidx.compose.ui.res.painterResource(
                                    id =
                                        io.sellanor.sellanor.serverFlagRes(
                                            server,
                                        ),
                                ),
                            contentDescription =
                                null,
                            modifier =
                                Modifier.size(
                                    size =
                                        18.dp,
                                ),
                            contentScale =
                                ContentScale.Crop,
                        )
                        Text(
                            text =
                                server.cleanName(),
                            color =
                                Color.White,
                        )
                    },
                )
                if (selected) {
                    // Only the selected row shows this icon, and SpaceBetween pushes it to the far
                    // end, away from the flag and name.
                    Icon(
                        imageVector =
                            Icons.Default.Check,
                        contentDescription =
                            null,
                        tint =
                            electricBlue,
                    )
                }
            },
        )
    }
}
