/*
 * Renders the server picker: the view model's server list is narrowed to enabled,
 * non-auto-recommended entries, passed through filterServers with the search text and the active
 * filter chip, then grouped by resolved country code into a LazyColumn of CountryHeader rows, each
 * followed by ServerListItem cards. Tapping a card either switches the live connection or selects
 * the server and returns to the Main screen, depending on whether SellanorVpnService reports that
 * it is running. The gaming-mode button only records the requested state. The confirmation dialog
 * then writes routing, core and MTU settings through the view model and restarts the process via
 * restartAppForGamingModeFromServerList.
 */
package io.sellanor.sellanor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import io.sellanor.sellanor.ui.PingBadge
import io.sellanor.sellanor.ui.theme.DeepBlack
import io.sellanor.sellanor.ui.theme.ElectricBlue
import io.sellanor.sellanor.ui.theme.MutedPurple
import java.util.Locale
import kotlin.system.exitProcess

/**
 * MTU values passed to tuneAdvancedMtu when gaming mode is turned off or on. The dialog and button
 * texts spell out 1320 as literal text, so they must be edited together with GAMING_MODE_MTU.
 */
private const val DEFAULT_MODE_MTU = 1450
private const val GAMING_MODE_MTU = 1320

/**
 * Collects four view-model flows plus the VPN service's running flag. Every derived list below is
 * recomputed from these through remember keys, so a new emission re-filters and regroups the list
 * with no extra wiring.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegionSelectionScreen(
    navController: NavController,
    profileViewModel: ProfileViewModel
) {
    val profile by profileViewModel.uiState.collectAsState()
    val servers by profileViewModel.mapServers.collectAsState()
    val speedTestStates by profileViewModel.speedTests.collectAsState()
    val context = LocalContext.current
    val selected = profile.selectedServer ?: servers.firstOrNull() ?: ServerCatalog.featuredServers.firstOrNull()
    val isRefreshingPings by profileViewModel.isRefreshingPings.collectAsState()
    val vpnConnected by SellanorVpnService.isRunning.collectAsState()
    val strings = localizedStrings.current.region
    // Matches any language code that starts with "ru", such as "ru" or "ru-RU", in either case.
    // The result is cached until the code changes.
    val isRussian = remember(profile.languageCode) { profile.languageCode.startsWith("ru", ignoreCase = true) }
    var searchQuery by remember { mutableStateOf("") }
    var serverFilter by remember { mutableStateOf(ServerFilter.Fastest) }
    // Three states: null hides the dialog, while true or false is the gaming-mode state the user
    // asked to switch to and is shown in the dialog text.
    var showGamingModeRestartDialog by remember { mutableStateOf<Boolean?>(null) }

    // Saved servers that are disabled or auto-recommended are dropped here, so the Saved filter
    // never offers them.
    val savedServers = remember(profile.savedServers) {
        profile.savedServers.filter { it.isEnabled && !it.autoRecommended }
    }
    // The same exclusion is applied to the catalogue list, so the two inputs to filterServers are
    // filtered consistently.
    val visibleServers = remember(servers) {
        servers.filter { it.isEnabled && !it.autoRecommended }
    }
    // Rebuilt whenever the search text, the active chip or either source list changes. Sorting and
    // narrowing all happen in filterServers.
    val filteredServers = remember(visibleServers, savedServers, searchQuery, serverFilter) {
        filterServers(
            all = visibleServers,
            saved = savedServers,
            query = searchQuery,
            filter = serverFilter,
            strings = strings
        )
    }
    // groupBy keeps each group in the order filterServers produced, and toSortedMap orders only
    // the groups. Example with Fastest: A(DE, 80), B(US, 30) and C(DE, 40) sort to B, C, A, which
    // gives DE:[C, A] followed by US:[B].
    val serversByCountry = remember(filteredServers) {
        filteredServers
            .groupBy { it.resolvedCountryCode }
            .toSortedMap(compareBy { it })
    }

    // Starts false and flips once after the first composition, so both AnimatedVisibility blocks
    // play their enter animation each time the screen enters composition.
    var contentVisible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        contentVisible = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF0C121D), DeepBlack, Color(0xFF05080F)),
                    startY = 0f,
                    endY = Float.POSITIVE_INFINITY
                )
            )
    ) {
        TopAppBar(
            title = {
                Text(
                    strings.screenTitle,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = Color.White
            )
        )

        // Fades in while sliding up from one fifth of the block's own height below its final
        // position. The list below starts from one eighth and uses slightly longer durations, so
        // it settles just after the controls.
        AnimatedVisibility(
            visible = contentVisible,
            enter = fadeIn(animationSpec = tween(260)) + slideInVertically(
                initialOffsetY = { it / 5 },
                animationSpec = tween(340, easing = FastOutSlowInEasing)
            )
        ) {
            Column {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                placeholder = {
                    Text(
                        strings.searchPlaceholder,
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color.White.copy(alpha = 0.6f)
                    )
                },
                leadingIcon = {
                    Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = Color.White.copy(alpha = 0.7f))
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true
            )

            Spacer(Modifier.height(10.dp))

            ServerFilterRow(
                activeFilter = serverFilter,
                onFilterSelected = { serverFilter = it },
                modifier = Modifier.padding(horizontal = 12.dp),
                strings = strings
            )

            Spacer(Modifier.height(12.dp))

            // A manual refresh passes both force flags as true. The automatic refresh after
            // selecting a server passes them as false.
            PingRefreshButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                isRefreshing = isRefreshingPings,
                onRefresh = { profileViewModel.refreshServerPings(forceWarm = true, force = true) },
                strings = strings
            )

            Spacer(Modifier.height(8.dp))
            // The button never changes the setting itself. It only opens the restart dialog with
            // the opposite of the current value.
            GamingModeButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                enabled = profile.gamingRoutingEnabled,
                isRussian = isRussian,
                onToggle = { nextEnabled ->
                    showGamingModeRestartDialog = nextEnabled
                }
            )

            Spacer(Modifier.height(8.dp))
            }
        }

        AnimatedVisibility(
            visible = contentVisible,
            enter = fadeIn(animationSpec = tween(320)) + slideInVertically(
                initialOffsetY = { it / 8 },
                animationSpec = tween(360, easing = FastOutSlowInEasing)
            )
        ) {
            // All spacing between headers and cards comes from spacedBy, so headers add only their
            // own vertical padding on top of it.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // An empty result shows the placeholder in place of headers. Because filterServers
                // falls back to the searched list for Saved, this happens only when search or the
                // Reality filter leaves nothing.
                if (filteredServers.isEmpty()) {
                    item {
                        EmptyServerState(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 48.dp),
                            strings = strings
                        )
                    }
                } else {
                    // For each country, one header item is emitted, then one item per server. The
                    // header's flag and title are taken from the first server in the group.
                    serversByCountry.forEach { (_, group) ->
                        val flagRes = group.firstOrNull()?.let(::serverFlagRes)
                        val title = group.firstOrNull()?.cleanName().orEmpty()
                        // The header key joins the country code with the group size, so the key
                        // changes whenever the number of servers in that country changes.
                        item(key = "header_${group.firstOrNull()?.resolvedCountryCode}_${group.size}") {
                            CountryHeader(
                                flagRes = flagRes,
                                title = title,
                                count = group.size,
                                strings = strings
                            )
                        }
                        // Item keys must be unique across the whole LazyColumn. Server ids serve
                        // as keys, which lets Compose keep each card's state, such as its scale
                        // animation, when the list is re-sorted.
                        items(group.size, key = { index -> group[index].id }) { index ->
                            val server = group[index]
                            // isSelected compares ids against the profile's stored selection, not
                            // against the fallback computed above. Speed test starts the test
                            // before navigating and URI-encodes the id so it forms a single route
                            // segment.
                            ServerListItem(
                                modifier = Modifier.fillMaxWidth(),
                                server = server,
                                isSelected = server.id == profile.selectedServer?.id,
                                adminModeEnabled = profile.adminModeEnabled,
                                speedTestState = speedTestStates[server.id],
                                onSpeedTest = {
                                    profileViewModel.runSpeedTest(server)
                                    navController.navigate("speedtest/${Uri.encode(server.id)}")
                                },
                                onConnect = {
                                    if (vpnConnected) {
                                        // With the tunnel running, the view model is asked to
                                        // switch the connection directly, and the screen then
                                        // returns to Main.
                                        profileViewModel.connectServer(server)
                                        profileViewModel.updateCurrentScreen(Screen.Main)
                                        navController.navigate(Screen.Main.route) {
                                            popUpTo(Screen.Main.route) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                    } else {
                                        // With no tunnel running, auto-connect is permitted first,
                                        // then the server is stored as the selection, so the Main
                                        // screen sees both when it resumes.
                                        profileViewModel.setAutoConnectAllowed(true)
                                        profileViewModel.selectServer(server)
                                        profileViewModel.updateCurrentScreen(Screen.Main)
                                        // popUpTo with inclusive false pops back to the existing
                                        // Main entry and keeps it, removing this screen and
                                        // anything above it; launchSingleTop reuses that entry.
                                        navController.navigate(Screen.Main.route) {
                                            popUpTo(Screen.Main.route) { inclusive = false }
                                            launchSingleTop = true
                                        }
                                        // Runs after navigation, with no forcing and without a
                                        // busy indicator during cooldown, so the list is refreshed
                                        // quietly in the background.
                                        profileViewModel.refreshServerPings(
                                            forceWarm = false,
                                            force = false,
                                            showBusyIfCooldown = false
                                        )
                                    }
                                },
                                strings = strings
                            )
                        }
                    }
                }
            }
        }
    }
    // The order inside confirm matters: all four settings are written through the view model
    // before the process is killed, otherwise the restart would run with the old core and MTU.
    showGamingModeRestartDialog?.let { nextEnabled ->
        AlertDialog(
            onDismissRequest = { showGamingModeRestartDialog = null },
            icon = { Icon(imageVector = Icons.Filled.Tune, contentDescription = null, tint = Color.White) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showGamingModeRestartDialog = null
                        profileViewModel.setGamingRoutingEnabled(nextEnabled)
                        profileViewModel.setCorePreference(
                            if (nextEnabled) CorePreference.SINGBOX else CorePreference.XRAY
                        )
                        profileViewModel.setAutoMtuEnabled(!nextEnabled)
                        profileViewModel.tuneAdvancedMtu(if (nextEnabled) GAMING_MODE_MTU else DEFAULT_MODE_MTU)
                        restartAppForGamingModeFromServerList(context)
                    }
                ) {
                    Text(
                        if (isRussian) "Перезапустить" else "Restart",
                        color = ElectricBlue
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showGamingModeRestartDialog = null }) {
                    Text(
                        if (isRussian) "Отмена" else "Cancel",
                        color = Color.White.copy(alpha = 0.75f)
                    )
                }
            },
            title = {
                Text(if (isRussian) "Требуется перезапуск" else "Restart required")
            },
            text = {
                Text(
                    if (nextEnabled) {
                        // Each of the four texts is chosen from the requested state and the
                        // language flag, not from the current profile state.
                        if (isRussian) {
                            "Включить игровой режим? Применится SingBox и MTU 1320, после этого приложение перезапустится"
                        } else {
                            "Enable gaming mode? SingBox and MTU 1320 will be applied, then app will restart"
                        }
                    } else {
                        if (isRussian) {
                            "Выключить игровой режим? Возврат к Xray и стандартному MTU, после этого приложение перезапустится"
                        } else {
                            "Disable gaming mode? Revert to Xray and standard MTU, then app will restart"
                        }
                    }
                )
            },
            containerColor = Color(0xFF161925),
            titleContentColor = Color.White,
            textContentColor = Color.White
        )
    }
}

/**
 * Placeholder shown when the filtered list is empty, using the region strings for its title and
 * description.
 */
@Composable
private fun EmptyServerState(
    modifier: Modifier = Modifier,
    strings: RegionStrings
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.6f)
        )
        Text(
            strings.emptyStateTitle,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
        Text(
            strings.emptyStateDesc,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}

@Composable
private fun PingRefreshButton(
    modifier: Modifier = Modifier,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    strings: RegionStrings
) {
    // Styling matches GamingModeButton (same corner radius and padding), so the two buttons line
    // up as one stack.
    val shape = RoundedCornerShape(20.dp)
    val gradient = Brush.linearGradient(
        colors = listOf(
            MutedPurple.copy(alpha = 0.85f),
            ElectricBlue.copy(alpha = 0.9f)
        )
    )
    // Dims content while refreshing. The subtitle multiplies this again, giving 0.75 × 0.85 ≈ 0.64
    // while busy and 0.85 when idle.
    val contentAlpha = if (isRefreshing) 0.75f else 1f
    // The transition keeps looping all the time. It has a visible effect only while refreshing,
    // because the icon uses 0 degrees otherwise.
    val infinite = rememberInfiniteTransition(label = "refresh_rotation")
    val rotation by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(950, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "refresh_icon_rotation"
    )
    // The click is disabled during a refresh, so repeated taps cannot start overlapping ping
    // refreshes.
    Row(
        modifier = modifier
            .clip(shape)
            .background(gradient)
            .clickable(enabled = !isRefreshing, onClick = onRefresh)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .rotate(if (isRefreshing) rotation else 0f),
            tint = Color.White.copy(alpha = contentAlpha)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                strings.refreshPingTitle,
                color = Color.White.copy(alpha = contentAlpha),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                strings.refreshPingSubtitle,
                color = Color.White.copy(alpha = contentAlpha * 0.85f),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The trailing slot swaps the lightning icon for a spinner while a refresh is running.
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.FlashOn,
                contentDescription = null,
                modifier = Modifier.size(18.8.dp),
                tint = Color.White.copy(alpha = contentAlpha)
            )
        }
    }
}

/**
 * Stateless toggle row: it shows the current gaming-mode value and reports the requested opposite
 * value through onToggle.
 */
@Composable
private fun GamingModeButton(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    isRussian: Boolean,
    onToggle: (Boolean) -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    val gradient = Brush.linearGradient(
        colors = listOf(
            Color(0xCCB71C1C),
            Color(0xCCEF5350)
        )
    )
    // Unlike the refresh button, this row is always clickable, because confirmation is handled by
    // the caller's dialog.
    Row(
        modifier = modifier
            .clip(shape)
            .background(gradient)
            .clickable { onToggle(!enabled) }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Icon(
            imageVector = Icons.Default.SportsEsports,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (isRussian) "Игровой режим" else "Gaming mode",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            // The subtitle describes the current state, while the trailing slot shows a check when
            // on and an "ON" label when off.
            Text(
                if (enabled) {
                    if (isRussian) "Вкл: SingBox + MTU 1320" else "On: SingBox + MTU 1320"
                } else {
                    if (isRussian) "Выкл: Xray + стандартный MTU" else "Off: Xray + standard MTU"
                },
                color = Color.White.copy(alpha = 0.88f),
                style = MaterialTheme.typography.labelSmall
            )
        }
        if (enabled) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
        } else {
            Text(
                if (isRussian) "ВКЛ" else "ON",
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

// Relaunches the app in a fresh task and kills the current process so the new core settings take effect.
private fun restartAppForGamingModeFromServerList(context: Context) {
    // Uses the application context so the launch does not depend on the calling activity, which is
    // about to be destroyed.
    val appContext = context.applicationContext
    val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
    // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK discards the
    // existing task, so the app opens at its launcher entry.
    launchIntent?.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
    )
    // When no launch intent can be resolved, nothing is started, but the process is still
    // terminated below.
    if (launchIntent != null) {
        appContext.startActivity(launchIntent)
    }
    // Killing the process makes sure the new core and MTU settings are read again from a cold
    // start.
    Process.killProcess(Process.myPid())
    exitProcess(0)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ServerFilterRow(
    activeFilter: ServerFilter,
    onFilterSelected: (ServerFilter) -> Unit,
    modifier: Modifier = Modifier,
    strings: RegionStrings
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The when expression is exhaustive over the enum, so adding a ServerFilter constant
        // requires a label here and a branch in filterServers.
        ServerFilter.entries.forEach { filter ->
            val label = when (filter) {
                ServerFilter.Fastest -> strings.filterFastest
                ServerFilter.Stable -> strings.filterStable
                ServerFilter.Reality -> strings.filterReality
                ServerFilter.Saved -> strings.filterSaved
            }
            // Only the Fastest chip gets a leading icon. Selection is driven entirely by
            // activeFilter from the caller.
            FilterChip(
                selected = activeFilter == filter,
                onClick = { onFilterSelected(filter) },
                label = {
                    Text(label, style = MaterialTheme.typography.labelLarge)
                },
                leadingIcon = if (filter == ServerFilter.Fastest) {
                    {
                        Icon(Icons.Default.FlashOn, contentDescription = null)
                    }
                } else {
                    null
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.White.copy(alpha = 0.07f),
                    labelColor = Color.White,
                    selectedContainerColor = Color.White.copy(alpha = 0.2f)
                )
            )
        }
    }
}

/**
 * Stateless server card: it gets its selection, admin flag and speed-test state from the caller
 * and reports taps through two callbacks.
 */
@Composable
internal fun ServerListItem(
    modifier: Modifier = Modifier,
    server: Server,
    isSelected: Boolean,
    adminModeEnabled: Boolean,
    speedTestState: SpeedTestState?,
    onSpeedTest: () -> Unit,
    onConnect: () -> Unit,
    strings: RegionStrings
) {
    val colors = MaterialTheme.colorScheme
    val background = if (isSelected) {
        colors.primary.copy(alpha = 0.12f)
    } else {
        colors.surface
    }
    val borderColor = colors.outline.copy(alpha = 0.35f)
    // The selected card grows by 1.5 percent over 260 ms. Scale is applied before clip, so the
    // rounded background grows along with it.
    val cardScale by animateFloatAsState(
        targetValue = if (isSelected) 1.015f else 1f,
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
        label = "server_card_scale"
    )
    // A missing state counts as not running, so the speed-test button is enabled for servers that
    // have never been tested.
    val speedRunning = speedTestState?.isRunning == true

    // Tapping anywhere on the row runs onConnect, the same action as the Connect button on the
    // right.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .scale(cardScale)
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .clickable(onClick = onConnect)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(colors.primary.copy(alpha = 0.08f))
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Image(
                painter = painterResource(serverFlagRes(server)),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                server.cleanName(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                server.cleanCity(),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurface.copy(alpha = 0.7f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The host line is shown only when a vless host exists and is not blank.
            val host = server.vless?.host?.takeIf { it.isNotBlank() }
            if (host != null) {
                Text(
                    host,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurface.copy(alpha = 0.65f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            PingBadge(ping = server.ping, isAvailable = server.isAvailable)
            // The speed-test button exists only in admin mode and is disabled while that server's
            // test is running.
            if (adminModeEnabled) {
                TextButton(
                    onClick = onSpeedTest,
                    enabled = !speedRunning,
                    modifier = Modifier
                        .defaultMinSize(minWidth = 0.dp)
                        .padding(end = 2.dp)
                ) {
                    Text(
                        text = if (speedRunning) strings.testInProgress else "Speedtest",
                        color = colors.primary.copy(alpha = if (speedRunning) 0.6f else 0.9f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            TextButton(
                onClick = onConnect,
                modifier = Modifier
                    .defaultMinSize(minWidth = 0.dp)
                    .padding(end = 2.dp)
            ) {
                Text(
                    strings.connectButton,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // A 1 dp line drawn below the row in the outline colour at 35 percent alpha, acting as a
    // divider between cards.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(borderColor)
    )
}

/**
 * Applies the text search first, then the chip. Fastest and Stable sort ascending by ping or load,
 * and Reality keeps only servers whose vless security is "reality".
 */
private fun filterServers(
    all: List<Server>,
    saved: List<Server>,
    query: String,
    filter: ServerFilter,
    strings: RegionStrings
): List<Server> {
    // The query is trimmed and lowercased once here, using the same default locale as
    // matchesQuery, so letter case never affects a match.
    val normalizedQuery = query.trim().lowercase(Locale.getDefault())
    val searched = if (normalizedQuery.isBlank()) {
        all
    } else {
        all.filter { it.matchesQuery(normalizedQuery) }
    }
    return when (filter) {
        ServerFilter.Fastest -> searched.sortedBy { it.ping }
        ServerFilter.Stable -> searched.sortedBy { it.load }
        // When vless or its security is null, the nullable equals returns false, so such servers
        // are excluded.
        ServerFilter.Reality -> searched.filter { it.vless?.security.equals("reality", ignoreCase = true) }
        // Saved takes its entries from the profile's saved list, not from all, so it can show
        // saved servers that are missing from the catalogue list.
        ServerFilter.Saved -> {
            // When nothing is saved, the searched catalogue list is used in its place. Example: no
            // saved servers and query "de" returns every catalogue server matching "de".
            val savedResult = if (saved.isEmpty()) searched else saved
            val savedFiltered = if (normalizedQuery.isBlank()) {
                savedResult
            } else {
                savedResult.filter { it.matchesQuery(normalizedQuery) }
            }
            // If saved servers exist but none match the query, the result falls back to the
            // searched catalogue list, so this filter never produces an empty list while searched
            // has entries.
            if (savedFiltered.isEmpty()) searched else savedFiltered
        }
    }
}

/**
 * The blank check returns true. filterServers calls this only with a non-blank query, so from
 * there it is never hit.
 */
private fun Server.matchesQuery(query: String): Boolean {
    if (query.isBlank()) return true
    // The fields are joined with spaces before matching, so a query can span fields. Example: city
    // "Berlin", name "DE-1", code "DE" gives "berlin de-1 de ", which contains "berlin de".
    return listOf(city, name, countryCode, vless?.host.orEmpty())
        .joinToString(" ")
        .lowercase(Locale.getDefault())
        .contains(query)
}

@Composable
private fun CountryHeader(
    flagRes: Int?,
    title: String,
    count: Int,
    strings: RegionStrings
) {
    // The outer padding sits outside the clip, so it spaces the header from its neighbours, and
    // the inner padding sits inside the tinted background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null flag resource shows a globe emoji in place of the image.
            if (flagRes != null) {
                Image(
                    painter = painterResource(flagRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text("🌍", fontSize = 18.sp)
            }
            // A blank title, such as one from a server whose cleanName is empty, falls back to the
            // localized country placeholder.
            Text(
                title.takeIf { it.isNotBlank() } ?: strings.countryFallback,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = Color.White
            )
        }
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}
