/*
 * UI tests that open MainActivity with two stored servers, go through the settings hub into one
 * settings card, and check that each choice reaches three places: the ProfileViewModel,
 * UserPreferences, and platform state such as the app locale or launcher aliases. The labels are
 * looked up in Russian, the language the app shows by default here. open() captures the activity's
 * view model, and the tests both read it and call it directly.
 */
package io.sellanor.sellanor

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.LocaleManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Interface, tunnel and core settings, reached from the main screen through the settings hub.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w320dp-h2400dp")
class InterfaceAndTunnelSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: ProfileViewModel
    /**
     * Kept so that close() can shut the activity down after each test; it stays null if open() was
     * never called.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun open(card: String) {
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        // Stores two servers, Germany and France, so that the per-server core test has two servers
        // to tell apart.
        UserPreferences.saveLastVlessPayload(app, "vless://a1@127.0.0.1:443#Germany\nvless://b2@127.0.0.2:443#France")
        // The ViewModelProvider instance is the same one the screen uses, so state read from vm is
        // what the UI shows.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[ProfileViewModel::class.java] }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText(card).performClick()
    }

    @Test fun languageChoiceIsStoredAndBecomesAppLocale() {
        open("Настройки интерфейса")
        rule.onNodeWithText("Язык").performClick()
        rule.onNodeWithText("Deutsch").performClick()
        // A single choice is stored, applied as the application locale, and copied into the UI
        // state.
        assertEquals("de", UserPreferences.getLanguageCode(app))
        assertEquals("de", LocaleManagerCompat.getApplicationLocales(app).toLanguageTags())
        assertEquals("de", vm.uiState.value.languageCode)
    }

    @Test fun avatarChoiceEnablesItsLauncherAlias() {
        open("Настройки интерфейса")
        rule.onNodeWithText("Аватарки приложений").performClick()
        // The preset id is turned into its stored URI, and back to a preset to find its title in
        // the current language, which is the text the list shows.
        val uri = AvatarPresets.toUri("ic_launcherpinkpinkblack")
        rule.onNodeWithText(AvatarPresets.localizedTitle(AvatarPresets.fromUri(uri)!!, vm.uiState.value.languageCode)).performClick()
        // Advances the clock and waits for idle before reading the alias states, giving the alias
        // switch time to run.
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
        fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "io.sellanor.sellanor.$alias"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("MainActivityAliasIcLauncherpinkpinkblack"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("MainActivityLauncherDefault"))
        assertEquals(uri, UserPreferences.getAvatarUri(app))
    }

    @Test fun mtuOutsideRangeIsHeldToIt() {
        open("Настройки туннеля")
        rule.onNodeWithText("Продвинутые настройки").performClick()
        rule.onNodeWithText("Войти").performClick()
        // 5000 is pulled down to ADVANCED_MTU_MAX and 100 up to ADVANCED_MTU_MIN, both in the UI
        // state and in the stored WIFI tunnel preset.
        for ((typed, held) in listOf("5000" to ADVANCED_MTU_MAX, "100" to ADVANCED_MTU_MIN)) {
            rule.onNodeWithText("Ручной MTU").performClick()
            // Targets the text field inside the dialog, not any other editable field on screen.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(typed)
            rule.onNodeWithText("OK").performClick()
            rule.waitForIdle()
            assertEquals(held, vm.uiState.value.advancedMtu)
            assertEquals(held, UserPreferences.getTunnelPresets(app).first { it.connectionType == ConnectionType.WIFI }.advancedMtu)
        }
    }

    @Test fun coreOverrideIsStoredPerServer() {
        open("Настройки туннеля")
        val (a, b) = vm.mapServers.value
        val global = vm.uiState.value.corePreference
        rule.runOnIdle { vm.selectServer(a) }
        rule.onNodeWithText("Режим ядра").performClick()
        rule.onNodeWithText("Ядро для сервера", substring = true).performClick()
        // The same label appears more than once, and the last match is the one tapped.
        rule.onAllNodesWithText("SingBox").onLast().performClick()
        rule.runOnIdle { vm.selectServer(b) }
        rule.onAllNodesWithText("Xray").onLast().performClick()
        // Each server keeps its own override.
        assertEquals(mapOf(a.id to CorePreference.SINGBOX, b.id to CorePreference.XRAY), UserPreferences.getServerCoreOverrides(app))
        // The global core preference is left unchanged.
        assertEquals(global, vm.uiState.value.corePreference)
        // Auto drops the server's override.
        rule.onAllNodesWithText("Авто").onLast().performClick()
        // Auto is applied while b is selected, so only b's entry is removed.
        assertEquals(mapOf(a.id to CorePreference.SINGBOX), UserPreferences.getServerCoreOverrides(app))
    }
}
