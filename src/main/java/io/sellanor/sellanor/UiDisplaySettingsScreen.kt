/*
 * Renders a display settings screen of five expandable cards, three with on/off toggles and two
 * that pick one option from an enum, over a gradient backdrop under a top bar with a back button.
 * Each card reads its current value from the profile view model's collected UI state and sends
 * changes back through a view model call, so a control shows a new value only after that state
 * updates. One remembered key, shared by all cards, decides which card is expanded. Titles come
 * from the localized uiDisplay strings, while most descriptions are chosen inline in Russian or
 * English.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.navigation.NavController
import java.util.Locale

/**
 * The opt-in is required because the Material 3 TopAppBar used below is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UiDisplaySettingsScreen(
    navController: NavController,
    profileViewModel: ProfileViewModel,
) {
    // Collecting the flow as state makes the screen recompose on each new UI state, which is how
    // toggles and selections reflect the view model's values.
    val state by profileViewModel.uiState.collectAsState()
    // This group supplies the screen title, the card titles and subtitles, and the localized font
    // scale labels.
    val strings = localizedStrings.current.uiDisplay
    
    // Russian descriptions are shown when the profile or system language is Russian
    val isRu = state.languageCode.equals("ru", ignoreCase = true) || 
               Locale.getDefault().language.equals("ru", ignoreCase = true)
    
    // Holds the key of the one expanded card, or null when all are collapsed. Because there is a
    // single value, opening "font_scale" while "ui_anim" is open sets it to "font_scale", and the
    // animations card then sees isExpanded false and collapses. The state is remembered only for
    // this composition, so it resets when the screen is left.
    var activeCard by remember { mutableStateOf<String?>(null) }

    // The first and last colors match, so the gradient starts and ends on the same dark tone.
    val backgroundGradient = Brush.linearGradient(
        colors = listOf(
            Color(0xFF0A0C16),
            Color(0xFF1B1936),
            Color(0xFF0C1635),
            Color(0xFF0A0C16),
        ),
    )

    // The background is applied before the navigation bar padding, so the gradient also fills the
    // area behind the system navigation bar while the content is inset above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGradient)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A transparent container lets the gradient show through the bar. The back button pops the
        // navigation back stack.
        TopAppBar(
            title = {
                Text(strings.screenTitle, color = Color.White, fontWeight = FontWeight.Bold)
            },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )

        // Cards are spaced 16dp apart, and the 48dp bottom padding leaves room below the last
        // card.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                AnimatedMenuItem(index = 1) {
                    // Each onExpandChange clears the key only if this card is the active one. A
                    // collapse from a card that is no longer active therefore cannot close the
                    // card the user opened last.
                    AnimatedToggleCard(
                        title = strings.animationsTitle,
                        subtitle = strings.animationsSubtitle,
                        description = if (isRu) "Включает анимации по всему приложению. Отключите для экономии заряда батареи" else "Enables beautiful and smooth animations. Disable to save battery.",
                        icon = Icons.Default.AutoAwesome,
                        checked = state.uiAnimationsEnabled,
                        onCheckedChange = { profileViewModel.toggleUiAnimations(it) },
                        isExpanded = activeCard == "ui_anim",
                        onExpandChange = { if (it) activeCard = "ui_anim" else if (activeCard == "ui_anim") activeCard = null },
                    )
                }
            }
            item {
                AnimatedMenuItem(index = 2) {
                    // The switch is bound to notificationsEnabled but writes through
                    // setNotificationBadges, so it shows whatever value the view model stores
                    // after that call.
                    AnimatedToggleCard(
                        title = strings.notificationsTitle,
                        subtitle = strings.notificationsSubtitle,
                        description = if (isRu) "Показывать значки уведомлений и статусы соединения в системной шторке" else "Show notification badges and connection statuses in the system tray.",
                        icon = Icons.Default.NotificationsActive,
                        checked = state.notificationsEnabled,
                        onCheckedChange = { profileViewModel.setNotificationBadges(it) },
                        isExpanded = activeCard == "ui_notif",
                        onExpandChange = { if (it) activeCard = "ui_notif" else if (activeCard == "ui_notif") activeCard = null },
                    )
                }
            }
            item {
                AnimatedMenuItem(index = 3) {
                    AnimatedToggleCard(
                        title = strings.adminModeTitle,
                        subtitle = strings.adminModeSubtitle,
                        description = if (isRu) "Открывает доступ к расширенным настройкам" else "Unlocks advanced settings for experienced users.",
                        icon = Icons.Default.Security,
                        checked = state.adminModeEnabled,
                        onCheckedChange = { profileViewModel.setAdminModeEnabled(it) },
                        isExpanded = activeCard == "ui_admin",
                        onExpandChange = { if (it) activeCard = "ui_admin" else if (activeCard == "ui_admin") activeCard = null },
                    )
                }
            }
            item {
                AnimatedMenuItem(index = 4) {
                    // The options are every UiFontScale constant in declaration order. Each label
                    // comes from the localized fontScaleLabels map, and the constant's own label
                    // is used when the map has no entry for it.
                    AnimatedSelectionCard(
                        title = strings.fontSectionTitle,
                        description = if (isRu) "Изменение размера шрифта для текстов в приложении" else "Change the font size for texts in the app. Useful for readability.",
                        icon = Icons.Default.FormatSize,
                        items = UiFontScale.entries,
                        selected = state.uiFontScale,
                        onSelected = { profileViewModel.applyFontScale(it) },
                        labelFor = { strings.fontScaleLabels[it] ?: it.label },
                        isCompact = false,
                        isExpanded = activeCard == "font_scale",
                        onExpandChange = { if (it) activeCard = "font_scale" else if (activeCard == "font_scale") activeCard = null },
                    )
                }
            }
            item {
                AnimatedMenuItem(index = 5) {
                    // The title and description here are hard-coded in both languages rather than
                    // taken from strings. The option labels use each UiFontFamily constant's own
                    // label, so they are not localized.
                    AnimatedSelectionCard(
                        title = if (isRu) "Семейство шрифта" else "Font family",
                        description = if (isRu) "Выбор стиля шрифта для интерфейса" else "Choose the font style for the interface. This will change the app's visual character.",
                        icon = Icons.Default.TextFormat,
                        items = UiFontFamily.entries,
                        selected = state.uiFontFamily,
                        onSelected = { profileViewModel.applyFontFamily(it) },
                        labelFor = { it.label },
                        isCompact = false,
                        isExpanded = activeCard == "font_family",
                        onExpandChange = { if (it) activeCard = "font_family" else if (activeCard == "font_family") activeCard = null },
                    )
                }
            }
        }
    }
}
