/*
 * Renders the tunnel settings as expandable cards in two views, a main list and an advanced list,
 * switched by the saveable advanced flag after a confirmation dialog. Kill switch, IP preference
 * and core choice are read from the collected ProfileViewModel state itself. Everything else is
 * read from one preset picked by network. Each card hands edits to a ViewModel setter, text values
 * go through one shared edit dialog, and one shared open holder decides which card is expanded by
 * its title.
 */
package io.sellanor.sellanor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import io.sellanor.sellanor.ui.theme.ElectricBlue

// Tunnel settings and, behind a confirmation, their advanced part. Settings held in the presets are
// shown and set for the chosen network while Wi-Fi and mobile are kept separate, else for all.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TunnelSettingsScreen(navController: NavController, profileViewModel: ProfileViewModel) {
    val state by profileViewModel.uiState.collectAsState()
    val strings = localizedStrings.current.tunnel
    val vm = profileViewModel
    // The advanced view survives recreation through rememberSaveable, while confirmAdvanced uses
    // plain remember, so an open confirmation dialog is dropped on recreation.
    var advanced by rememberSaveable { mutableStateOf(false) }
    var confirmAdvanced by remember { mutableStateOf(false) }
    // The network tab chosen in the segments; it only affects which preset is shown and edited
    // while settings are separated by network.
    var network by rememberSaveable { mutableStateOf(ConnectionType.WIFI) }
    // The pending text edit as title, current value and the setter that receives the trimmed
    // input; a non-null value shows the edit dialog at the end of this function, and setting it to
    // null closes it.
    var edit by remember { mutableStateOf<Triple<String, String, (String) -> Unit>?>(null) }
    // Title of the expanded card, shared by every card through expander; cards are matched by
    // title, not by position.
    val open = remember { mutableStateOf<String?>(null) }
    val separate = state.separateTunnelSettingsByNetwork
    // Null when settings are not separated, so every per-preset setter below then gets null
    // instead of a network.
    val net = network.takeIf { separate }
    // Preset lookup order: the first preset whose connectionType equals net (with net null this
    // matches a preset whose connectionType is null), then the active preset, then the first one;
    // first() throws NoSuchElementException on an empty list, so presets must be non-empty here.
    val preset = state.presets.firstOrNull { it.connectionType == net }
        ?: state.presets.firstOrNull { it.id == state.activePresetId } ?: state.presets.first()
    // Always Wi-Fi then mobile, each labelled with the title of the first preset of that type or,
    // without one, the type's own label.
    val segments = listOf(ConnectionType.WIFI to Icons.Default.Wifi, ConnectionType.MOBILE to Icons.Default.SignalCellularAlt)
        .map { (type, icon) -> NetworkSegment(type, state.presets.firstOrNull { it.connectionType == type }?.title ?: type.label, icon) }
    // Kept per vm instance so the same callback object reaches the toggle on every recomposition.
    val killSwitchSetter = remember(vm) { TunnelKillSwitchSetter(vm) }
    val separateSetter = remember(vm) { TunnelSeparateTunnelSettingsSetter(vm) }
    val advancedSeparateSetter = remember(vm) { AdvancedSeparateTunnelSettingsSetter(vm) }
    val splitValue = if (separate) strings.splitByNetworkEnabled else strings.splitByNetworkDisabled
    // Only enabled in the advanced view, so system back first returns to the main list and only
    // then leaves the screen, matching the top bar button.
    BackHandler(advanced) { advanced = false }

    Column(
        Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0A0C16), Color(0xFF1B1936), Color(0xFF0C1635), Color(0xFF0A0C16))))
            .navigationBarsPadding()
    ) {
        TopAppBar(
            title = { Text(if (advanced) strings.advancedSettingsTitle else strings.screenTitle, color = Color.White, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = { if (advanced) advanced = false else navController.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!advanced) {
                SectionLabel(strings.dnsSectionTitle)
                // Tabs appear only while separated; otherwise net is null and network is ignored.
                if (separate) NetworkSegments(segments, network) { network = it }
                // Each DNS edit resends both servers, taking the other one from the preset as it
                // was when the card was composed.
                TunnelValue(open, strings.primaryDnsLabel, preset.dnsPrimary, Icons.Default.Dns) {
                    edit = Triple(strings.primaryDnsLabel, preset.dnsPrimary) { vm.setTunnelDns(it, preset.dnsSecondary, net) }
                }
                TunnelValue(open, strings.secondaryDnsLabel, preset.dnsSecondary, Icons.Default.Dns) {
                    edit = Triple(strings.secondaryDnsLabel, preset.dnsSecondary) { vm.setTunnelDns(preset.dnsPrimary, it, net) }
                }
                SectionLabel(strings.securitySectionTitle)
                // The kill switch is read from the profile state, not the preset, and its setter
                // receives no network.
                TunnelToggle(open, strings.killSwitchTitle, strings.killSwitchSubtitle, state.isKillSwitchEnabled, Icons.Default.Shield, strings.killSwitchDesc, killSwitchSetter)
                TunnelToggle(open, strings.fragmentationTitle, strings.fragmentationSubtitle, preset.fragmentationEnabled, Icons.AutoMirrored.Filled.CallSplit, strings.fragmentationDesc) { vm.setFragmentationEnabled(it, net) }
                TunnelToggle(open, strings.muxTitle, strings.muxSubtitle, preset.muxEnabled, Icons.Default.Layers, strings.muxDesc) { vm.setMuxEnabled(it, net) }
                TunnelToggle(open, strings.autoStealthTitle, strings.autoStealthSubtitle, preset.autoStealthOnFailure, Icons.Default.VisibilityOff, strings.autoStealthDesc) { vm.setAutoStealthOnFailure(it, net) }
                TunnelToggle(open, strings.gamingRoutingTitle, strings.gamingRoutingSubtitle, preset.gamingRoutingEnabled, Icons.Default.SportsEsports, strings.gamingRoutingDesc) { vm.setGamingRoutingEnabled(it, net) }
                SectionLabel(strings.networkSectionTitle)
                // The same toggle as in the advanced view, but wired to separateSetter; the
                // advanced view uses advancedSeparateSetter.
                TunnelToggle(open, strings.splitByNetworkTitle, splitValue, separate, Icons.Default.NetworkCheck, onChange = separateSetter)
                // A global preference with no network argument; a missing localized label falls
                // back to the enum's label.
                TunnelChoice(open, strings.ipPrefTitle, strings.ipPrefDesc, Icons.Default.Public, IpPreference.entries, state.preferredIpType, { strings.ipPreferenceLabels[it] ?: it.label }) { vm.setPreferredIpType(it) }
                SectionLabel(strings.coreSectionTitle)
                // Not edited here: a tap opens the core settings screen.
                TunnelValue(open, strings.corePreferenceTitle, strings.corePreferenceLabels[state.corePreference] ?: state.corePreference.label, Icons.Default.Memory, strings.corePreferenceDesc) {
                    navController.navigate(Screen.CoreSettings.route)
                }
                // Opens the confirmation dialog rather than switching views directly.
                TunnelValue(open, strings.advancedSettingsTitle, strings.advancedSettingsSubtitle, Icons.Default.Tune) { confirmAdvanced = true }
            } else {
                TunnelToggle(open, strings.splitByNetworkTitle, splitValue, separate, Icons.Default.NetworkCheck, onChange = advancedSeparateSetter)
                if (separate) NetworkSegments(segments, network) { network = it }
                TunnelToggle(open, strings.autoMtuTitle, strings.autoMtuSubtitle, preset.autoMtuEnabled, Icons.Default.AutoFixHigh) { vm.setAutoMtuEnabled(it, net) }
                // The current MTU is shown as text, with the allowed range ADVANCED_MTU_MIN to
                // ADVANCED_MTU_MAX appended to the description.
                TunnelValue(open, strings.advancedMtuTitle, "${preset.advancedMtu}", Icons.Default.Straighten, "${strings.advancedMtuSubtitle} ($ADVANCED_MTU_MIN–$ADVANCED_MTU_MAX)") {
                    // Non-numeric input is dropped without a call: "1400" reaches
                    // tuneAdvancedMtu(1400, net), while "abc" gives null and nothing happens; the
                    // range is not checked here.
                    edit = Triple(strings.advancedMtuTitle, "${preset.advancedMtu}") { v -> v.toIntOrNull()?.let { vm.tuneAdvancedMtu(it, net) } }
                }
                TunnelToggle(open, strings.fastTrackTitle, strings.fastTrackSubtitle, preset.fastTrackEnabled, Icons.Default.Bolt) { vm.setFastTrackEnabled(it, net) }
                TunnelValue(open, strings.fastTrackPortsTitle, preset.fastTrackUdpPorts, Icons.Default.Bolt, strings.fastTrackPortsSubtitle) {
                    edit = Triple(strings.fastTrackPortsTitle, preset.fastTrackUdpPorts) { vm.setFastTrackUdpPorts(it, net) }
                }
                TunnelToggle(open, strings.cdnEdgeTitle, strings.cdnEdgeSubtitle, preset.cdnEdgeEnabled, Icons.Default.Cloud) { vm.setCdnEdgeEnabled(it, net) }
                TunnelValue(open, strings.cdnEdgeSniTitle, preset.cdnEdgeSniCandidates, Icons.Default.Cloud, strings.cdnEdgeSniSubtitle) {
                    edit = Triple(strings.cdnEdgeSniTitle, preset.cdnEdgeSniCandidates) { vm.setCdnEdgeSniCandidates(it, net) }
                }
                TunnelToggle(open, strings.trafficGhostingTitle, strings.trafficGhostingSubtitle, preset.trafficGhostingEnabled, Icons.Default.BlurOn) { vm.setTrafficGhostingEnabled(it, net) }
                // Uses the ghosting toggle's subtitle as its description.
                TunnelChoice(open, strings.trafficGhostingModeTitle, strings.trafficGhostingSubtitle, Icons.Default.BlurOn, TrafficGhostingMode.entries, preset.trafficGhostingMode, { strings.trafficGhostingModeLabels[it] ?: it.label }) {
                    vm.setTrafficGhostingMode(it, net)
                }
                TunnelToggle(open, strings.dynamicMimicryTitle, strings.dynamicMimicrySubtitle, preset.dynamicMimicryEnabled, Icons.Default.TheaterComedy) { vm.setDynamicMimicryEnabled(it, net) }
                val advancedDns = listOf(preset.advancedDnsPrimary, preset.advancedDnsSecondary).filter { it.isNotBlank() }.joinToString(", ")
                TunnelValue(open, strings.advancedDnsTitle, advancedDns, Icons.Default.Dns, strings.advancedDnsSubtitle) {
                    edit = Triple(strings.advancedDnsTitle, advancedDns) { v ->
                        val dns = v.split(',', ' ').filter { it.isNotBlank() }
                        vm.setAdvancedDns(dns.getOrElse(0) { "" }, dns.getOrElse(1) { "" }, net)
                    }
                }
                TunnelToggle(open, strings.advancedIpv6Title, strings.advancedIpv6Subtitle, preset.advancedIpv6Enabled, Icons.Default.Public) { vm.setAdvancedIpv6Enabled(it, net) }
                TunnelToggle(open, strings.multipathTitle, strings.multipathSubtitle, preset.multiPathEnabled, Icons.Default.Route) { vm.setMultiPathEnabled(it, net) }
                // The empty subtitle also leaves the card's description empty, since description
                // defaults to subtitle.
                TunnelToggle(open, strings.batterySaveMultipathTitle, "", preset.batterySaveMultipathEnabled, Icons.Default.BatterySaver) { vm.setBatterySaveMultipathEnabled(it, net) }
                // The title is passed again as the description.
                TunnelChoice(open, strings.transportPreferenceTitle, strings.transportPreferenceTitle, Icons.Default.Route, TransportPreference.entries, preset.transportPreference, { strings.transportPreferenceLabels[it] ?: it.label }) {
                    vm.setTransportPreference(it, net)
                }
                TunnelToggle(open, strings.randomizePathTitle, "", preset.randomizeTransportPath, Icons.Default.Shuffle) { vm.setRandomizeTransportPath(it, net) }
                TunnelToggle(open, strings.smartWarmingTitle, "", preset.smartWarmingEnabled, Icons.Default.Whatshot) { vm.setSmartWarmingEnabled(it, net) }
            }
        }
    }
    // Entering the advanced view needs the confirm button; dismissing or cancelling only closes
    // the dialog.
    if (confirmAdvanced) AlertDialog(
        onDismissRequest = { confirmAdvanced = false },
        title = { Text(strings.advancedConfirmTitle) },
        text = { Text(strings.advancedConfirmDesc) },
        confirmButton = { TextButton(onClick = { confirmAdvanced = false; advanced = true }) { Text(strings.advancedConfirmEnter, color = ElectricBlue) } },
        dismissButton = { TextButton(onClick = { confirmAdvanced = false }) { Text(strings.advancedConfirmCancel) } }
    )
    edit?.let { (title, value, onConfirm) ->
        var text by remember(edit) { mutableStateOf(value) }
        AlertDialog(
            onDismissRequest = { edit = null },
            title = { Text(title) },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = { onConfirm(text.trim()); edit = null }) { Text(text = "OK", color = ElectricBlue) } },
            dismissButton = { TextButton(onClick = { edit = null }) { Text(strings.cancel) } }
        )
    }
}

/**
 * Builds the expand callback for one card: expanding stores its key, and collapsing clears open
 * only if that key is the one stored. With open "DNS", a collapse from "Mux" keeps "DNS", while a
 * collapse from "DNS" sets null.
 */
private fun expander(open: MutableState<String?>, key: String): (Boolean) -> Unit =
    { open.value = if (it) key else open.value.takeIf { k -> k != key } }

/**
 * A toggle card that is expanded while its title is in open; its description defaults to the
 * subtitle.
 */
@Composable
private fun TunnelToggle(open: MutableState<String?>, title: String, subtitle: String, checked: Boolean, icon: ImageVector, description: String = subtitle, onChange: (Boolean) -> Unit) =
    AnimatedToggleCard(
        title = title, subtitle = subtitle, description = description, icon = icon, checked = checked,
        onCheckedChange = onChange, isExpanded = open.value == title, onExpandChange = expander(open, title)
    )

/**
 * A tappable value card; its description defaults to the title.
 */
@Composable
private fun TunnelValue(open: MutableState<String?>, title: String, value: String, icon: ImageVector, description: String = title, onClick: () -> Unit) =
    AnimatedNavigationCard(
        title = title, value = value, description = description, icon = icon, onClick = onClick,
        isExpanded = open.value == title, onExpandedChange = expander(open, title)
    )

/**
 * An option picker card over any option type, labelled through label.
 */
@Composable
private fun <T> TunnelChoice(open: MutableState<String?>, title: String, description: String, icon: ImageVector, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) =
    AnimatedSelectionCard(
        title = title, description = description, icon = icon, options = options, selectedOption = selected, onSelect = onSelect,
        labelForOption = label, isExpanded = open.value == title, onExpandedChange = expander(open, title)
    )

@Composable
private fun NetworkSegments(segments: List<NetworkSegment>, selected: ConnectionType, onSelect: (ConnectionType) -> Unit) {
    // Segments share the row width equally through weight(1f).
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        segments.forEach { segment ->
            val on = segment.type == selected
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .background(if (on) ElectricBlue.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.05f))
                    .clickable { onSelect(segment.type) }.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(segment.icon, contentDescription = null, tint = if (on) ElectricBlue else Color.White.copy(alpha = 0.7f), modifier = Modifier.size(18.dp))
                Text(segment.label, color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
