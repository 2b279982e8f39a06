/*
 * A Compose screen with two expandable selection cards. One writes the global core preference and
 * the other writes a core override for the selected server, both through ProfileViewModel. The
 * view model saves the choice and updates the profile, and the screen redraws from its uiState.
 * Only one card is open at a time, tracked by a string key held in local state.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Memory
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// Global core mode, and a core for the selected server that overrides it (Auto follows the global mode).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoreSettingsScreen(navController: NavController, profileViewModel: ProfileViewModel) {
    // Changes made by the cards come back through this flow as a new Profile.
    val state by profileViewModel.uiState.collectAsState()
    val strings = localizedStrings.current.tunnel
    // Holds "core", "server" or null. Opening one card replaces the key, so the other card closes.
    var activeCard by remember { mutableStateOf<String?>(null) }
    val server = state.selectedServer
    Column(
        Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF0A0C16), Color(0xFF1B1936), Color(0xFF0C1635), Color(0xFF0A0C16))))
            .navigationBarsPadding()
    ) {
        TopAppBar(
            title = { Text(text = "Core Settings", color = Color.White, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            AnimatedMenuItem(1) {
                // The options are labelled from the localized map, falling back to the enum's own
                // label when a value has no translation.
                AnimatedSelectionCard(
                    title = strings.corePreferenceTitle,
                    description = strings.corePreferenceDesc,
                    icon = Icons.Default.Memory,
                    options = CorePreference.entries,
                    selectedOption = state.corePreference,
                    onSelect = { profileViewModel.setCorePreference(it) },
                    labelForOption = { strings.corePreferenceLabels[it] ?: it.label },
                    isExpanded = activeCard == "core",
                    onExpandedChange = { activeCard = if (it) "core" else null }
                )
            }
            AnimatedMenuItem(2) {
                // With no selected server there is nothing to override, so a message replaces the
                // card.
                if (server == null) {
                    Text(strings.coreServerEmpty, color = Color.White.copy(alpha = 0.7f))
                } else {
                    // The shown value falls back to AUTO when the server has no stored override.
                    // This matches setServerCoreOverride, which removes the entry when AUTO is
                    // chosen.
                    AnimatedSelectionCard(
                        title = "${strings.coreServerTitle}: ${server.displayName}",
                        description = strings.coreServerDesc,
                        icon = Icons.Default.Dns,
                        options = CorePreference.entries,
                        selectedOption = state.serverCoreOverrides[server.id] ?: CorePreference.AUTO,
                        onSelect = { profileViewModel.setServerCoreOverride(server.id, it) },
                        labelForOption = { strings.corePreferenceLabels[it] ?: it.label },
                        isExpanded = activeCard == "server",
                        onExpandedChange = { activeCard = if (it) "server" else null }
                    )
                }
            }
        }
    }
}
