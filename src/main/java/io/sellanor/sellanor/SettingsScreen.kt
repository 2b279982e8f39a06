/*
 * Settings hub built from three flows: the profile, the map server list and the diagnostic log
 * entries. The rows sit in one LazyColumn of cards. Navigation cards push other routes, and toggle
 * cards write through callback objects built around profileViewModel. A
 * SettingsAccordionController holds one expanded key, so opening a card closes the one that was
 * open. When the smart routing or DPI card is expanded and its feature is on, extra items follow
 * it: mode chips, an app search and per-app rows. Outside the list sit a logs dialog and a bottom
 * sheet that assigns a server to the app held in editingApp.
 */
package io.sellanor.sellanor

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import io.sellanor.sellanor.ui.theme.ElectricBlue

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavController, profileViewModel: ProfileViewModel) {
    val context = LocalContext.current
    val profile by profileViewModel.uiState.collectAsState()
    val servers by profileViewModel.mapServers.collectAsState()
    // The log count and the latest message on the logs card come from this flow.
    val logs by DiagnosticsLogger.entries.collectAsState()
    val strings = localizedStrings.current.settings
    val bypassStrings = localizedStrings.current.appBypass
    // Empty on the first frames until loading finishes, which also makes the not-found labels
    // flash briefly.
    val apps = rememberInstalledApps()
    // Remembered so the single expanded key survives recomposition; it is lost when the screen
    // leaves composition.
    val accordion = remember { SettingsAccordionController() }
    // Plain remembered UI state, not written to the profile; it starts at BYPASS again whenever
    // the screen is recreated.
    var routingMode by remember { mutableStateOf(RoutingAppMode.BYPASS) }
    var selectedOnly by remember { mutableStateOf(false) }
    // One query serves both the smart routing search and the DPI app search, so text typed in one
    // also filters the other.
    var query by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf("") }
    var showLogs by remember { mutableStateOf(false) }
    // Kept as MutableState holders rather than delegated properties so the holders themselves can
    // be handed to the row and sheet item builders below.
    val editingApp = remember { mutableStateOf<AppInfo?>(null) }
    val showServerSheet = remember { mutableStateOf(false) }
    // Card keys are plain strings; a card is expanded only while its key is the one stored in the
    // controller.
    fun expanded(key: String) = accordion.expandedKey == key
    // Passing true stores this key and replaces any other, and passing false clears the key
    // whichever card was open. Opening "dpi" while "smart" is open collapses "smart".
    fun expander(key: String): (Boolean) -> Unit = { accordion.expandedKey = if (it) key else null }

    // Keyed only on context and strings, so the label shows the network seen at first composition
    // and does not follow later changes.
    val network = remember(context, strings) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // A missing ConnectivityManager or a null capabilities object both end up in the
        // no-network branch.
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> strings.noNetworkLabel
            // Only a cellular transport gets its own label; every other transport gets the generic
            // one.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> strings.mobileNetworkLabel
            else -> strings.genericNetworkLabel
        }
    }
    // Empty when no preset matches activePresetId, which leaves the status line ending in ": ".
    val preset = profile.presets.firstOrNull { it.id == profile.activePresetId }?.title.orEmpty()
    // Case-insensitive match on label or package name, and a blank query keeps every app; query
    // "chr" keeps an app labelled "Chrome".
    val found = apps.filter { query.isBlank() || it.label.contains(query, true) || it.packageName.contains(query, true) }
    // Bypass mode edits the excluded apps, forced mode the prioritized ones.
    val targetList = if (routingMode == RoutingAppMode.BYPASS) profile.excludedApps else profile.prioritizedApps
    // Matches list entries against the package name or the label, ignoring case, so either form
    // stored in the profile marks the app.
    val isTarget: (AppInfo) -> Boolean = { app -> targetList.any { it.equals(app.packageName, true) || it.equals(app.label, true) } }
    // The toggler is picked to match routingMode, so the checkboxes always edit the same list that
    // isTarget reads.
    val targetToggle: (AppInfo) -> Unit =
        if (routingMode == RoutingAppMode.BYPASS) ExcludedAppToggler(profileViewModel) else PrioritizedAppToggler(profileViewModel)
    // "Selected only" narrows the already searched list to apps in the target list.
    val routingApps = if (selectedOnly) found.filter(isTarget) else found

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
        // The 48 dp bottom padding keeps the last card clear of the screen edge.
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The status line: the network type and the active preset title.
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(imageVector = Icons.Filled.SignalCellularAlt, contentDescription = null, modifier = Modifier.size(size = 16.dp), tint = ElectricBlue)
                    SectionLabel("$network · ${strings.activePresetLabel}: $preset")
                }
            }
            // The stagger indices run 1 to 8 down the list; for this card and the tunnel card the
            // subtitle doubles as the description.
            item {
                AnimatedMenuItem(1) {
                    AnimatedNavigationCard(
                        strings.interfaceSettingsTitle, strings.interfaceSettingsSubtitle, strings.interfaceSettingsSubtitle, Icons.Default.Palette,
                        { navController.navigate(Screen.InterfaceSettings.route) }, isExpanded = expanded("interface"), onExpandedChange = expander("interface")
                    )
                }
            }
            item {
                AnimatedMenuItem(2) {
                    AnimatedNavigationCard(
                        strings.tunnelSettingsTitle, strings.tunnelSettingsSubtitle, strings.tunnelSettingsSubtitle, Icons.Default.Tune,
                        { navController.navigate(Screen.TunnelSettings.route) }, isExpanded = expanded("tunnel"), onExpandedChange = expander("tunnel")
                    )
                }
            }
            item {
                AnimatedMenuItem(3) {
                    AnimatedNavigationCard(
                        bypassStrings.screenTitle, bypassStrings.bypassVpnCardTitle, bypassStrings.bypassVpnCardDesc, Icons.Default.Apps,
                        { navController.navigate(Screen.AppBypass.route) }, isExpanded = expanded("bypass"), onExpandedChange = expander("bypass")
                    )
                }
            }
            // The subtitle follows profile.smartRoutingEnabled, and the Switch writes through
            // SmartRoutingToggler.
            item {
                AnimatedMenuItem(4) {
                    AnimatedToggleCard(
                        strings.smartRoutingTitle, if (profile.smartRoutingEnabled) strings.smartRoutingSubtitleOn else strings.smartRoutingSubtitleOff,
                        strings.smartRoutingDesc, Icons.AutoMirrored.Filled.AltRoute, profile.smartRoutingEnabled, SmartRoutingToggler(profileViewModel),
                        expanded("smart"), expander("smart")
                    )
                }
            }
            // The extra items need the card expanded and the feature on; switching smart routing
            // off hides them even while the card stays open.
            if (expanded("smart") && profile.smartRoutingEnabled) {
                item { SectionLabel(strings.modeLabel) }
                item {
                    // An option with no localized label falls back to its own label property.
                    ChoiceChips(SmartRoutingMode.entries, profile.smartRoutingMode, { strings.smartRoutingModeLabels[it] ?: it.label }, SmartRoutingModeApplier(profileViewModel))
                }
                item {
                    // These chips only switch which list the rows below edit; the "selected only"
                    // chip goes into the same scrolling row through the extra slot.
                    ChoiceChips(RoutingAppMode.entries, routingMode, {
                        if (it == RoutingAppMode.BYPASS) strings.smartRoutingNoVpn else strings.smartRoutingThroughVpn
                    }, { routingMode = it }) {
                        FilterChip(selected = selectedOnly, onClick = { selectedOnly = !selectedOnly }, label = { Text(strings.smartRoutingSelected) })
                    }
                }
                item { SearchField(query, strings.smartRoutingSearch) { query = it } }
                if (routingApps.isEmpty()) item { SectionLabel(strings.smartRoutingNotFound) }
                // The row builder captures the filtered list, the matcher, the toggler and the
                // sheet state, so it is rebuilt on each recomposition with the current values.
                val row = SmartRoutingItems21Content(routingApps, isTarget, profile, strings, servers, targetToggle, editingApp, showServerSheet)
                // Keys are "route_" plus the package name, so rows keep their identity as the
                // search narrows the list, and the prefix keeps them apart from the "dpi_" keys.
                items(
                    routingApps.size, SmartRoutingItemKey({ "route_" + it.packageName }, routingApps),
                    SmartRoutingItemContentType(SmartRoutingNullContentType, routingApps)
                ) { row(this, it, currentComposer, 0) }
            }
            item {
                AnimatedMenuItem(5) {
                    AnimatedToggleCard(
                        strings.dpiTitle, if (profile.dpiEnabled) strings.dpiSubtitleOn else strings.dpiSubtitleOff, strings.dpiDescription,
                        Icons.Default.Shield, profile.dpiEnabled, DpiEnabledSetter(profileViewModel), expanded("dpi"), expander("dpi")
                    )
                }
            }
            // Like smart routing, the DPI extras need both the card expanded and the feature
            // enabled.
            if (expanded("dpi") && profile.dpiEnabled) {
                // Chip labels come straight from the enum names, lowercased with underscores
                // turned to spaces, so A_B shows as "a b".
                item { ChoiceChips(DpiMode.entries, profile.dpiMode, { it.name.lowercase().replace('_', ' ') }, DpiModeSetter(profileViewModel)) }
                item { SectionLabel(strings.dpiDomainsTitle) }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(domain, { domain = it }, Modifier.weight(1f), placeholder = { Text(strings.dpiDomainPlaceholder) }, singleLine = true)
                        // The text goes to DpiDomainAdder as typed and the field is cleared right
                        // after.
                        TextButton(onClick = { DpiDomainAdder(profileViewModel)(domain); domain = "" }) { Text(strings.dpiAddDomain) }
                    }
                }
                if (profile.dpiSelectedDomains.isEmpty()) item { SectionLabel(strings.dpiNoDomains) }
                // Rows are keyed by the domain string, so each domain must appear once in the
                // list.
                items(profile.dpiSelectedDomains, key = { "dpi_domain_$it" }) { d ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(d, color = Color.White, modifier = Modifier.weight(1f))
                        IconButton(onClick = { DpiDomainRemover(profileViewModel)(d) }) { Icon(Icons.Default.Close, contentDescription = null, tint = Color.White) }
                    }
                }
                item { SectionLabel(strings.dpiAppsTitle) }
                // Bound to the same query as the smart routing search above.
                item { SearchField(query, strings.smartRoutingSearch) { query = it } }
                if (found.isEmpty()) item { SectionLabel(strings.dpiNoAppsFound) }
                // Selected DPI apps are trimmed and lowercased into a set for lookup by the row
                // builder.
                val row = DpiSectionItem(found, profile.dpiSelectedApps.map { it.trim().lowercase() }.toSet(), DpiAppToggler(profileViewModel))
                // Reuses the smart routing key class with a "dpi_" prefix in place of "route_".
                items(found.size, SmartRoutingItemKey({ "dpi_" + it.packageName }, found), DpiSectionContentType(DpiSectionDefaultKey, found)) { row(this, it) }
            }
            item { SectionLabel(strings.securitySectionTitle) }
            item {
                AnimatedMenuItem(6) {
                    AnimatedToggleCard(
                        strings.pushNotificationsTitle, strings.pushNotificationsSubtitle, strings.pushNotificationsSubtitle, Icons.Default.Notifications,
                        profile.pushNotificationsEnabled, PushNotificationsSetter(profileViewModel), expanded("push"), expander("push")
                    )
                }
            }
            item { SectionLabel(strings.adminSectionTitle) }
            item {
                AnimatedMenuItem(7) {
                    AnimatedToggleCard(
                        strings.adminModeTitle, strings.adminModeSubtitle, strings.adminModeSubtitle, Icons.Default.Speed,
                        profile.adminModeEnabled, AdminModeSetter(profileViewModel), expanded("admin"), expander("admin")
                    )
                }
            }
            // The value shows the entry count, and the description shows the latest message or the
            // empty-log text; a tap opens the dialog rather than expanding.
            item {
                AnimatedMenuItem(8) {
                    AnimatedNavigationCard(
                        strings.logsDialogTitle, logs.size.toString(), logs.lastOrNull()?.message ?: strings.logsEmpty, Icons.Default.Description,
                        { showLogs = true }, isExpanded = expanded("logs"), onExpandedChange = expander("logs")
                    )
                }
            }
        }
    }

    // Drawn outside the LazyColumn, over the whole screen, while showLogs is true.
    if (showLogs) {
        val clipboard = LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = { showLogs = false },
            title = { Text(strings.logsDialogTitle) },
            text = {
                Text(
                    if (logs.isEmpty()) strings.logsEmpty else DiagnosticsLogger.formattedLog(),
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), fontSize = 11.sp
                )
            },
            confirmButton = { TextButton(onClick = { showLogs = false }) { Text(strings.closeButton) } },
            dismissButton = {
                Row {
                    // Clearing leaves the dialog open.
                    IconButton(onClick = { DiagnosticsLogger.clear() }) { Icon(Icons.Default.Delete, contentDescription = null) }
                    // Copies the formatted log text, the same text the dialog shows.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(DiagnosticsLogger.formattedLog())) }) { Text(strings.copyButton) }
                }
            }
        )
    }

    // The sheet needs both the flag and an app; dismissing it clears only the flag, so editingApp
    // keeps the last app.
    val app = editingApp.value
    if (showServerSheet.value && app != null) {
        ModalBottomSheet(onDismissRequest = { showServerSheet.value = false }, containerColor = Color(0xFF11141D)) {
            // Destructured in the plain, XHTTP, Lockdown order that serverGroups returns.
            val (plain, xhttp, lockdown) = serverGroups(servers)
            val assign = AppServerSetter(profileViewModel)
            // Emits one item per server keyed by server id; all three groups share this
            // LazyColumn, so ids must be unique across them.
            fun LazyListScope.serverItems(group: List<Server>) = items(
                group.size, SmartRoutingKeyProvider({ it.id }, group), SmartRoutingContentTypeProvider({ null }, group)
            ) { SmartRoutingServerItem(group, profile, app, assign, showServerSheet)(this, it) }
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // selectServerForApp is a format string that takes the app label.
                item { Text(strings.selectServerForApp.format(app.label), color = Color.White, fontWeight = FontWeight.Bold) }
                item {
                    // The default row counts as chosen when the app has no entry in
                    // parallelAppMappings; choosing it assigns null and closes the sheet.
                    SheetRow(strings.mainTunnelDefault, profile.parallelAppMappings[app.packageName] == null, null) {
                        assign(app.packageName, null)
                        showServerSheet.value = false
                    }
                }
                serverItems(plain)
                // Only the XHTTP and Lockdown groups get headers, and only when non-empty; plain
                // servers come first with no header.
                if (xhttp.isNotEmpty()) item { Text(text = "XHTTP", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
                serverItems(xhttp)
                if (lockdown.isNotEmpty()) item { Text(text = "Lockdown", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
                serverItems(lockdown)
                // Bottom space so the last server row can scroll clear of the sheet edge.
                item { Spacer(modifier = Modifier.height(height = 32.dp)) }
            }
        }
    }
}
