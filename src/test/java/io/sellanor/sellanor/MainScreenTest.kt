/*
 * Compose tests on MainActivity launched past onboarding, with a stored two-server payload by
 * default. They check which service intents the connect controls send through the shadow
 * Application, when the VPN consent activity is started, how imported servers appear in the list,
 * and how the guide behaves. SellanorVpnService._isRunning is set by hand to stand for a running
 * tunnel, and is reset after each test because it outlives the activity.
 */
package io.sellanor.sellanor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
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

// Main screen as MainActivity shows it after onboarding: connect control, server list, guide.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class MainScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Two servers. The first uses reality and is the one the connect test picks first.
     */
    private val payload = "vless://a1@127.0.0.1:443?security=reality#Germany Berlin\nvless://b2@127.0.0.2:443#France Paris"
    private lateinit var activity: MainActivity
    private lateinit var vm: ProfileViewModel
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * With stored set to null no payload is saved, so the screen starts without servers.
     */
    private fun launch(stored: String? = payload, intent: Intent = Intent(app, MainActivity::class.java)) {
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        stored?.let { UserPreferences.saveLastVlessPayload(app, it) }
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it; vm = ViewModelProvider(it)[ProfileViewModel::class.java] }
        rule.waitForIdle()
    }

    private fun waitFor(done: () -> Boolean) {
        // Each poll first lets the main looper run 100 ms of posted work before checking done().
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
        rule.waitForIdle()
    }
    /**
     * Drains the queue of started services. Calling it also discards every earlier intent, which
     * the tests use to start counting from zero.
     */
    private fun sent(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()
    /**
     * Matches the name only inside the scrollable list, not the same text elsewhere on screen.
     */
    private fun inList(name: String) = rule.onNode(hasText(name) and hasAnyAncestor(hasScrollToIndexAction()))
    private fun press(tag: String) { rule.onNodeWithTag(tag).performTouchInput { click() }; rule.waitForIdle() }

    @After fun stop() { scenario?.close(); SellanorVpnService._isRunning.value = false }

    @Test fun connectWithServerSendsConnectAndDisconnectWhenRunning() {
        // A null prepare result means VPN consent is already given, so pressing connects without
        // asking.
        ShadowVpnService.setPrepareResult(null)
        UserPreferences.saveDefaultMapMode(app, true)
        // Map mode with the centre control enabled puts the round CONNECT_CONTROL on screen.
        UserPreferences.saveCenterControlEnabled(app, true)
        launch()
        val server = vm.mapServers.value.first()
        sent()
        press("CONNECT_CONTROL")
        val connect = sent().single()
        assertEquals(SellanorVpnService.ACTION_CONNECT, connect.action)
        // The chosen server travels both as its own extra and as the profile's selectedServer.
        assertEquals(server, connect.getParcelableExtra(SellanorVpnService.EXTRA_SERVER, Server::class.java))
        assertEquals(server, connect.getParcelableExtra(SellanorVpnService.EXTRA_PROFILE, Profile::class.java)!!.selectedServer)
        SellanorVpnService._isRunning.value = true
        rule.waitForIdle()
        press("CONNECT_CONTROL")
        // While the tunnel runs, the same control sends only a disconnect.
        assertEquals(listOf(SellanorVpnService.ACTION_DISCONNECT), sent().map { it.action })
        // Once stopped, the round control connects to the server picked since.
        SellanorVpnService._isRunning.value = false
        val other = vm.mapServers.value.last()
        vm.selectServer(other)
        rule.waitForIdle()
        press("CONNECT_CONTROL")
        assertEquals(other, sent().single().getParcelableExtra(SellanorVpnService.EXTRA_SERVER, Server::class.java))
    }

    @Test fun disabledOrBusyControlIgnoresPress() {
        // With no servers stored, the list button neither sends anything nor asks for consent.
        launch(stored = null)
        sent()
        press("LIST_CONNECT_BUTTON")
        assertTrue(sent().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        UserPreferences.saveLastVlessPayload(app, payload)
        vm.refreshSubscriptionsAndServers()
        waitFor { vm.mapServers.value.isNotEmpty() }
        // Without consent the press asks for it; the control stays busy until the tunnel runs.
        press("LIST_CONNECT_BUTTON")
        // Without a prepare result set, the press asks for consent by starting an activity for a
        // result.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        // A second press while consent is pending is ignored.
        press("LIST_CONNECT_BUTTON")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(sent().isEmpty())
        // Granting consent sends the one connect intent that was held back.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        rule.waitForIdle()
        assertEquals(listOf(SellanorVpnService.ACTION_CONNECT), sent().map { it.action })
        // With the centre control enabled, the list button no longer acts.
        vm.setCenterControlEnabled(true)
        rule.waitForIdle()
        press("LIST_CONNECT_BUTTON")
        assertTrue(sent().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test fun importedServersShowInList() {
        val dir = Files.createTempDirectory("s")
        Files.createDirectories(dir.resolve("subscriptions"))
        Files.writeString(dir.resolve("subscriptions/tok"), payload)
        // Serves subscriptions/tok, the path of the https link that the launch intent opens.
        val srv = StandInServer.start(dir, 443)
        try {
            launch(null, Intent(Intent.ACTION_VIEW, Uri.parse("https://sub.streamline.example/tok"), app, MainActivity::class.java))
            waitFor { vm.mapServers.value.size == 2 }
            vm.mapServers.value.forEach { inList(it.displayName).assertIsDisplayed() }
            // The imported link is also kept as the only subscription URL.
            assertEquals(listOf("https://sub.streamline.example/tok"), vm.uiState.value.subscriptionUrls)
        } finally {
            srv.stop()
        }
    }

    // A server named by a bare IPv6 address is listed under its SNI.
    @Test fun aBareIpv6NameGivesWayToTheSni() {
        // The name and address are both the bare IPv6 literal, so displayName takes the VLESS sni
        // instead.
        val v6 = Server("v6", "2001:db8::1", "DE", "Frankfurt", 0f, 0f, 20, 5, "2001:db8::1", vless = VlessMeta("id", "2001:db8::1", 443, sni = "de.example"))
        assertEquals("de.example", v6.displayName)
    }

    @Test fun guideOpensStepsAndSkips() {
        launch()
        val s = stringsForLanguage(vm.uiState.value.languageCode).main
        val name = vm.mapServers.value.first().displayName
        rule.onNodeWithContentDescription(s.openGuideCd).performClick()
        rule.onNodeWithText(s.onboardTitle).assertIsDisplayed()
        rule.onNodeWithText(s.onboardStart).performClick()
        // The guide has 16 steps, counted in the header.
        rule.onNodeWithText(s.onboardHeader + " 1/16").assertIsDisplayed()
        rule.onNodeWithText(s.onboardNext).performClick()
        // The second step shows the list as a new user sees it: empty.
        rule.onNodeWithText(s.onboardHeader + " 2/16").assertIsDisplayed()
        inList(name).assertDoesNotExist()
        // Skipping closes the guide and brings back the real server list.
        rule.onNodeWithText(s.guideActionSkipCd).performClick()
        rule.onNodeWithText(s.onboardHeader, substring = true).assertDoesNotExist()
        inList(name).assertIsDisplayed()
    }
}
