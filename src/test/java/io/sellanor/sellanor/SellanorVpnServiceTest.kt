package io.sellanor.sellanor

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.TrafficStats
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.standin.StandInServer
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

// SellanorVpnService driven by its intents as the app and its notification send them.
// Per-UID byte counters that Robolectric's TrafficStats lacks (it reports them unsupported).
@Implements(TrafficStats::class)
class UidTrafficShadow {
    /**
     * The test sets rx to set the service's receive count; Volatile makes a write on the test
     * thread visible to whichever thread reads the counter.
     */
    companion object {
        @Volatile var rx = 0L
        /**
         * Every uid gets the same value, and transmit is always zero, so a usage delta equals the
         * change in rx.
         */
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int): Long = rx
        @JvmStatic @Implementation fun getUidTxBytes(uid: Int): Long = 0L
    }
}

@RunWith(SellanorTestRunner::class)
@Config(shadows = [UidTrafficShadow::class])
class SellanorVpnServiceTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val p = "io.sellanor.sellanor."
    private fun server(id: String, lockdown: Boolean = false) = Server(id, id.uppercase(), "NL", "Amsterdam", 0f, 0f, 10, 5,
        "127.0.0.1", isLockdown = lockdown, vless = VlessMeta("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", "127.0.0.1", 443,
            security = "reality", publicKey = "PUBKEY", shortId = "ab12", sni = "www.example.com", network = "tcp"))
    private val server = server("nl-1")
    /**
     * A null srv leaves out the SERVER extra, while a profile is always attached.
     */
    private fun intent(action: String, srv: Server? = server, profile: Profile = Profile()) = Intent(ctx, SellanorVpnService::class.java)
        .setAction(p + action).putExtra(p + "PROFILE", profile).apply { srv?.let { putExtra(p + "SERVER", it) } }
    private lateinit var standIn: StandInServer
    private var ctl: ServiceController<SellanorVpnService>? = null
    /**
     * Incremented on each send, so every startCommand carries its own start id.
     */
    private var startId = 0

    @Before fun setUp() {
        // Points the app's native library folder at the path given by the sellanor.nativeDir
        // system property.
        ctx.applicationInfo.nativeLibraryDir = System.getProperty("sellanor.nativeDir")
        DiagnosticsLogger.setMode(TunnelLogMode.ALL); DiagnosticsLogger.clear()
        // Notification actions are throttled against the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        standIn = StandInServer.start(Files.createTempDirectory("s"), 443)
    }

    @After fun tearDown() {
        // Runs only when a test built a service: it disconnects, waits for the stop, then destroys
        // the service.
        ctl?.let { send(intent("DISCONNECT", null)); waitFor("stopped") { !SellanorVpnService.isRunning.value }; it.destroy() }
        standIn.stop()
    }

    /**
     * withIntent reuses the running service; only the first send builds it and calls create.
     */
    private fun send(i: Intent): ServiceController<SellanorVpnService> =
        (ctl?.withIntent(i) ?: Robolectric.buildService(SellanorVpnService::class.java, i).create().also { ctl = it }).startCommand(0, ++startId)

    // The log keeps its last 200 entries: tests clear it before the step they read.
    private fun logged(text: String) = DiagnosticsLogger.entries.value.filter { text in it.message }
    private fun coreStarted() = logged("VPN core started").isNotEmpty()


    /**
     * Counters go from 1000 at connect to 6000 at disconnect with transmit at zero, so usage must
     * grow by 6000 - 1000 = 5000 bytes.
     */
    @Test fun connectPauseResumeAndDisconnect() {
        UidTrafficShadow.rx = 1000
        val usedBefore = SubscriptionRepository.state.value.usedBytes
        val svc = send(intent("CONNECT")).get()
        waitFor("connected") { SellanorVpnService.connectedServer.value?.id == server.id }
        assertTrue(SellanorVpnService.isRunning.value)
        // The foreground notification must use the app's own status layout.
        assertEquals(R.layout.notification_vpn_status, shadowOf(svc).lastForegroundNotification.contentView.layoutId)
        // The connect schedules the background work.
        val wm = WorkManager.getInstance(ctx)
        // The three unique works are scheduled asynchronously, so the test waits until each has an
        // enqueued run.
        waitFor("workers enqueued") {
            listOf("subscription_sync", "latency_sync", "ping_sweep").all { name ->
                wm.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED }
            }
        }

        // A repeat CONNECT to the running server is ignored: same session, no restart.
        DiagnosticsLogger.clear()
        send(intent("CONNECT"))
        assertEquals(1, logged("Ignoring duplicate ACTION_CONNECT").size)
        assertTrue(logged("Starting VPN core").isEmpty())

        // A pause stops the tunnel and clears the connected server; resuming must bring the same
        // server back.
        send(intent("TOGGLE_PAUSE", null))
        waitFor("paused") { !SellanorVpnService.isRunning.value }
        assertNull(SellanorVpnService.connectedServer.value)
        // Moves the clock past the notification throttle window, so the second toggle is not
        // dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        send(intent("TOGGLE_PAUSE", null))
        waitFor("resumed") { SellanorVpnService.connectedServer.value?.id == server.id }

        // Disconnect: state, notification, usage.
        UidTrafficShadow.rx = 6000
        send(intent("DISCONNECT", null))
        waitFor("stopped") { !SellanorVpnService.isRunning.value }
        assertNull(SellanorVpnService.connectedServer.value)
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertEquals(usedBefore + 5000, SubscriptionRepository.state.value.usedBytes)
    }

    /**
     * With no SERVER extra, nothing may start: after the looper drains and a short real-time
     * pause, the service is not running and has posted no foreground notification.
     */
    @Test fun connectWithoutServerDoesNothing() {
        val svc = send(intent("CONNECT", null)).get()
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(300)
        assertFalse(SellanorVpnService.isRunning.value)
        assertNull(shadowOf(svc).lastForegroundNotification)
    }

    /**
     * A default connect starts the core without reporting a server; a dual connect then reports
     * the SECOND_SERVER exit as the connected one.
     */
    @Test fun connectDefaultThenDual() {
        send(intent("CONNECT_DEFAULT", null))
        waitFor("default connected") { coreStarted() }
        assertTrue(SellanorVpnService.isRunning.value)
        assertNull(SellanorVpnService.connectedServer.value)

        val exit = server("de-1")
        send(intent("CONNECT_DUAL").putExtra(p + "SECOND_SERVER", exit))
        waitFor("dual connected") { SellanorVpnService.connectedServer.value?.id == exit.id }
    }

    @Test fun notificationLockdownAndRegularConnectsAreThrottled() {
        val lockdown = server("lock-1", lockdown = true)
        val profile = Profile(savedServers = listOf(server, lockdown))
        send(intent("CONNECT", server, profile))
        waitFor("connected") { SellanorVpnService.connectedServer.value?.id == server.id }

        send(intent("CONNECT_LOCKDOWN", null, profile))
        waitFor("on lockdown") { SellanorVpnService.connectedServer.value?.id == lockdown.id }
        // Within 900 ms of the last notification action: dropped.
        send(intent("CONNECT_REGULAR", null, profile))
        // The throttled action is logged exactly once and does not change the connected server.
        assertEquals(1, logged("Notification action throttled").size)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        send(intent("CONNECT_REGULAR", null, profile))
        waitFor("back on regular") { SellanorVpnService.connectedServer.value?.id == server.id }
    }

    /**
     * Holding port 10809 makes every core start fail. That drives the retry loop until it logs
     * exceeded retries.
     */
    @Test fun failingCoreReconnectsWithGrowingDelaysThenStopsKeepingTheTunUnderKillSwitch() {
        DiagnosticsLogger.setMode(TunnelLogMode.WARN_AND_ERROR)
        // The core can't listen on its HTTP inbound while this holds the port.
        ServerSocket(10809).use {
            send(intent("CONNECT", server, Profile(isKillSwitchEnabled = true)))
            waitFor("gave up", 30_000) { logged("exceeded retries").isNotEmpty() }
        }
        val failures = logged("VPN core failed to start").map { it.timestamp }
        // Exactly four failed starts are expected before the service gives up.
        assertEquals(4, failures.size)
        val gaps = failures.zipWithNext { a, b -> b - a }
        // Each gap between failures must be longer than the one before; the gaps are printed on
        // failure.
        assertTrue("$gaps", gaps.zipWithNext().all { (a, b) -> b > a })
        assertFalse(SellanorVpnService.isRunning.value)
        // vpnInterface is private, so reflection reads it; a non-null value shows the tun was kept
        // open after the service stopped, as the kill switch profile asks.
        val tun = SellanorVpnService::class.java.getDeclaredField("vpnInterface").apply { isAccessible = true }
        assertNotNull(tun.get(ctl!!.get()))
    }

    @Test fun updateProfileRestartsTheTunnelOnce() {
        send(intent("CONNECT"))
        waitFor("connected") { coreStarted() }
        DiagnosticsLogger.clear()
        UserPreferences.saveDpiEnabled(ctx, true)
        // Two updates in a row must lead to a single restart; the DPI preference is changed first
        // so the update has something to apply.
        repeat(2) { send(intent("UPDATE_PROFILE", null)) }
        waitFor("restarted") { coreStarted() }
        assertEquals(1, logged("Applying profile update").size)
    }

    @Test fun networkChangeReconnectsAndRegistersAgain() {
        send(intent("CONNECT", server, Profile(selectedServer = server)))
        waitFor("connected") { coreStarted() }
        // Real time, not shadow time: the service is expected to ignore network changes for a
        // tunnel younger than 5 s.
        Thread.sleep(5_000) // a network change restarts a tunnel only once it is 5 s old
        DiagnosticsLogger.clear()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        }
        // The device moves to Wi-Fi and tells the registered callback.
        val registered = shadowOf(cm).networkCallbacks.single()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        registered.onCapabilitiesChanged(cm.activeNetwork!!, wifi)
        // The reconnect log line must name a target other than none, and the core must start
        // again.
        waitFor("reconnected") { logged("Reconnect (network-change) -> ").any { !it.message.endsWith("none") } && coreStarted() }
        // After reconnecting, the same callback object is still the only one registered.
        assertEquals(registered, shadowOf(cm).networkCallbacks.single())
    }

    @Test fun stickyRecoveryRestoresTheLastServerOnlyWhenItWasRunning() {
        val recover = Intent(ctx, SellanorVpnService::class.java).setAction(p + "RECOVER_STICKY")
        // With no saved running state, a sticky recovery stops the service by itself.
        assertTrue(shadowOf(send(recover).get()).isStoppedBySelf)
        UserPreferences.saveWidgetConnectionRunning(ctx, true)
        UserPreferences.saveLastConnectedServer(ctx, server)
        send(recover)
        waitFor("restored") { SellanorVpnService.connectedServer.value?.id == server.id }
    }

    @Test fun warmupProbesTheServerThenStops() {
        // The warmup probe needs smartWarmingEnabled; it must log a working TCP probe and stop
        // without leaving the tunnel running.
        val svc = send(intent("WARMUP", server, Profile(smartWarmingEnabled = true))).get()
        waitFor("warmed up") { logged("tcp=true").isNotEmpty() && shadowOf(svc).isStoppedBySelf }
        assertFalse(SellanorVpnService.isRunning.value)
    }
}

/** Runs the main looper until [cond] holds, failing with the last log entries after [ms]. */
internal fun waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
    // The deadline is in wall-clock time; each pass idles the main looper, then sleeps 20 ms so
    // background threads can make progress.
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        // The failure message carries the last four log messages to show where the service
        // stopped.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what: " + DiagnosticsLogger.entries.value.takeLast(4).map { it.message })
        Thread.sleep(20)
    }
}
