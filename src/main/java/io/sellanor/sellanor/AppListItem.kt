/*
 * Renders one app row of a lazy list, picking the app by index from a fixed list. The current mode
 * decides whether the app counts as selected: bypass mode checks the profile's excluded apps, and
 * any other mode checks its prioritized apps. When the selected-only filter is on, unselected apps
 * emit nothing. The server label comes from the profile's per-app mapping. The row's click and
 * toggle callbacks are remembered action objects that write to shared Compose state or the profile
 * view model.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class AppListItem(
    private val items: List<AppInfo>,
    private val settingsStrings: SettingsStrings,
    private val profileViewModel: ProfileViewModel,
    private val mode: MutableState<AppBypassMode>,
    private val profile: State<Profile>,
    private val showSelectedOnly: MutableState<Boolean>,
    private val servers: State<List<Server>>,
    private val editingApp: MutableState<AppInfo?>,
    private val showServerSheet: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // Matching ignores case and accepts either the package name or the label, so an entry
        // "Maps" selects an app labelled "maps".
        val selected = if (mode.value == AppBypassMode.BYPASS) {
            profile.value.excludedApps.any {
                it.equals(app.packageName, true) || it.equals(app.label, true)
            }
        } else {
            profile.value.prioritizedApps.any {
                it.equals(app.packageName, true) || it.equals(app.label, true)
            }
        }
        // With the filter on, an unselected app emits no UI at all for this index.
        if (!showSelectedOnly.value || selected) {
            val mappedServerId = profile.value.parallelAppMappings[app.packageName]
            // A mapping is "auto", "country:<code>" or a server id
            val assignedName = when {
                // A null mapping falls through to the else branch and shows the same default label
                // as "auto".
                mappedServerId == "auto" -> settingsStrings.mainTunnelDefault
                mappedServerId?.startsWith("country:") == true -> {
                    // For example, "country:de" passes "de" to countryLabel.
                    val countryId = mappedServerId.removePrefix("country:")
                    countryLabel(countryId)
                }
                mappedServerId != null -> {
                    val server = servers.value.firstOrNull { it.id == mappedServerId }
                    // A server id missing from the current server list shows "?".
                    server?.cleanName() ?: "?"
                }
                else -> settingsStrings.mainTunnelDefault
            }
            AppEntryRow(
                appInfo = app,
                selected = selected,
                bypassMode = mode.value == AppBypassMode.VPN,
                serverAssigned = assignedName,
                mainTunnelDefault = settingsStrings.mainTunnelDefault,
                onServerClick = remember(app) {
                    // Keyed only on app, the action is reused across recompositions; because it
                    // holds the state objects, each click writes to their current values.
                    OpenServerSheetAction(
                        app = app,
                        editingApp = editingApp,
                        showServerSheet = showServerSheet
                    )
                },
                onToggle = remember(profileViewModel, app) {
                    // ToggleAppAction reads mode when clicked, so a mode change needs no new
                    // action.
                    ToggleAppAction(
                        profileViewModel = profileViewModel,
                        app = app,
                        mode = mode
                    )
                }
            )
        }
    }
}
