/*
 * A Compose screen that picks which installed apps bypass the tunnel and which go through it, and
 * which server an app is mapped to. It collects the profile and the server list from
 * ProfileViewModel, and sends every change back through the view model, so the screen redraws from
 * the view model's state. The search filter is recomputed on each recomposition. The rows are
 * built by helper row, key and content-type objects that receive the mode, the selected-only flag
 * and the sheet state. The bottom sheet opens only while showServerSheet is true and an app is
 * held in editingApp.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBypassScreen(navController: NavController, profileViewModel: ProfileViewModel) {
    // The State objects, not just their values, are handed to the row builders, so rows can read
    // the current profile and servers.
    val profileState = profileViewModel.uiState.collectAsState()
    val serversState = profileViewModel.mapServers.collectAsState()
    val profile = profileState.value
    val strings = localizedStrings.current.appBypass
    val settingsStrings = localizedStrings.current.settings
    val apps = rememberInstalledApps()
    // Which list the chips edit. It lives only in this composition, so it starts at BYPASS each
    // time the screen is opened.
    val mode = remember { mutableStateOf(AppBypassMode.BYPASS) }
    val showSelectedOnly = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val editingApp = remember { mutableStateOf<AppInfo?>(null) }
    val showServerSheet = remember { mutableStateOf(false) }
    // Matches the query against the label or the package name, ignoring case. A blank query keeps
    // every app, and "tele" keeps any app whose label or package contains it in any case.
    val found = apps.filter { query.isBlank() || it.label.contains(query, true) || it.packageName.contains(query, true) }

    Column(
        Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0A0C16), Color(0xFF1B1936), Color(0xFF0C1635), Color(0xFF0A0C16))))
            .navigationBarsPadding()
    ) {
        TopAppBar(
            title = { Text(strings.screenTitle, color = Color.White, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF151A26))) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(imageVector = Icons.Filled.Security, contentDescription = null, tint = Color.White)
                            Text(strings.bypassVpnCardTitle, color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                        Text(strings.bypassVpnCardDesc, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                        // The excluded count is passed first and the prioritized count second.
                        SectionLabel(strings.bypassVpnStats.format(profile.excludedApps.size, profile.prioritizedApps.size))
                        // Toggles on each default name the excluded list lacks, compared ignoring
                        // case. Names already present are skipped, because toggling them would
                        // remove them. Each name is passed as both package name and label.
                        Button(onClick = {
                            defaultExcludedApps.filterNot { name -> profile.excludedApps.any { it.equals(name, true) } }
                                .forEach { profileViewModel.toggleExcludedApp(AppInfo(it, it)) }
                        }) { Text(strings.addRuButton) }
                    }
                }
            }
            item {
                // Each chip label shows the size of the list its mode edits.
                ChoiceChips(AppBypassMode.entries, mode.value, {
                    if (it == AppBypassMode.BYPASS) strings.bypassVpnChip.format(profile.excludedApps.size)
                    else strings.throughVpnChip.format(profile.prioritizedApps.size)
                }, { mode.value = it }) {
                    // The trailing chip flips showSelectedOnly, which the row builder receives.
                    FilterChip(selected = showSelectedOnly.value, onClick = { showSelectedOnly.value = !showSelectedOnly.value }, label = { Text(strings.onlySelectedChip) })
                }
            }
            item { SearchField(query, strings.searchLabel) { query = it } }
            // The message appears only when no app matches; the header items above it stay.
            if (found.isEmpty()) item { SectionLabel(strings.emptyListMessage) }
            val row = AppListItem(found, settingsStrings, profileViewModel, mode, profileState, showSelectedOnly, serversState, editingApp, showServerSheet)
            // The key lambda picks package names, so a row keeps its identity while the filtered
            // list changes.
            items(found.size, AppListKey({ it.packageName }, found), AppListContentType(AppListNullKey, found)) { row(this, it) }
        }
    }

    // Read once into a local, so the null check also covers the sheet's content lambdas.
    val app = editingApp.value
    if (showServerSheet.value && app != null) {
        ModalBottomSheet(onDismissRequest = { showServerSheet.value = false }, containerColor = Color(0xFF11141D)) {
            // The servers are split into three groups: the first is shown without a heading, the
            // other two under the XHTTP and Lockdown headings.
            val (plain, xhttp, lockdown) = serverGroups(serversState.value)
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Text(settingsStrings.selectServerForApp.format(app.label), color = Color.White, fontWeight = FontWeight.Bold) }
                item {
                    // The default row is marked when the app has no mapping. Choosing it removes
                    // the mapping and closes the sheet.
                    SheetRow(settingsStrings.mainTunnelDefault, profile.parallelAppMappings[app.packageName] == null, null) {
                        profileViewModel.setParallelAppMapping(app.packageName, null)
                        showServerSheet.value = false
                    }
                }
                val row4 = AppBypassScreenItemContent4(plain, app, profileViewModel, profileState, showServerSheet)
                items(plain.size, AppBypassScreenItemKey2({ it.id }, plain), AppBypassScreenItemContentType3(AppBypassScreenNullContentType5, plain)) { row4(this, it) }
                // A heading shows only when its group has servers.
                if (xhttp.isNotEmpty()) item { Text(text = "XHTTP", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
                val row8 = AppBypassScreenItemContent8(xhttp, app, profileViewModel, profileState, showServerSheet)
                items(xhttp.size, AppBypassScreenItemKey6({ it.id }, xhttp), AppBypassScreenItemContentType7(AppBypassScreenNullContentType9, xhttp)) { row8(this, it) }
                if (lockdown.isNotEmpty()) item { Text(text = "Lockdown", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
                val row16 = AppBypassScreenItemContent16(lockdown, app, profileViewModel, profileState, showServerSheet)
                items(lockdown.size, AppBypassScreenItemKey14({ it.id }, lockdown), AppBypassScreenItemContentType15(AppBypassScreenNullContentType5, lockdown)) { row16(this, it) }
                item { Spacer(modifier = Modifier.height(height = 16.dp)) }
            }
        }
    }
}
