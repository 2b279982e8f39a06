/*
 * Drives the settings hub and the app bypass screen inside MainActivity, matching the Russian
 * labels they show. open installs one package, seeds two vless links, launches the activity and
 * captures its ProfileViewModel. It then taps through to the screen and drains the started-service
 * queue, so later checks see only what the test's own taps started. stored builds a fresh
 * ProfileViewModel on the same Application, so it reads the profile back from storage rather than
 * the live view model.
 */
package io.sellanor.sellanor

import android.app.Application
import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Settings hub and app bypass screens: each change reaches the profile stored through UserPreferences.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use asks ApplicationProvider for the current test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val tg = "org.telegram.messenger"
    private lateinit var vm: ProfileViewModel
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Clears the running flag that some tests set, so the next test starts with the service
     * stopped.
     */
    @After fun close() { scenario?.close(); SellanorVpnService._isRunning.value = false }

    // Main screen, then its settings button (and the hub's app bypass card).
    private fun open(bypass: Boolean = false) {
        // Installs a package with a fixed label, so the app lists have a known row to pick.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = tg
            applicationInfo = ApplicationInfo().apply { packageName = tg; nonLocalizedLabel = "Telegram" }
        })
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        // Two newline-separated vless links: one server whose name contains Germany, and one whose
        // name contains Netherlands Lockdown, which the server picker is expected to show as
        // Lockdown.
        UserPreferences.saveLastVlessPayload(app, "vless://a1@127.0.0.1:443#Germany\nvless://c3@127.0.0.3:443#Netherlands Lockdown")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[ProfileViewModel::class.java] }
        rule.onNodeWithContentDescription("Настройки").performClick()
        if (bypass) rule.onNodeWithText("Сервер для приложений").performClick()
        // count pops every queued service intent, leaving the queue empty for the assertions that
        // follow.
        generateSequence { shadowOf(app).nextStartedService }.count()
    }

    /**
     * The installed apps load after the screen opens, so steps that tap them wait up to 5 s for
     * the labelled row.
     */
    private fun waitForApps() = rule.waitUntil(5000) { rule.onAllNodesWithText("Telegram").fetchSemanticsNodes().isNotEmpty() }
    /**
     * Finds the switch placed directly beside its title text.
     */
    private fun switchOf(title: String) = rule.onNode(isToggleable() and hasParent(hasText(title)))
    /**
     * The first server whose name contains the given text; it throws if there is none.
     */
    private fun server(name: String) = vm.mapServers.value.first { name in it.name }
    /**
     * waitForIdle lets pending writes finish before a fresh view model reads them back.
     */
    private fun stored(): Profile { rule.waitForIdle(); return ProfileViewModel(app).uiState.value }

    @Test fun smartRoutingOnOffModeAndPerAppServerAreStored() {
        open()
        rule.onNodeWithText("Выбор приложений").performClick()
        rule.onNodeWithText("Ручной").performClick()
        waitForApps()
        rule.onNodeWithText("Telegram").performClick()
        // The last of the matching nodes opens the server choice for the selected app.
        rule.onAllNodesWithText("Авто").onLast().performClick()
        rule.onNodeWithText("Lockdown").assertExists()
        rule.onNodeWithText(server("Germany").cleanName()).performClick()
        // Routing is turned off last; the stored profile must still keep the chosen mode, app and
        // per-app server.
        switchOf("Выбор приложений").performClick()
        with(stored()) {
            assertFalse(smartRoutingEnabled)
            assertEquals(SmartRoutingMode.MANUAL, smartRoutingMode)
            assertEquals(listOf(tg), excludedApps)
            assertEquals(mapOf(tg to server("Germany").id), parallelAppMappings)
        }
        // Nothing is running, so no setting may start the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun routingChangeWhileRunningSendsUpdateProfile() {
        open()
        // Set after open has drained the queue, so the toggle is the only thing that can start the
        // service.
        SellanorVpnService._isRunning.value = true
        switchOf("Выбор приложений").performClick()
        rule.waitForIdle()
        val sent = shadowOf(app).nextStartedService
        assertEquals(SellanorVpnService.ACTION_UPDATE_PROFILE, sent.action)
        // The sent profile already carries the toggled value.
        assertFalse(sent.getParcelableExtra(SellanorVpnService.EXTRA_PROFILE, Profile::class.java)!!.smartRoutingEnabled)
    }

    @Test fun dpiOnOffModeAppsAndDomainsAreStoredAndBlankDomainIgnored() {
        open()
        switchOf("DPI").performClick()
        rule.onNodeWithText("DPI").performClick()
        rule.onNodeWithText("dpi then vpn all").performClick()
        waitForApps()
        rule.onNodeWithText("Telegram").performClick()
        val field = rule.onNode(hasSetTextAction() and hasText("example.com"))
        // A blank entry added through the field must leave the domain list empty.
        field.performTextInput("   ")
        rule.onNodeWithText("Добавить").performClick()
        assertEquals(emptyList<String>(), vm.uiState.value.dpiSelectedDomains)
        for (d in listOf(" Foo.org ", "bar.net")) {
            field.performTextInput(d)
            rule.onNodeWithText("Добавить").performClick()
        }
        // hasText with an empty substring matches any node that has text, so its negation keeps
        // clickable nodes without text beside bar.net; tapping the second one must leave only
        // foo.org.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true) and hasAnySibling(hasText("bar.net")))[1].performClick()
        with(stored()) {
            assertTrue(dpiEnabled)
            assertEquals(DpiMode.DPI_THEN_VPN_ALL, dpiMode)
            assertEquals(listOf(tg), dpiSelectedApps)
            // " Foo.org " is stored trimmed and in lower case.
            assertEquals(listOf("foo.org"), dpiSelectedDomains)
        }
    }

    @Test fun pushAndAdminSwitchesAreStoredAndLogsCopyAndClear() {
        open()
        switchOf("Push-уведомления").performClick()
        switchOf("Режим Speedtest").performClick()
        with(stored()) {
            assertFalse(pushNotificationsEnabled)
            assertTrue(adminModeEnabled)
        }
        DiagnosticsLogger.log(LogLevel.WARN, "T", "boom-42")
        rule.onNodeWithText("Логи").performScrollTo().performClick()
        rule.onNodeWithText("boom-42", substring = true).assertExists()
        rule.onNodeWithText("Скопировать").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("boom-42"))
        // The dialog's first clickable node must empty the log.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        assertTrue(DiagnosticsLogger.entries.value.isEmpty())
    }

    @Test fun appBypassAddsRuSetRoutesAppThroughVpnAndAssignsServer() {
        open(bypass = true)
        waitForApps()
        rule.onNodeWithText("Добавить RU").performClick()
        // The label's count reads 0 after the RU set was added; the test expects that count in the
        // label.
        rule.onNodeWithText("Через VPN (0)").performClick()
        rule.onNodeWithText("Telegram").performClick()
        rule.onNodeWithText("Авто").performClick()
        rule.onNodeWithText(server("Netherlands").cleanName()).performClick()
        // A query that matches no app must hide the installed one.
        rule.onNodeWithText("Поиск приложения").performTextInput("zzz")
        rule.onNodeWithText("Telegram").assertDoesNotExist()
        with(stored()) {
            // The added RU set must make excludedApps equal defaultExcludedApps.
            assertEquals(defaultExcludedApps, excludedApps)
            assertEquals(listOf(tg), prioritizedApps)
            assertEquals(mapOf(tg to server("Netherlands").id), parallelAppMappings)
        }
    }
}
