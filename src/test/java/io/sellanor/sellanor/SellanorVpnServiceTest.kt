package io.sellanor.sellanor

import android.content.Intent
import android.net.TrafficStats
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.SubscriptionRepository
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import io.sellanor.standin.StandInServer
import java.nio.file.Files
import java.time.Duration

// SellanorVpnService driven by its intents as the app sends them: connect/disconnect, pause/resume, repeat connect.
// Per-UID byte counters that Robolectric's TrafficStats lacks (it reports them unsupported).
@Implements(TrafficStats::class)
class UidTrafficShadow {
    companion object {
        @Volatile var rx = 0L
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int): Long = rx
        @JvmStatic @Implementation fun getUidTxBytes(uid: Int): Long = 0L
    }
}

// Host part of VpnService.Builder that Robolectric lacks: app checks need IPackageManager, establish() a tun (here /dev/null).
@Implements(android.net.VpnService.Builder::class)
class VpnBuilderShadow {
    @org.robolectric.annotation.RealObject lateinit var real: android.net.VpnService.Builder
    @Implementation protected fun verifyApp(pkg: String) {}
    @Implementation fun addAddress(a: String, p: Int) = real
    @Implementation fun addRoute(a: String, p: Int) = real
    @Implementation fun addDnsServer(a: String) = real
    @Implementation fun establish(): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(java.io.File("/dev/null"), android.os.ParcelFileDescriptor.MODE_READ_WRITE)
}

@RunWith(SellanorTestRunner::class)
@Config(shadows = [UidTrafficShadow::class, VpnBuilderShadow::class])
class SellanorVpnServiceTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val p = "io.sellanor.sellanor."
    private val server = Server("nl-1", "NL", "NL", "Amsterdam", 0f, 0f, 10, 5, "127.0.0.1",
        vless = VlessMeta("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", "127.0.0.1", 443, security = "reality",
            publicKey = "PUBKEY", shortId = "ab12", sni = "www.example.com", network = "tcp"))
    private fun intent(action: String, srv: Server? = server) = Intent(ctx, SellanorVpnService::class.java)
        .setAction(p + action).putExtra(p + "PROFILE", Profile()).apply { srv?.let { putExtra(p + "SERVER", it) } }

    private fun waitFor(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what: " + DiagnosticsLogger.entries.value.takeLast(3).map { it.message })
            Thread.sleep(20)
        }
    }

    @Test fun connectDisconnectPauseResumeAndRepeatConnect() {
        DiagnosticsLogger.setMode(TunnelLogMode.ALL); UidTrafficShadow.rx = 1000
        val usedBefore = SubscriptionRepository.state.value.usedBytes
        val srv = StandInServer.start(Files.createTempDirectory("s"), 443)
        try {
        val ctl = Robolectric.buildService(SellanorVpnService::class.java, intent("CONNECT")).create().startCommand(0, 1)
        val svc = ctl.get()
        waitFor("connected") { SellanorVpnService.connectedServer.value?.id == server.id }
        assertTrue(SellanorVpnService.isRunning.value)
        val note = shadowOf(svc).lastForegroundNotification
        assertNotNull(note); assertEquals(1, shadowOf(svc).lastForegroundNotificationId)

        // repeat CONNECT to the same running server: ignored (same session, no restart)
        ctl.withIntent(intent("CONNECT")).startCommand(0, 2)
        assertTrue(SellanorVpnService.isRunning.value); assertEquals(server.id, SellanorVpnService.connectedServer.value?.id)

        // pause and resume from the notification
        ctl.withIntent(intent("TOGGLE_PAUSE", null)).startCommand(0, 3)
        waitFor("paused") { !SellanorVpnService.isRunning.value }
        assertNull(SellanorVpnService.connectedServer.value)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ctl.withIntent(intent("TOGGLE_PAUSE", null)).startCommand(0, 4)
        waitFor("resumed") { SellanorVpnService.connectedServer.value?.id == server.id }

        // disconnect: state, notification, usage
        UidTrafficShadow.rx = 6000
        ctl.withIntent(intent("DISCONNECT", null)).startCommand(0, 5)
        waitFor("stopped") { !SellanorVpnService.isRunning.value }
        assertNull(SellanorVpnService.connectedServer.value)
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertEquals(usedBefore + 5000, SubscriptionRepository.state.value.usedBytes)
        } finally { srv.stop() }
    }

    @Test fun connectWithoutServerDoesNothing() {
        val ctl = Robolectric.buildService(SellanorVpnService::class.java, intent("CONNECT", null)).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(300)
        assertFalse(SellanorVpnService.isRunning.value)
        assertNull(shadowOf(ctl.get()).lastForegroundNotification)
    }
}
