/*
 * Renders the interface settings screen as a scrolling list of cards that read the collected
 * profile state and write each choice back through ProfileViewModel, keeping no local copy of the
 * settings. Values the cards select from, such as the matching avatar option, the
 * opaque/transparent avatar pair and the control layout, are derived from the profile on
 * recomposition, and the avatar ones are cached per avatar URI. All expandable cards share one
 * nullable key holding the open card's name. Avatar changes from the picker and from the
 * transparency toggle both go through applyAvatarSelection. That function updates the profile,
 * applies the launcher icon and posts a banner, which the screen clears after 2200 ms. The helpers
 * below map preset ids between their opaque and transparent variants, build localized banner text
 * and load small preview bitmaps.
 */
package io.sellanor.sellanor

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.NavController
import io.sellanor.sellanor.ui.theme.ElectricBlue
import io.sellanor.sellanor.ui.theme.RichPurple
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Pairs each opaque preset avatar id with its transparent variant. Only avatars listed here get
 * the transparency toggle, and both ids of a pair must also resolve through AvatarPresets or the
 * toggle stays hidden.
 */
private val avatarTransparentByOpaqueId = mapOf(
    "ic_launcherblackwhite" to "ic_launcherblacktransperent",
    "ic_launcherwhitestily" to "ic_launcherwhitetransperent",
    "ic_launcherpinkwhite" to "ic_launcherpinkwhitetransperent",
    "ic_launcherpinkpinkblack" to "ic_launcherpinkblacktransperent"
)

/**
 * Inverse lookup built from the map above, so an id can be classified from either side. associate
 * keeps the last entry when values repeat; the four values here are distinct, so every transparent
 * id maps back to exactly one opaque id.
 */
private val avatarOpaqueByTransparentId = avatarTransparentByOpaqueId.entries.associate { (k, v) -> v to k }

/**
 * Entry composable of the screen, opted in because TopAppBar is an experimental Material 3 API.
 * The navigation controller handles back and forward routes, and the profile view model is the
 * single source and sink of settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InterfaceSettingsScreen(
    navController: NavController,
    profileViewModel: ProfileViewModel
) {
    val context = LocalContext.current
    // Every card reads from this collected value, so a view model update recomposes the screen and
    // the cards show the new selection without holding state of their own.
    val currentProfile by profileViewModel.uiState.collectAsState()
    // Read through a composition local's current value, so titles and option labels follow
    // whichever string set the surrounding composition provides.
    val strings = localizedStrings.current.interfaceSettings
    // Each entry pairs a nullable language code with its display name; the language card uses the
    // codes as options and the names as labels.
    val languages = strings.availableLanguages

    // Remembered with no key, so it is computed once for the life of this composition and lists
    // every preset in AvatarPresets.items order, as URIs built from their ids.
    val avatarOptions = remember { AvatarPresets.items.map { AvatarPresets.toUri(it.id) } }
    // Normalizes the stored avatar to the option URI of its preset so the picker can match it
    // against avatarOptions. An avatar that resolves to no preset falls back to the default URI,
    // and the picker then marks the default entry. Recomputed only when avatarUri changes.
    val selectedAvatar = remember(currentProfile.avatarUri) {
        avatarPickerSelectedOption(currentProfile.avatarUri) ?: AvatarPresets.defaultUri()
    }
    // Null unless the current avatar is one half of a known opaque/transparent pair; a null value
    // hides the transparency row entirely.
    val avatarTransparencyPair = remember(currentProfile.avatarUri) {
        avatarTransparencyPairForUri(currentProfile.avatarUri)
    }

    // Shared by all cards so that only one of them is expanded at a time
    val avatarBannerState = remember { mutableStateOf<AvatarUpdateBannerState?>(null) }
    // Holds the key of the open card ("language", "theme", "avatar", "handedness", "actions",
    // "ui_extras" or "tunnel_nav"), or null when all cards are collapsed.
    val expandedCardState = remember { mutableStateOf<String?>(null) }
    // Delegates to the same state object that the avatar card and the transparency row receive, so
    // their setBanner writes and this screen's reads see one value.
    var avatarUpdateBanner by avatarBannerState

    // Keyed on the banner token rather than on the banner itself. A new banner with a different
    // token cancels the running delay and starts a fresh 2200 ms countdown. Clearing the banner to
    // null relaunches the effect once, and that run does nothing.
    LaunchedEffect(avatarUpdateBanner?.token) {
        if (avatarUpdateBanner != null) {
            delay(2200)
            avatarUpdateBanner = null
        }
    }

    // Russian help texts are used when either the profile language or the device locale is
    // Russian. For example, a profile set to "en" on a device whose locale language is "ru" still
    // gets the Russian descriptions, while card titles always come from strings.
    val isRu = currentProfile.languageCode.equals("ru", ignoreCase = true) ||
        Locale.getDefault().language.equals("ru", ignoreCase = true)

    // Center control takes precedence over the right-handed flag, so a profile with
    // useCenterControl true reports "center" whatever isRightHanded holds. The resulting string
    // must match one of the options in the handedness card, or no option shows as selected.
    val handedness = when {
        currentProfile.useCenterControl -> "center"
        currentProfile.isRightHanded -> "right"
        else -> "left"
    }
    val brushBg = Brush.linearGradient(listOf(Color(0xFF0A0C16), Color(0xFF1B1936), Color(0xFF0C1635), Color(0xFF0A0C16)))

    // The Box stacks the banner above the list, so the banner overlays the content instead of
    // pushing it down.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brushBg),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            TopAppBar(
                title = {
                    Text(text = strings.screenTitle, color = Color.White, fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )

            // Content
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // ── 1. YAZYK — selection card ────────────────────────────────────────────────
                item {
                    // The number passed to AnimatedMenuItem is the item's position among the
                    // cards, counting from 1 and skipping the spacer item.
                    AnimatedMenuItem(1) {
                        InterfaceSettingsLanguageCard(
                            strings, languages, isRu, profileViewModel, currentProfile, expandedCardState
                        )
                    }
                }

                // ── 2. TEMA — selection card ──────────────────────────────────────────────────
                item {
                    AnimatedMenuItem(2) {
                        InterfaceSettingsThemeCard(
                            strings, isRu, profileViewModel, currentProfile, expandedCardState
                        )
                    }
                }

                // ── 3. AVATAR — selection card ────────────────────────────────────────────────
                item {
                    AnimatedMenuItem(3) {
                        // The avatar card and the transparency row below both receive
                        // avatarBannerState, so whichever acts last replaces the banner currently
                        // shown.
                        InterfaceSettingsAvatarCard(
                            strings, isRu, avatarOptions, selectedAvatar, profileViewModel,
                            context, currentProfile, expandedCardState, avatarBannerState
                        )
                    }
                }

                // ── 4. QUICK TRANSPARENCY ─────────────────────────────────────────────────────
                item {
                    AnimatedMenuItem(4) {
                        InterfaceSettingsTransparencyItem(
                            avatarTransparencyPair, isRu, profileViewModel, context, currentProfile, avatarBannerState
                        )
                    }
                }

                // ── 5. HANDEDNESS ────────────────────────────────────────────────────────────
                item {
                    AnimatedMenuItem(5) {
                        // Handedness is passed as the derived string rather than as the profile,
                        // so this card's selection changes only when useCenterControl or
                        // isRightHanded change.
                        InterfaceSettingsHandednessCard(strings, isRu, handedness, profileViewModel, expandedCardState)
                    }
                }

                // ── 6. ACTION BUTTONS ────────────────────────────────────────────────────────
                item {
                    AnimatedMenuItem(6) {
                        InterfaceSettingsActionsCard(strings, isRu, profileViewModel, currentProfile, expandedCardState)
                    }
                }

                // ── 7. DOPOLNITELNO ───────────────────────────────────────────────────────────
                item {
                    AnimatedMenuItem(7) {
                        // Navigation cards take navController instead of the view model because
                        // they open other routes rather than change a setting on this screen.
                        InterfaceSettingsUiExtrasCard(strings, isRu, navController, expandedCardState)
                    }
                }

                // ── Section spacer ───────────────────────────────────────────────────────────
                item { Spacer(modifier = Modifier.height(height = 12.dp)) }

                // ── 8. TUNNEL SETTINGS — navigate card ───────────────────────────────────────
                item {
                    AnimatedMenuItem(8) {
                        InterfaceSettingsTunnelCard(strings, isRu, navController, expandedCardState)
                    }
                }
            }
        }

        // ── Avatar update banner ─────────────────────────────────────────────────────────
        AnimatedVisibility(
            visible = avatarUpdateBanner != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 72.dp),
            enter = slideInVertically(animationSpec = tween(380, easing = LinearOutSlowInEasing)) { -it } +
                fadeIn(animationSpec = tween(240)),
            exit = slideOutVertically(animationSpec = tween(220, easing = FastOutLinearInEasing)) { -it / 2 } +
                fadeOut(animationSpec = tween(180))
        ) {
            // Content renders only while the banner state is non-null. It is offset 72 dp from the
            // top; it enters by sliding down from one full height above and leaves by sliding up
            // half its height while fading.
            avatarUpdateBanner?.let { banner ->
                AvatarUpdateBanner(message = banner.message, isError = banner.isError)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Language selection card
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsLanguageCard(
    strings: InterfaceStrings,
    languages: List<Pair<String?, String>>,
    isRu: Boolean,
    viewModel: ProfileViewModel,
    currentProfile: Profile,
    expandedCard: MutableState<String?>
) {
    // Cached per isRu value; only the description switches language here, while the title and
    // option labels come from strings.
    val languageHelp = remember(isRu) {
        if (isRu) "Выберите язык интерфейса приложения" else "Choose the application interface language."
    }
    // The delegate lets the callbacks below read and write the shared open-card key directly.
    var currentExpandedCard by expandedCard
    // Opening sets this card's key, which closes any other card. Closing clears the key only if
    // this card still owns it, so a late collapse event cannot close a card opened since; with
    // "theme" open, a collapse from the language card keeps "theme". A null code, or a code
    // missing from languages, is labelled with the system-language value.
    AnimatedSelectionCard(
        title = strings.languageTitle,
        description = languageHelp,
        icon = Icons.Default.Language,
        options = languages.map { it.first },
        selectedOption = currentProfile.languageCode,
        onSelect = { viewModel.applyLanguageChoice(it) },
        labelForOption = { code ->
            languages.firstOrNull { it.first == code }?.second ?: strings.systemLanguageValue
        },
        isExpanded = currentExpandedCard == "language",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "language" else if (currentExpandedCard == "language") null else currentExpandedCard }
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Theme selection card
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsThemeCard(
    strings: InterfaceStrings,
    isRu: Boolean,
    viewModel: ProfileViewModel,
    currentProfile: Profile,
    expandedCard: MutableState<String?>
) {
    // Only the dark mode is offered, so the dropdown has a single option; the profile's stored
    // mode is still passed as selectedOption even when it is not in this list.
    val availableModes = listOf(ThemeMode.DARK)
    val themeHelp = remember(isRu) {
        if (isRu) "Настройте тему приложения. В данный момент доступна только тёмная тема"
        else "Customize the appearance. Currently, only dark cyber-theme is available."
    }
    var currentExpandedCard by expandedCard
    // Labels come from the localized map when it has an entry for the mode and fall back to the
    // mode's own label otherwise. Expansion uses the "theme" key with the same collapse rule as
    // the language card.
    AnimatedSelectionCard(
        title = strings.themeTitle,
        description = themeHelp,
        icon = Icons.Default.Palette,
        options = availableModes,
        selectedOption = currentProfile.themeMode,
        onSelect = { viewModel.applyThemeMode(it) },
        labelForOption = { mode ->
            strings.themeModeLabels[mode] ?: mode.label
        },
        isExpanded = currentExpandedCard == "theme",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "theme" else if (currentExpandedCard == "theme") null else currentExpandedCard }
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Avatar selection card + transparency quick button
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsAvatarCard(
    strings: InterfaceStrings,
    isRu: Boolean,
    avatarOptions: List<String>,
    selectedAvatar: String,
    viewModel: ProfileViewModel,
    context: Context,
    currentProfile: Profile,
    expandedCard: MutableState<String?>,
    avatarUpdateBanner: MutableState<AvatarUpdateBannerState?>
) {
    val avatarHelp = remember(isRu) {
        if (isRu) "Меняет встроенную иконку приложения в лаунчере"
        else "Changes the built-in avatar and the launcher icon (for built-in variants). New resources from mipmap and drawable are picked up automatically."
    }
    var currentExpandedCard by expandedCard
    // Selecting an option routes through applyAvatarSelection, with the currentProfile captured
    // here supplying the language for the banner text. Options that AvatarPresets.fromUri cannot
    // resolve are labelled with the raw URI.
    AnimatedSelectionCard(
        title = strings.avatarTitle,
        description = avatarHelp,
        icon = Icons.Default.AccountCircle,
        options = avatarOptions,
        selectedOption = selectedAvatar,
        onSelect = { uri ->
            applyAvatarSelection(
                context = context,
                viewModel = viewModel,
                currentProfileState = { currentProfile },
                setBanner = { banner -> avatarUpdateBanner.value = banner },
                selectedUri = uri
            )
        },
        labelForOption = { uri ->
            AvatarPresets.fromUri(uri)?.let { AvatarPresets.localizedTitle(it, currentProfile.languageCode) } ?: uri
        },
        selectedLeading = { uri ->
            // The current profile avatar wins over the option when it is set
            val shown = currentProfile.avatarUri?.takeIf { it.isNotBlank() } ?: uri
            AvatarPreviewChip(shown, true)
        },
        optionLeading = { uri, selected ->
            AvatarPreviewChip(uri, selected)
        },
        isExpanded = currentExpandedCard == "avatar",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "avatar" else if (currentExpandedCard == "avatar") null else currentExpandedCard }
    )
}

// ── Transparency quick button (standalone row, no duplicate card) ────────────────────────────────

@Composable
private fun InterfaceSettingsTransparencyItem(
    avatarTransparencyPair: AvatarTransparencyPair?,
    isRu: Boolean,
    viewModel: ProfileViewModel,
    context: Context,
    currentProfile: Profile,
    avatarUpdateBanner: MutableState<AvatarUpdateBannerState?>
) {
    // Renders nothing when no pair exists. Otherwise a click selects the other half of the pair,
    // for example moving from the opaque preset to its transparent variant, through the same path
    // as the avatar picker.
    avatarTransparencyPair?.let { pair ->
        AvatarTransparencyQuickButton(
            isRu = isRu,
            isTransparentSelected = pair.isTransparentSelected,
            onClick = {
                val targetUri = if (pair.isTransparentSelected) pair.opaqueUri else pair.transparentUri
                applyAvatarSelection(
                    context = context,
                    viewModel = viewModel,
                    currentProfileState = { currentProfile },
                    setBanner = { banner -> avatarUpdateBanner.value = banner },
                    selectedUri = targetUri
                )
            }
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Handedness / control layout card
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsHandednessCard(
    strings: InterfaceStrings,
    isRu: Boolean,
    handedness: String,
    viewModel: ProfileViewModel,
    expandedCard: MutableState<String?>
) {
    // The list order sets the dropdown order. The strings must match the values derived in the
    // screen and handled in onSelect below.
    val handednessOptions = listOf("center", "right", "left")
    val handednessHelp = remember(isRu) {
        if (isRu) "Расположение элементов управления картой" else "Map controls placement. Choose the most comfortable layout."
    }
    var currentExpandedCard by expandedCard
    // Left and right first turn off center control and then set the side. Choosing center leaves
    // isRightHanded untouched, so the previous side stays stored. An unlisted value does nothing
    // in onSelect and is labelled as left.
    AnimatedSelectionCard(
        title = strings.handednessTitle,
        description = handednessHelp,
        icon = Icons.Default.PanTool,
        options = handednessOptions,
        selectedOption = handedness,
        onSelect = { value ->
            when (value) {
                "center" -> viewModel.setCenterControlEnabled(true)
                "left" -> { viewModel.setCenterControlEnabled(false); viewModel.setRightHanded(false) }
                "right" -> { viewModel.setCenterControlEnabled(false); viewModel.setRightHanded(true) }
            }
        },
        labelForOption = { value ->
            when (value) {
                "center" -> strings.handednessCenter
                "right" -> strings.handednessRight
                else -> strings.handednessLeft
            }
        },
        isExpanded = currentExpandedCard == "handedness",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "handedness" else if (currentExpandedCard == "handedness") null else currentExpandedCard }
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Action buttons placement card
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsActionsCard(
    strings: InterfaceStrings,
    isRu: Boolean,
    viewModel: ProfileViewModel,
    currentProfile: Profile,
    expandedCard: MutableState<String?>
) {
    val actionsHelp = remember(isRu) {
        if (isRu) "Где отображать главные кнопки (Выбора сервера и Подключения)" else "Where to display the main action buttons."
    }
    var currentExpandedCard by expandedCard
    // Options are all entries of ActionButtonsPlacement. The label when has no else branch and
    // must stay exhaustive over the enum, so adding an entry stops this from compiling until the
    // entry gets a label.
    AnimatedSelectionCard(
        title = strings.actionButtonsTitle,
        description = actionsHelp,
        icon = Icons.Default.TouchApp,
        options = ActionButtonsPlacement.entries,
        selectedOption = currentProfile.actionButtonsPlacement,
        onSelect = { viewModel.setActionButtonsPlacement(it) },
        labelForOption = { value ->
            when (value) {
                ActionButtonsPlacement.MAP -> strings.actionButtonsMap
                ActionButtonsPlacement.LIST -> strings.actionButtonsList
                ActionButtonsPlacement.BOTH -> strings.actionButtonsBoth
            }
        },
        isExpanded = currentExpandedCard == "actions",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "actions" else if (currentExpandedCard == "actions") null else currentExpandedCard }
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Дополнительно card
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsUiExtrasCard(
    strings: InterfaceStrings,
    isRu: Boolean,
    navController: NavController,
    expandedCard: MutableState<String?>
) {
    val extrasHelp = remember(isRu) {
        if (isRu) "Дополнительные настройки отображения, шрифты, анимации"
        else "Additional display settings, fonts, and animations."
    }
    var currentExpandedCard by expandedCard
    // Tapping navigates to the "ui_display_settings" route, while expansion uses the separate key
    // "ui_extras" in the shared state.
    AnimatedNavigationCard(
        title = strings.uiExtrasTitle,
        value = strings.uiExtrasValue,
        description = extrasHelp,
        icon = Icons.Default.AutoAwesome,
        onClick = { navController.navigate("ui_display_settings") },
        isExpanded = currentExpandedCard == "ui_extras",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "ui_extras" else if (currentExpandedCard == "ui_extras") null else currentExpandedCard }
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Tunnel / VPN settings navigation card
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun InterfaceSettingsTunnelCard(
    strings: InterfaceStrings,
    isRu: Boolean,
    navController: NavController,
    expandedCard: MutableState<String?>
) {
    val tunnelHelp = remember(isRu) {
        if (isRu) "Настройки маршрутизации, раздельного туннелирования и параметров vpn ядра"
        else "Routing, split tunneling, and VPN core settings."
    }
    var currentExpandedCard by expandedCard
    // Works like the extras card but targets the "tunnel_settings" route with the RichPurple
    // accent and uses the key "tunnel_nav".
    AnimatedNavigationCard(
        title = strings.tunnelSettingsTitle,
        value = strings.tunnelSettingsValue,
        description = tunnelHelp,
        icon = Icons.Default.Security,
        onClick = { navController.navigate("tunnel_settings") },
        accentColor = RichPurple,
        isExpanded = currentExpandedCard == "tunnel_nav",
        onExpandedChange = { exp -> currentExpandedCard = if (exp) "tunnel_nav" else if (currentExpandedCard == "tunnel_nav") null else currentExpandedCard }
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Helper functions
// ─────────────────────────────────────────────────────────────────────────────

private fun avatarPickerShouldHideInList(uri: String): Boolean {
    // True only when the URI resolves to a preset whose id is one of the transparent variants in
    // the map; unresolved URIs and presets without an id give false.
    return AvatarPresets.fromUri(uri)?.id?.let { id ->
        avatarOpaqueByTransparentId.containsKey(id)
    } ?: false
}

/**
 * Round-trips through the preset id, so the result is built by the same toUri call that built
 * avatarOptions and can match an entry of that list; returns null when no preset matches.
 */
private fun avatarPickerSelectedOption(currentUri: String?): String? {
    return AvatarPresets.fromUri(currentUri)?.id?.let { AvatarPresets.toUri(it) }
}

/**
 * Resolves the current avatar to its preset id and looks the id up in both directions. For
 * example, the id "ic_launcherpinkwhite" is a key, so opaqueId is that id, transparentId is
 * "ic_launcherpinkwhitetransperent" and isTransparentSelected is false. Starting from the
 * transparent id gives the same two URIs with true. A URI with no preset, a preset with no id, or
 * an id in neither map gives null.
 */
private fun avatarTransparencyPairForUri(currentUri: String?): AvatarTransparencyPair? {
    val preset = AvatarPresets.fromUri(currentUri) ?: return null
    val id = preset.id ?: return null
    val opaqueId: String
    val transparentId: String
    when {
        avatarTransparentByOpaqueId.containsKey(id) -> {
            opaqueId = id
            transparentId = avatarTransparentByOpaqueId.getValue(id)
        }

        avatarOpaqueByTransparentId.containsKey(id) -> {
            transparentId = id
            opaqueId = avatarOpaqueByTransparentId.getValue(id)
        }

        else -> return null
    }

    val opaqueUri = AvatarPresets.toUri(opaqueId)
    val transparentUri = AvatarPresets.toUri(transparentId)
    // Both built URIs must resolve back to presets, so a pair whose variant has no preset returns
    // null and the toggle is not shown.
    if (AvatarPresets.fromUri(opaqueUri) == null || AvatarPresets.fromUri(transparentUri) == null) return null

    return AvatarTransparencyPair(
        opaqueUri = opaqueUri,
        transparentUri = transparentUri,
        isTransparentSelected = id == transparentId
    )
}

// ─────────────────────────────────────────────────────────────────────────────
//  Avatar update banner
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun AvatarUpdateBanner(message: String, isError: Boolean) {
    // Error banners use a red accent with the error icon, and all others use ElectricBlue with a
    // check mark. The accent tints the border, the icon circle and the icon at different alphas.
    val bannerAccent = if (isError) Color(0xFFFF6B7A) else ElectricBlue
    val iconVector = if (isError) Icons.Default.ErrorOutline else Icons.Default.CheckCircle
    val bannerShape = RoundedCornerShape(16.dp)
    val gradient = if (isError) {
        Brush.horizontalGradient(listOf(Color(0xFF3A111A), Color(0xFF25131A), Color(0xFF170E12)))
    } else {
        Brush.horizontalGradient(listOf(Color(0xFF0C2332), Color(0xFF122335), Color(0xFF11161F)))
    }

    // The first padding sets the outer margin, the clip, background and border then follow the
    // rounded shape, and the last padding spaces the content inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(bannerShape)
            .background(gradient)
            .border(width = 1.dp, color = bannerAccent.copy(alpha = 0.35f), shape = bannerShape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(bannerAccent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(iconVector, contentDescription = null, tint = bannerAccent, modifier = Modifier.size(16.dp))
            }
            // The text column takes the width left after the 26 dp icon, and the message is cut to
            // two lines with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                // The heading is a fixed Russian word on errors and the app name otherwise,
                // whatever the profile language.
                Text(
                    text = if (isError) "Ошибка" else "Sellanor",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
                Text(
                    text = message,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Avatar transparency quick button
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun AvatarTransparencyQuickButton(
    isRu: Boolean,
    isTransparentSelected: Boolean,
    onClick: () -> Unit
) {
    // The ON state uses ElectricBlue with a check icon, and OFF uses dimmed white with the palette
    // icon. The clickable modifier covers the whole card, so the entire row acts as the toggle.
    val accent = if (isTransparentSelected) ElectricBlue else Color.White.copy(alpha = 0.7f)
    val status = if (isTransparentSelected) {
        if (isRu) "Включена: прозрачная версия" else "On: transparent version"
    } else {
        if (isRu) "Выключена: обычная версия" else "Off: solid version"
    }

    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isTransparentSelected) Color(0xFF122639) else Color.White.copy(alpha = 0.04f)
        ),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.28f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isTransparentSelected) Icons.Default.CheckCircle else Icons.Default.Palette,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(16.dp)
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isRu) "Прозрачность" else "Transparency",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = status,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The ON/OFF badge reads the same in both languages.
            Text(
                text = if (isTransparentSelected) "ON" else "OFF",
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Avatar selection logic
// ─────────────────────────────────────────────────────────────────────────────

private fun applyAvatarSelection(
    context: Context,
    viewModel: ProfileViewModel,
    currentProfileState: () -> Profile,
    setBanner: (AvatarUpdateBannerState?) -> Unit,
    selectedUri: String
) {
    // Both steps run inside one runCatching. If updateAvatar throws, the launcher icon is never
    // applied. If the icon step throws after the profile update was requested, the error banner is
    // shown anyway.
    val result = runCatching {
        viewModel.updateAvatar(selectedUri)
        AppLauncherIconManager.apply(context, selectedUri)
    }
    setBanner(
        if (result.isSuccess) {
            // On success, the banner warns that the icon may be overridden when the theme check
            // finds an active theme package; otherwise it just confirms the update.
            val message = if (isSamsungThemeParkIconOverrideActive(context)) {
                // currentProfileState returns the profile captured by the calling composable, so
                // the language code is the one in effect when the card was composed, before this
                // update shows up.
                avatarUpdatedWithLauncherOverrideText(currentProfileState().languageCode)
            } else {
                avatarUpdatedToastText(currentProfileState().languageCode)
            }
            AvatarUpdateBannerState(message = message, isError = false)
        } else {
            AvatarUpdateBannerState(
                message = avatarUpdateFailedToastText(currentProfileState().languageCode),
                isError = true
            )
        }
    )
}

/**
 * Falls back to the device language when the profile has none, lowercases with Locale.ROOT and
 * keeps only the part before the first '-' or '_'. For example, "ru_RU" gives "ru" and "es-MX"
 * gives "es", while "fr" falls through to the English text.
 */
private fun avatarUpdatedToastText(languageCode: String?): String {
    val normalized = (languageCode ?: Locale.getDefault().language).lowercase(Locale.ROOT)
    return when (normalized.substringBefore('-').substringBefore('_')) {
        "ru" -> "Аватарка обновлена"
        "es" -> "Avatar actualizado"
        "de" -> "Avatar aktualisiert"
        else -> "Avatar updated"
    }
}

/**
 * Uses the same normalization as avatarUpdatedToastText and is called only when the theme check in
 * applyAvatarSelection returns true.
 */
private fun avatarUpdatedWithLauncherOverrideText(languageCode: String?): String {
    val normalized = (languageCode ?: Locale.getDefault().language).lowercase(Locale.ROOT)
    return when (normalized.substringBefore('-').substringBefore('_')) {
        "ru" -> "Аватар сохранен. Theme Park может переопределять иконку лаунчера."
        "es" -> "Avatar guardado. Theme Park puede sobrescribir el icono del launcher."
        "de" -> "Avatar gespeichert. Theme Park kann das Launcher-Symbol uberschreiben."
        else -> "Avatar saved. Theme Park may override the launcher icon."
    }
}

/**
 * Uses the same normalization and supplies the error banner text when either avatar step throws.
 */
private fun avatarUpdateFailedToastText(languageCode: String?): String {
    val normalized = (languageCode ?: Locale.getDefault().language).lowercase(Locale.ROOT)
    return when (normalized.substringBefore('-').substringBefore('_')) {
        "ru" -> "Не удалось обновить аватарку"
        "es" -> "No se pudo actualizar el avatar"
        "de" -> "Avatar konnte nicht aktualisiert werden"
        else -> "Failed to update avatar"
    }
}

/**
 * Returns false at once when Build.MANUFACTURER does not match the checked string, ignoring case,
 * so the settings lookups run only on that manufacturer's devices.
 */
private fun isSamsungThemeParkIconOverrideActive(context: Context): Boolean {
    if (!Build.MANUFACTURER.equals("samsung", ignoreCase = true)) return false

    val resolver = context.contentResolver
    // Each key is looked up in System, then Secure, then Global settings, and the first non-null
    // value is used.
    val keys = listOf(
        "current_sec_active_themepackage",
        "current_sec_appicon_theme_package",
        "theme_app_icon_package_name"
    )

    keys.forEach { key ->
        val value = runCatching {
            Settings.System.getString(resolver, key)
                ?: Settings.Secure.getString(resolver, key)
                ?: Settings.Global.getString(resolver, key)
        }.getOrNull()?.trim().orEmpty()

        // Blank values and the literal strings "default" and "null" count as no theme. The first
        // key with any other value returns true, and the remaining keys are not read.
        if (value.isNotBlank() &&
            !value.equals("default", ignoreCase = true) &&
            !value.equals("null", ignoreCase = true)
        ) {
            return true
        }
    }

    return false
}

// ─────────────────────────────────────────────────────────────────────────────
//  Avatar preview chip
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun AvatarPreviewChip(uri: String, selected: Boolean) {
    // A blank URI is replaced by the default preset URI. A URI that maps to no drawable gives a
    // null resource, and the chip then shows the generic account icon.
    val safeUri = if (uri.isBlank()) AvatarPresets.defaultUri() else uri
    val drawableRes = AvatarPresets.drawableFromUri(safeUri)
    val context = LocalContext.current

    // The bitmap is cached per context and resource id, so recomposition does not rasterize the
    // drawable again.
    val bitmap = remember(context, drawableRes) {
        drawableRes?.let { loadAvatarPreviewBitmap(context, it) }
    }

    // A selected chip gets a stronger blue border and a lighter fill than an unselected one.
    val accent = if (selected) ElectricBlue.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.18f)

    Card(
        modifier = Modifier.size(26.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = if (selected) 0.14f else 0.06f)
        ),
        border = BorderStroke(1.dp, accent)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            when {
                // ContentScale.Fit keeps the bitmap's aspect ratio inside the 26 dp chip.
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

                else -> Icon(
                    imageVector = Icons.Default.AccountCircle,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = 0.75f),
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/**
 * Rasterizes the drawable at a fixed 128 by 128 pixels, whatever its intrinsic size. A missing
 * drawable or any exception gives null, and the chip then shows its fallback icon.
 */
private fun loadAvatarPreviewBitmap(context: Context, resId: Int): ImageBitmap? {
    return runCatching {
        ContextCompat.getDrawable(context, resId)?.toBitmap(128, 128)?.asImageBitmap()
    }.getOrNull()
}
