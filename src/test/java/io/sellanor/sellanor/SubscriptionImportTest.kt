/*
 * Drives ProfileViewModel and the main screen's add-subscription dialog against a StandInServer
 * started over a temporary folder that put fills, so each test sets what the network answers
 * before it acts. Suspend model calls go through onMain, which pumps the main looper and the
 * rule's Compose clock via idleWhile until the call completes. UI steps find semantics nodes
 * straight from the window list and invoke their actions, rather than using the rule's finders.
 * Each test checks the model's flows and also what UserPreferences stored.
 */
package io.sellanor.sellanor

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.SubscriptionState
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.standin.StandInServer
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Subscription import, public IP and server pings through ProfileViewModel against the stand-in server.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class SubscriptionImportTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance per test, so each test gets its own folder and its own server on
     * port 443, and stop() shuts that server after the test.
     */
    private val data = Files.createTempDirectory("standin")
    private val srv = StandInServer.start(data, 443)

    @After fun stop() = srv.stop()

    /**
     * Writes text to data/name, creating parent folders first; the tests use paths such as
     * subscriptions/NAME, refuse/HOST and country/IP to shape the server's answers.
     */
    private fun put(name: String, text: String) = Files.writeString(data.resolve(name).also { Files.createDirectories(it.parent) }, text)
    private fun links(vararg ports: Int) = ports.joinToString("\n") { "vless://id$it@127.0.0.1:$it?security=tls&type=tcp#Node-$it" }
    // Runs the looper and the rule's Compose clock without waiting for Compose to idle (it never does with the dialog open).
    private fun idleWhile(busy: () -> Boolean) = repeat(1500) { i ->
        if (i > 0 && !busy()) return@repeat
        // There are at most 1500 rounds of 50 ms each, so up to 75 s of simulated time pass. The
        // first round runs even when busy is already false, and tap's idleWhile { false } relies
        // on that to get exactly one round.
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The real sleep gives other threads, such as network calls to the server, time to
        // progress between rounds.
        Thread.sleep(10)
    }

    // Merged semantics of the windows, newest first (earlier tests' windows stay listed), read as they stand.
    private fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v) else (v as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()
    /**
     * Collects Compose roots at any depth under each window view, newest window first, and returns
     * the first merged semantics node whose configuration matches, or null.
     */
    private fun node(match: (SemanticsConfiguration) -> Boolean) = WindowManagerGlobal.getInstance().windowViews.asReversed().flatMap { roots(it) }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }.firstOrNull { match(it.config) }
    /**
     * Matches when any of the node's Text entries equals text exactly.
     */
    private fun withText(text: String) = node { c -> c.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    // Runs a suspend call in a main-thread scope, as the dialog's and activities' scopes do.
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // MainScope dispatches on the main looper, so the call only advances while idleWhile pumps
        // it. Once it has completed, await returns at once, or rethrows the call's failure.
        val call = MainScope().async(block = block)
        idleWhile { !call.isCompleted }
        return runBlocking { call.await() }
    }

    @Test fun importLoadsServersLinkTrafficAndExpiryFromTheSubscription() {
        // A link's own escapes are decoded once: %2B in the user part stands for a plus.
        put("subscriptions/team-one", "title: Team One\n" + links(21001, 21002) + "\nvless://id%2B21003@127.0.0.1:21003?security=tls&type=tcp#Node-21003")
        put("subscriptions/team-one.userinfo", "upload=100; download=400; total=10000; expire=2000000000")
        val vm = ProfileViewModel(app)
        val url = "https://sub.vpn-alpha.example/team-one"
        // The URL is imported with a trailing slash, yet the stored key at 194 lacks it, so the
        // import strips the slash.
        assertEquals(ProfileViewModel.ImportResult(true), onMain { vm.importVlessSourceDetailed("$url/") })
        val servers = vm.mapServers.value
        // There are three servers, because the percent-escaped third link is parsed as well as the
        // two plain ones.
        assertEquals(listOf(21001, 21002, 21003), servers.map { it.vless!!.port }.sorted())
        assertEquals(setOf("127.0.0.1"), servers.map { it.vless!!.host }.toSet())
        assertEquals("id+21003", servers.single { it.vless!!.port == 21003 }.vless!!.userId)
        assertTrue(vm.uiState.value.selectedServer!!.id in servers.map { it.id })
        assertEquals(listOf(url), UserPreferences.getSubscriptionUrls(app))
        assertEquals(servers.map { it.id }, UserPreferences.getSubscriptionServerIds(app)[url])
        // Traffic used is upload plus download, 100 + 400 = 500, out of 10000. The expiry of
        // 2000000000 seconds is kept in milliseconds.
        assertEquals(SubscriptionState(500, 10000, 2_000_000_000_000), SubscriptionRepository.state.value)
        assertEquals("Team One", vm.subscriptionMeta.value[url]?.title)
        assertEquals("Team One", UserPreferences.getSubscriptionMeta(app)[url]?.title)
        // The next start loads the servers from the stored payload.
        assertEquals(servers.map { it.id }, ProfileViewModel(app).mapServers.value.map { it.id })
    }

    /**
     * Two failures are checked. A www host is turned away by the dialog with the
     * unsupported-format label. A sub host that the server refuses with 503 shows the fetch error
     * and leaves no servers or URLs stored.
     */
    @Test fun dialogRejectsOtherHostsAndShowsTheFailedFetch() {
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        put("refuse/all", "503")
        // With autoAdvance off, Compose time moves only in idleWhile's steps.
        rule.mainClock.autoAdvance = false
        val vm = ViewModelProvider(launchApp() as MainActivity)[ProfileViewModel::class.java]
        val t = getRussianStrings().main
        // Invokes the node's OnClick action directly, then runs one round of idleWhile.
        fun tap(node: SemanticsNode?) { node!!.config[SemanticsActions.OnClick].action!!(); idleWhile { false } }
        tap(node { it.getOrNull(SemanticsProperties.TestTag) == MainTutorialAnchor.ADD_BUTTON.name })
        fun submit(link: String) {
            // Takes the first node that accepts SetText, searching the newest window first, which
            // is the dialog's text field.
            node { SemanticsActions.SetText in it }!!.config[SemanticsActions.SetText].action!!(AnnotatedString(link))
            tap(withText(t.subscriptionDialogImportLabel))
        }
        submit("https://www.vpn-alpha.example/refused-one")
        assertNotNull(withText(t.subscriptionDialogUnsupportedFormatLabel))
        submit("https://sub.vpn-alpha.example/refused-one")
        val failed = "Failed to refresh subscription: URL unavailable or no internet."
        idleWhile { withText(failed) == null }
        assertNotNull(withText(failed))
        assertTrue(vm.mapServers.value.isEmpty())
        assertTrue(UserPreferences.getSubscriptionUrls(app).isEmpty())
    }

    @Test fun currentIpComesFromTheLookupServicesAndIsCachedPerModel() {
        val vm = ProfileViewModel(app) // refreshCurrentIp() launches refreshCurrentIpBody
        // The first lookup on a fresh model gives the loopback address and no country.
        onMain { vm.refreshCurrentIpBody(null) }
        assertEquals("127.0.0.1" to null, vm.currentIp.value to vm.currentIpCountry.value)
        put("refuse/api.ipify.org", "503")
        put("country/127.0.0.1", "de")
        onMain { vm.refreshCurrentIpBody(null) } // within the minute: the model's cache
        assertNull(vm.currentIpCountry.value)
        val next = ProfileViewModel(app) // no cache: ipify fails, api.myip.com gives the country
        onMain { next.refreshCurrentIpBody(null) }
        assertEquals("127.0.0.1" to "DE", next.currentIp.value to next.currentIpCountry.value)
        put("refuse/all", "0")
        val offline = ProfileViewModel(app)
        onMain { offline.refreshCurrentIpBody(null) }
        assertEquals("0.0.0.0" to null, offline.currentIp.value to offline.currentIpCountry.value)
    }

    @Test fun pingRefreshMeasuresListeningServersOnlyAndRanksThemFirst() {
        // Listens on loopback on a free port, so TCP probes to it connect.
        val open = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        // Takes a free port and closes it at once, so nothing listens there.
        val closed = ServerSocket(0).run { localPort.also { close() } }
        UserPreferences.saveLastVlessPayload(app, links(closed, open.localPort))
        val vm = ProfileViewModel(app)
        // TCP probes tell the two apart; an ICMP echo reaches 127.0.0.1 whatever the port.
        vm._uiState.update { it.copy(pingMethod = PingMethod.TCP) }
        // forceWarm is set on every sweep. The helper then idles until isRefreshingPings turns
        // false.
        fun sweep(force: Boolean) { vm.refreshServerPings(forceWarm = true, force = force); idleWhile { vm.isRefreshingPings.value } }
        sweep(true)
        // mapServers keeps the payload's order (closed port first), while orderedByPing at 256
        // puts the reachable server first.
        val (down, up) = vm.mapServers.value
        assertEquals(listOf(closed, open.localPort), listOf(down.vless!!.port, up.vless!!.port))
        assertTrue(up.ping > 0 && up.isAvailable)
        assertTrue(down.ping == 0 && !down.isAvailable)
        assertEquals(listOf(up.id, down.id), orderedByPing(vm.mapServers.value).map { it.id })
        open.close()
        // A non-forced sweep keeps the earlier result of index 1 even though its port is now
        // closed. The forced sweep at 260 then measures again and marks it unavailable.
        sweep(false)
        assertEquals(up.ping, vm.mapServers.value[1].ping)
        sweep(true)
        assertFalse(vm.mapServers.value[1].isAvailable)
    }
}
