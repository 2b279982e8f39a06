/*
 * Drives the region list and speed test screens inside MainActivity under Robolectric and Compose.
 * openRegions seeds UserPreferences, launches the activity, captures its ProfileViewModel and taps
 * the server card. The tests then act on rows and check three places: the view model's mapServers,
 * uiState and speedTests, the services the app started, and what the screen shows. Each test
 * closes its scenario and clears SellanorVpnService's running flag, so the next test starts
 * disconnected.
 */
package io.sellanor.sellanor

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.standin.StandInServer
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

// Region selection and speed test screens, opened from the main screen's server card.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class RegionSelectionTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule is used only to find
     * nodes and to wait for idle.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Only the first entry has security reality, which the reality filter step depends on to hide
     * the second one.
     */
    private val payload = """[{"type":"vless","tag":"Germany Berlin","server":"127.0.0.1","server_port":443,"uuid":"a1","security":"reality"},
        {"type":"vless","tag":"France Paris","server":"127.0.0.2","server_port":443,"uuid":"b2"}]"""
    private lateinit var vm: ProfileViewModel
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so labels follow the language the profile holds at the moment of the lookup; it
     * needs vm, so it works only after openRegions.
     */
    private val s get() = stringsForLanguage(vm.uiState.value.languageCode)

    /**
     * Preferences are written before the launch so the activity starts past onboarding and intro,
     * with admin mode on and the two servers loaded.
     */
    private fun openRegions(): Pair<Server, Server> {
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        UserPreferences.saveAdminModeEnabled(app, true)
        UserPreferences.saveLastVlessPayload(app, payload)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[ProfileViewModel::class.java] }
        rule.onNodeWithTag("LIST_SERVER_CARD").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(s.region.screenTitle).assertIsDisplayed()
        // Destructuring takes the first two servers, and the names assume mapServers keeps the
        // payload's order.
        val (de, fr) = vm.mapServers.value
        return de to fr
    }

    /**
     * Requiring a click action and a scrollable ancestor keeps the same name shown outside the
     * list, such as on the server card, from matching.
     */
    private fun row(server: Server) = rule.onNode(hasText(server.cleanName()) and hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))

    @After fun stop() { scenario?.close(); SellanorVpnService._isRunning.value = false }

    @Test fun filterAndSearchNarrowTheListAndSelectingAServerReturnsToMain() {
        // A null prepare result means VPN permission counts as granted, so the pick can start the
        // service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val (de, fr) = openRegions()
        row(de).assertIsDisplayed()
        row(fr).assertIsDisplayed()
        rule.onNodeWithText(s.region.filterReality).performClick()
        row(de).assertIsDisplayed()
        row(fr).assertDoesNotExist()
        rule.onNodeWithText(s.region.filterFastest).performClick()
        // Padded, upper-case input still finds France and hides Germany, so the search is expected
        // to ignore spaces and case.
        rule.onNode(hasSetTextAction()).performTextInput("  FRA ")
        row(de).assertDoesNotExist()
        row(fr).performClick()
        rule.waitForIdle()
        // Picked while disconnected: the profile takes it, the main screen shows it and connects to it.
        assertEquals(fr.id, vm.uiState.value.selectedServer?.id)
        rule.onNodeWithTag("LIST_SERVER_CARD").assert(hasText(fr.displayName))
        // Drains every started service intent; single fails unless exactly one of them is a
        // CONNECT.
        val connect = generateSequence { shadowOf(app).nextStartedService }.single { it.action == SellanorVpnService.ACTION_CONNECT }
        assertEquals(fr.id, connect.getParcelableExtra(SellanorVpnService.EXTRA_SERVER, Server::class.java)?.id)
        assertLeavesOnBack()
    }

    // Picked while connected: the service switches to it, and main is the only entry left, so back leaves the app.
    @Test fun selectingAServerWhileConnectedSwitchesToItAndReturnsToTheOneMainEntry() {
        // Set before the screen opens, so the pick takes the connected path.
        SellanorVpnService._isRunning.value = true
        val (_, fr) = openRegions()
        row(fr).performClick()
        rule.waitForIdle()
        val connect = generateSequence { shadowOf(app).nextStartedService }.single { it.action == SellanorVpnService.ACTION_CONNECT }
        assertEquals(fr.id, connect.getParcelableExtra(SellanorVpnService.EXTRA_SERVER, Server::class.java)?.id)
        assertLeavesOnBack()
    }

    /**
     * Back on the main screen must finish the activity, which shows no other entry is left under
     * it.
     */
    private fun assertLeavesOnBack() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }

    @Test fun speedTestAgainstStandInCompletesAndRefusalFails() {
        val dir = Files.createTempDirectory("s")
        val srv = StandInServer.start(dir, 443)
        try {
            openRegions()
            rule.onAllNodesWithText("Speedtest")[0].performClick()
            // The tap must create exactly one speed test entry; its key is followed through both
            // runs.
            val id = vm.speedTests.value.keys.single()
            // Each poll advances the main looper by 200 ms of shadow time so delayed work can run,
            // then returns the entry's latest state once done accepts it.
            fun await(done: (SpeedTestState) -> Boolean): SpeedTestState {
                rule.waitUntil(60_000) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                    vm.speedTests.value[id]?.let(done) == true
                }
                rule.waitForIdle()
                return vm.speedTests.value.getValue(id)
            }
            val ok = await { !it.isRunning }
            assertEquals(SpeedTestStage.COMPLETE, ok.stage)
            assertTrue(ok.downloadMbps!! > 0 && ok.uploadMbps!! > 0 && ok.pingSuccessCount > 0)
            rule.onNodeWithText(s.speedTest.stageComplete).assertIsDisplayed()
            // The upload figure is formatted the same way the screen is expected to show it: one
            // decimal place, then the unit.
            rule.onNodeWithText("%.1f %s".format(ok.uploadMbps, s.speedTest.unitMbps)).assertIsDisplayed()
            // After these files are written, the rerun is expected to end in ERROR.
            Files.createDirectories(dir.resolve("refuse"))
            Files.writeString(dir.resolve("refuse/all"), "503")
            rule.onNodeWithText(s.speedTest.runTestButton).performClick()
            // Requiring a newer updatedAt stops the wait from accepting the earlier finished
            // result straight away.
            val failed = await { !it.isRunning && it.updatedAt > ok.updatedAt }
            assertEquals(SpeedTestStage.ERROR, failed.stage)
            rule.onNodeWithText(s.speedTest.stageError).assertIsDisplayed()
        } finally {
            srv.stop()
        }
    }
}
