/*
 * Runs each WorkManager worker once through TestListenableWorkerBuilder, which calls startWork
 * directly rather than scheduling it, against a StandInServer over a fresh temporary folder. Each
 * test arranges the server's answers with put and the stored subscription URLs in UserPreferences.
 * It then checks the worker's Result, the values stored, the broadcasts sent and DiagnosticsLogger
 * entries, which logged() searches for a message fragment.
 */
package io.sellanor.sellanor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import io.sellanor.sellanor.data.SubscriptionRepository
import io.sellanor.sellanor.data.SubscriptionState
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.util.PingUtils
import io.sellanor.sellanor.work.GoogleDriveRemoteConfigWorker
import io.sellanor.sellanor.work.LatencySyncWorker
import io.sellanor.sellanor.work.PingSweepWorker
import io.sellanor.sellanor.work.SubscriptionSyncWorker
import io.sellanor.standin.StandInServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The workers run once each through WorkManager's test builder, against the stand-in server.
@RunWith(SellanorTestRunner::class)
class WorkersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val data = Files.createTempDirectory("standin")
    private val srv = StandInServer.start(data, 443)
    private val sub = "https://sub.vpn-alpha.example/synced-team"
    private val payload = "title: Team One\nvless://id1@127.0.0.1:21001?security=tls&type=tcp#Node-1"

    @After fun stop() = srv.stop()

    private fun put(name: String, text: String) = Files.writeString(data.resolve(name).also { Files.createDirectories(it.parent) }, text)
    /**
     * get() blocks the test thread until the worker's future completes, so the checks after it see
     * the finished run.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result =
        TestListenableWorkerBuilder<W>(app).build().startWork().get()
    /**
     * True when any recorded entry's message contains text as a substring.
     */
    private fun logged(text: String) = DiagnosticsLogger.entries.value.any { text in it.message }

    @Test fun subscriptionSyncRefreshesTrafficExpiryAndMetaOfEachStoredUrl() {
        put("subscriptions/synced-team", payload)
        put("subscriptions/synced-team.userinfo", "upload=100; download=400; total=10000; expire=2000000000")
        // One URL is stored with a trailing slash and one has no file on the server. The run still
        // succeeds, and only the first gets meta, under the URL without the slash (410).
        UserPreferences.saveSubscriptionUrls(app, listOf("$sub/", "https://sub.vpn-alpha.example/missing"))
        assertEquals(ListenableWorker.Result.success(), run<SubscriptionSyncWorker>())
        // Used traffic is 100 + 400 = 500 of 10000, and the expiry of 2000000000 seconds becomes
        // 2_000_000_000_000 ms.
        assertEquals(SubscriptionState(500, 10000, 2_000_000_000_000), SubscriptionRepository.state.value)
        assertEquals(setOf(sub), UserPreferences.getSubscriptionMeta(app).keys)
        assertEquals("Team One", UserPreferences.getSubscriptionMeta(app)[sub]?.title)
    }

    @Test fun remoteConfigAppliesIntervalAndForceRefreshAndCachesThePayload() {
        // Scheduled at start (SellanorApplication.onCreate).
        val wm = WorkManager.getInstance(app)
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s of wall time, because the start-up scheduling of this unique work
        // may not have happened yet.
        while (wm.getWorkInfosForUniqueWork("gdrive_remote_config_sync").get().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertFalse(wm.getWorkInfosForUniqueWork("gdrive_remote_config_sync").get().isEmpty())

        put("drive/EXAMPLE_REMOTE_CONFIG_FILE_ID", """{"auto_refresh_minutes": 90, "forceRefreshNow": true}""")
        put("subscriptions/synced-team", payload)
        UserPreferences.saveSubscriptionUrls(app, listOf(sub))
        assertEquals(ListenableWorker.Result.success(), run<GoogleDriveRemoteConfigWorker>())
        // An auto_refresh_minutes of 90 is stored as 90 / 60 = 1.5 hours.
        assertEquals(1.5, UserPreferences.getGoogleDriveRemoteConfigIntervalHours(app), 0.0)
        // forceRefreshNow made the worker fetch the stored subscription and keep its payload as it
        // came.
        assertEquals(payload, UserPreferences.getLastVlessPayload(app))
        assertTrue(UserPreferences.getGoogleDriveLastForceRefreshNow(app))
        assertTrue(UserPreferences.isGoogleDrivePendingConfigApply(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == GoogleDriveRemoteConfigWorker.ACTION_AUTO_CONFIG_PAYLOAD_UPDATED })
    }

    @Test fun remoteConfigRejectsAnHtmlPageAndARefusedFetch() {
        DiagnosticsLogger.setMode(TunnelLogMode.ALL)
        UserPreferences.saveSubscriptionUrls(app, listOf(sub))
        put("drive/EXAMPLE_REMOTE_CONFIG_FILE_ID", "<html>Sign in</html>")
        // An HTML page and a 503 both end in success rather than retry. The only traces are log
        // entries, with no payload cached (441) and no broadcast sent (442).
        assertEquals(ListenableWorker.Result.success(), run<GoogleDriveRemoteConfigWorker>())
        assertTrue(logged("returned HTML"))
        put("refuse/drive.google.com", "503")
        assertEquals(ListenableWorker.Result.success(), run<GoogleDriveRemoteConfigWorker>())
        assertTrue(logged("sync failed (HTTP 503)"))
        assertNull(UserPreferences.getLastVlessPayload(app))
        assertFalse(shadowOf(app).broadcastIntents.any { it.action == GoogleDriveRemoteConfigWorker.ACTION_AUTO_CONFIG_PAYLOAD_UPDATED })
    }

    @Test fun latencyAndPingSweepEndQuietlyWithoutATunnel() {
        DiagnosticsLogger.setMode(TunnelLogMode.ALL)
        DiagnosticsLogger.clear()
        // Not connected: nothing to measure, and no retry.
        assertEquals(ListenableWorker.Result.success(), run<LatencySyncWorker>())
        assertFalse(logged("Ping="))
        // The sweep probes through the core's local SOCKS port; with no core running it reports the path down.
        UserPreferences.saveLastConnectedServer(app, Server("nl-1", "NL", "NL", "Amsterdam", 0f, 0f, 37, 5, "127.0.0.1", vless = VlessMeta("id", "127.0.0.1", 443)))
        // The last connected server gives the sweep a target, and its probe fails without a
        // running core.
        assertEquals(ListenableWorker.Result.success(), run<PingSweepWorker>())
        assertTrue(logged("Proxy path unavailable for "))
        // A reply from a host on the local network, under a millisecond, is a success.
        assertEquals(1L, PingUtils.parsePingRttToLong("64 bytes from gateway: icmp_seq=1 ttl=64 time=0.412 ms"))
    }
}
