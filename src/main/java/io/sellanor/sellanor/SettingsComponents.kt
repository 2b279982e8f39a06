/*
 * Reusable settings building blocks: a staggered entrance animation, one private card layout that
 * the toggle, selection and navigation cards fill in, and list rows for server sheets and app
 * routing. None of the cards holds its own expanded state; each reports a header or info click
 * through a callback carrying the negated isExpanded, so the caller decides which card is open.
 * Helpers here also load the installed app list off the main thread and split a server list into
 * the three groups that the server sheets show.
 */
package io.sellanor.sellanor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sellanor.sellanor.ui.theme.ElectricBlue
import io.sellanor.sellanor.ui.theme.LocalAnimationsEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// Fades and slides a settings item in, staggered by its position.
@Composable
fun AnimatedMenuItem(index: Int, content: @Composable () -> Unit) {
    // With animations off, shown starts true, so AnimatedVisibility starts visible and plays no
    // entrance.
    val animate = LocalAnimationsEnabled.current
    var shown by remember { mutableStateOf(!animate) }
    // Runs once on first composition; the false-to-true change is what starts the enter transition
    // when animations are on.
    LaunchedEffect(Unit) { shown = true }
    // Both animations wait index * 40 ms, so item 3 starts after 120 ms and finishes 300 ms later;
    // the slide starts a quarter of the item's height below its final place.
    AnimatedVisibility(shown, enter = fadeIn(tween(300, index * 40)) + slideInVertically(tween(300, index * 40)) { it / 4 }) { content() }
}

// Card with an icon, title and trailing control; the header toggles the expanded part.
@Composable
private fun SettingsCard(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    accentColor: Color,
    isExpanded: Boolean,
    onHeaderClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
    expanded: @Composable () -> Unit
) {
    // Shared layout behind the toggle, selection and navigation cards, which differ only in the
    // trailing slot, the accent colour and what the header click does.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF151A26)),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The whole header is one click target, so a tap on the icon or title fires onHeaderClick;
        // controls in the trailing slot take their own clicks.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onHeaderClick).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon badge uses the accent at 18% alpha behind a full-strength tint of the same
            // colour.
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(accentColor.copy(alpha = 0.18f)), Alignment.Center) {
                Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(20.dp))
            }
            // weight(1f) gives the text all spare width, which pushes the trailing controls to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
                // A null subtitle drops the second line instead of leaving an empty one.
                if (subtitle != null) Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            trailing()
        }
        // The body below the header animates open and closed when the caller flips isExpanded.
        AnimatedVisibility(isExpanded) {
            Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { expanded() }
        }
    }
}

@Composable
private fun CardDescription(text: String) = Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)

/**
 * The header click only flips expansion; the Switch changes the value on its own, so the two never
 * trigger each other.
 */
@Composable
fun AnimatedToggleCard(
    title: String,
    subtitle: String,
    description: String,
    icon: ImageVector,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isExpanded: Boolean,
    onExpandChange: (Boolean) -> Unit
) = SettingsCard(title, subtitle, icon, ElectricBlue, isExpanded, { onExpandChange(!isExpanded) }, {
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}) { CardDescription(description) }

/**
 * Generic option picker: the header subtitle is the selected option's label, and the body lists
 * every option. Selection is compared with ==, and onSelect does not collapse the card, so a
 * caller that wants it closed after a choice must do that itself.
 */
@Composable
fun <T> AnimatedSelectionCard(
    title: String,
    description: String,
    icon: ImageVector,
    options: List<T>,
    selectedOption: T,
    onSelect: (T) -> Unit,
    labelForOption: (T) -> String,
    selectedLeading: (@Composable (T) -> Unit)? = null,
    optionLeading: (@Composable (T, Boolean) -> Unit)? = null,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    isCompact: Boolean = false
) = SettingsCard(title, labelForOption(selectedOption), icon, ElectricBlue, isExpanded, { onExpandedChange(!isExpanded) }, {
    // A null selectedLeading leaves the trailing slot empty.
    selectedLeading?.invoke(selectedOption)
}) {
    CardDescription(description)
    // Every option equal to selectedOption gets the highlight and the check, so equal duplicates
    // in options would all show as chosen.
    options.forEach { option ->
        val selected = option == selectedOption
        // isCompact only trims the vertical padding, from 12 dp to 8 dp.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(if (selected) ElectricBlue.copy(alpha = 0.2f) else Color(0xFF1A1E29))
                .clickable { onSelect(option) }.padding(horizontal = 14.dp, vertical = if (isCompact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // optionLeading receives the selected flag so it can style itself to match the
            // highlight.
            optionLeading?.invoke(option, selected)
            Text(labelForOption(option), color = Color.White, modifier = Modifier.weight(1f))
            if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = ElectricBlue)
        }
    }
}

/**
 * Overload with other parameter names; it forwards to the main overload with both leading slots
 * left null.
 */
@Composable
fun <T> AnimatedSelectionCard(
    title: String,
    description: String,
    icon: ImageVector,
    items: List<T>,
    selected: T,
    onSelected: (T) -> Unit,
    labelFor: (T) -> String,
    isCompact: Boolean,
    isExpanded: Boolean,
    onExpandChange: (Boolean) -> Unit
) = AnimatedSelectionCard(
    title, description, icon, items, selected, onSelected, labelFor,
    isExpanded = isExpanded, onExpandedChange = onExpandChange, isCompact = isCompact
)

// Settings row that opens something; the info button shows its description.
@Composable
fun AnimatedNavigationCard(
    title: String,
    value: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit,
    accentColor: Color = ElectricBlue,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit
) = SettingsCard(title, value, icon, accentColor, isExpanded, onClick, {
    // The info button toggles the description, while a tap anywhere on the header runs onClick, so
    // opening the description never navigates.
    IconButton(onClick = { onExpandedChange(!isExpanded) }) {
        Icon(Icons.Outlined.Info, contentDescription = null, tint = Color.White.copy(alpha = 0.6f))
    }
    // Chevron marking the card as a navigation entry.
    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
}) { CardDescription(description) }

// Installed apps, sorted by label, loaded off the main thread.
@Composable
fun rememberInstalledApps(): List<AppInfo> {
    val context = LocalContext.current
    // produceState starts with an empty list and restarts when the context changes, so callers
    // first render no apps and then recompose once loading ends.
    return produceState(emptyList<AppInfo>(), context) {
        // The package manager query and label lookups run on the IO dispatcher so the list can
        // build without blocking composition.
        value = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            // Flags 0 requests no extra metadata; the app's own package is filtered out so it
            // cannot be routed or excluded.
            pm.getInstalledApplications(0).filter { it.packageName != context.packageName }
                .map { AppInfo(it.packageName, pm.getApplicationLabel(it).toString()) }
                .sortedWith(AppInfoLabelComparator())
        }
    }.value
}

// "country:<code>" mapping target: flag and country name.
fun countryLabel(code: String): String = "${countryCodeToEmoji(code)} ${Locale("", code.uppercase()).displayCountry}"

// Plain servers, then XHTTP/WS ones, then Lockdown ones, as the server sheets group them.
internal fun serverGroups(servers: List<Server>): Triple<List<Server>, List<Server>, List<Server>> {
    // Lockdown is split off first, so a server that is both Lockdown and restricted lands only in
    // the Lockdown group; partition keeps the input order inside each group.
    val (lockdown, rest) = servers.partition { it.isLockdown() }
    // Among the remaining servers, isRestrictedNetwork picks the XHTTP/WS group, and every other
    // server is plain.
    val (xhttp, plain) = rest.partition { isRestrictedNetwork(it) }
    // The order plain, xhttp, lockdown is what SettingsScreen destructures, so reordering it would
    // mislabel the groups there.
    return Triple(plain, xhttp, lockdown)
}

@Composable
internal fun SectionLabel(text: String) = Text(text, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)

/**
 * A single-line, full-width field; the caller holds the text and must feed onChange back into
 * value.
 */
@Composable
internal fun SearchField(value: String, label: String, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
)

/**
 * Options scroll sideways rather than wrap, and extra is drawn after the options inside the same
 * scrolling row. A chip shows as selected when its option == selected.
 */
@Composable
internal fun <T> ChoiceChips(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit, extra: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { FilterChip(selected = it == selected, onClick = { onSelect(it) }, label = { Text(label(it)) }) }
        extra()
    }
}

// One choice in a server sheet: flag, name, and a check when chosen.
@Composable
internal fun SheetRow(label: String, selected: Boolean, flagRes: Int?, onClick: () -> Unit) {
    // SpaceBetween keeps the check at the right edge however long the label is.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (selected) ElectricBlue.copy(alpha = 0.2f) else Color(0xFF1A1E29))
            .clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // With flagRes null the row shows text only; Crop fills the 18 dp square with the
            // flag.
            if (flagRes != null) Image(painterResource(flagRes), null, Modifier.size(18.dp), contentScale = ContentScale.Crop)
            Text(label, color = Color.White)
        }
        if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = ElectricBlue)
    }
}

/**
 * Maps a Server onto SheetRow through its cleaned name and flag resource.
 */
@Composable
fun ServerSelectRow(server: Server, selected: Boolean, onClick: () -> Unit) = SheetRow(server.cleanName(), selected, serverFlagRes(server), onClick)

// An app with its checkbox; with bypassMode on, a button showing its server opens the server sheet.
@Composable
fun AppEntryRow(
    appInfo: AppInfo,
    selected: Boolean,
    bypassMode: Boolean,
    serverAssigned: String,
    mainTunnelDefault: String,
    onServerClick: () -> Unit,
    onToggle: () -> Unit
) {
    // A tap anywhere on the row toggles it, and the Checkbox ignores the new value it is handed
    // and calls the same onToggle, so both paths flip the same way.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF1A1E29))
            .clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(appInfo.label, color = Color.White)
            Text(appInfo.packageName, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The server button only exists in bypassMode; it takes its own click, so pressing it
        // opens the sheet without toggling the row.
        if (bypassMode) TextButton(onClick = onServerClick) {
            // The label is dimmed when it equals the default label and blue when the app has its
            // own server. With serverAssigned "Main" and mainTunnelDefault "Main" it is dimmed.
            Text(serverAssigned, color = if (serverAssigned == mainTunnelDefault) Color.White.copy(alpha = 0.6f) else ElectricBlue, fontSize = 12.sp)
        }
        Checkbox(checked = selected, onCheckedChange = { onToggle() })
    }
}

/**
 * Plain row: no pro mode, no targets and no edit action, so the server button never appears.
 */
@Composable
fun RoutingAppRow(app: AppInfo, checked: Boolean, onCheckedChange: () -> Unit) =
    RoutingAppRow(app, checked, onCheckedChange, false, null, null, null)

/**
 * The server button shows only when proMode is on and onEdit is non-null. The label falls back
 * from currentTarget to defaultTargetLabel to "". With currentTarget null and default "Main" it
 * reads "Main" dimmed; with both null both strings are empty and therefore equal.
 */
@Composable
fun RoutingAppRow(
    app: AppInfo,
    checked: Boolean,
    onToggleChecked: () -> Unit,
    proMode: Boolean,
    currentTarget: String?,
    defaultTargetLabel: String?,
    onEdit: (() -> Unit)?
) = AppEntryRow(app, checked, proMode && onEdit != null, currentTarget ?: defaultTargetLabel.orEmpty(), defaultTargetLabel.orEmpty(), onEdit ?: {}, onToggleChecked)

// The same row for callers written against the compiled form (explicit composer and change flags).
@Suppress("UNCHECKED_CAST")
fun RoutingAppRow(
    app: AppInfo,
    checked: Boolean,
    onToggleChecked: () -> Unit,
    proMode: Boolean,
    currentTarget: String?,
    defaultTargetLabel: String?,
    onEdit: (() -> Unit)?,
    composer: Composer,
    changed: Int,
    default: Int
) = (@Composable { RoutingAppRow(app, checked, onToggleChecked, proMode, currentTarget, defaultTargetLabel, onEdit) } as (Composer, Int) -> Unit)(composer, 0)
