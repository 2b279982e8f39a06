/*
 * Robolectric and Compose tests that drive MainActivity, the update gate, the crash reporting and
 * the diagnostics log against a local StandInServer, which serves files from a temporary
 * directory. Files written under drive/ are what the server serves. A file at refuse/<host> holds
 * the refusal the server gives that host until it is deleted. Bodies the server accepts land as
 * files under received/<host>/<path>. JUnit builds a new instance for each test, so each test gets
 * its own directory and server, and stop() shuts the server down afterwards.
 */
package io.sellanor.sellanor

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.standin.StandInServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// The update gate as MainActivity shows it, crash and region reports reaching the stand-in, and the diagnostics log.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
@OptIn(ExperimentalTestApi::class)
class ForcedUpdateAndReportsTest {
    // The app's coroutines resume on the main thread, as on a device, not on the IO thread that ends a download.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The Robolectric Application shared with the app under test; the UserPreferences calls below
     * write into it.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh directory for each test instance, so a file that one test puts or refuses never
     * reaches another.
     */
    private val data = Files.createTempDirectory("standin")
    /**
     * Serves data on port 443, the port of the https URLs the tests hand the app.
     */
    private val srv = StandInServer.start(data, 443)
    /**
     * The update screen's strings for a default Profile's language, so the assertions match
     * whatever text the app shows for that language.
     */
    private val t = stringsForLanguage(Profile().languageCode).update

    @After fun stop() = srv.stop()

    /**
     * Creates the parent folders first. Files.writeString replaces an existing file, so a second
     * put of the manifest overwrites the first.
     */
    private fun put(name: String, text: String) = Files.writeString(data.resolve(name).also { Files.createDirectories(it.parent) }, text)
    /**
     * Reads every body the server received at this path. It gives an empty list while the folder
     * does not yet exist, because listFiles returns null there.
     */
    private fun received(path: String) = data.resolve("received/$path").toFile().listFiles().orEmpty().map { it.readText() }
    /**
     * Polls for up to 15 s, draining the main looper every 50 ms so that main-thread work posted
     * by the app runs. On timeout it returns without failing, so the caller's next assertion is
     * what reports the failure.
     */
    private fun waitFor(cond: () -> Boolean) { val end = System.currentTimeMillis() + 15_000; while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
    /**
     * Counts the matching nodes instead of asserting one, so it neither throws on zero matches nor
     * on several.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Marks onboarding and intro as seen so the launch does not go to the onboarding flow, and
     * writes the manifest under the id the app fetches before the app starts.
     */
    private fun launchWithManifest(manifest: String) {
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        put("drive/EXAMPLE_UPDATE_MANIFEST_FILE_ID", manifest)
        launchApp()
    }

    @Test fun requiredUpdateBlocksTheAppDownloadsTheApkAndRetryLiftsIt() {
        // The APK the build made (aapt's package of the app's manifest and resources).
        val props = Properties().apply { ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties").use { load(it) } }
        // Puts the APK under the id that the manifest's apkFileId names.
        Files.copy(Path.of(props.getProperty("android_resource_apk")), data.resolve("drive/sellanor-apk").also { Files.createDirectories(it.parent) })
        launchWithManifest("""{"versionName": "2.0", "minVersionCode": 7, "apkFileId": "sellanor-apk"}""")
        rule.waitUntil(15_000) { shows(t.updateRequiredTitle) }
        // The format argument carries its own leading space, so the expected text reads "… 2.0".
        rule.onNodeWithText(t.requiredDescriptionFormat.format(" 2.0")).assertExists()
        // Without the install permission, Update opens its settings screen first.
        rule.onNodeWithText(t.updateButton).performClick()
        rule.waitUntil(15_000) { shows(t.allowInstallFromSourceStatus) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText(t.updateButton).performClick()
        // The build's APK is unsigned: downloaded, then refused before the installer opens.
        rule.waitUntil(15_000) { shows(t.updateFailedPrefix + "Unable to verify signing certificates of the downloaded APK") }
        // The download is cached byte for byte as updates/sellanor-update-<minVersionCode>.apk,
        // here with 7 in the name.
        assertArrayEquals(Files.readAllBytes(data.resolve("drive/sellanor-apk")), File(app.cacheDir, "updates/sellanor-update-7.apk").readBytes())
        // Lowers the requirement to the installed version so that Retry finds nothing to install.
        put("drive/EXAMPLE_UPDATE_MANIFEST_FILE_ID", """{"versionName": "1.3.3.1", "minVersionCode": 6, "apkFileId": "sellanor-apk"}""")
        rule.onNodeWithText(t.retryCheckButton).performClick()
        rule.waitUntil(15_000) { !shows(t.updateRequiredTitle) }
        // The main screen's add button is present once the gate is gone.
        rule.onNodeWithTag(MainTutorialAnchor.ADD_BUTTON.name).assertExists()
    }

    // The installed version is 1.3.3.1.
    @Test fun aManifestNamingAnOlderVersionThanTheInstalledOneIsNoUpdate() {
        put("drive/EXAMPLE_UPDATE_MANIFEST_FILE_ID", """{"versionName": "1.3.2", "minVersionCode": 5, "apkFileId": "sellanor-apk"}""")
        // Calls the gate directly, with no UI: 1.3.2 and code 5 are both below the installed
        // version.
        assertEquals(ForcedUpdateCheckResult.UpToDate, runBlocking { ForcedUpdateGate.check(app) })
    }

    @Test fun optionalUpdateOffersADialogThatSkipCloses() {
        rule.mainClock.autoAdvance = false // the main screen's animations keep Compose busy once the dialog is gone
        // The snake_case key version_name and "required": false together still yield an optional
        // dialog that shows version 2.0.
        launchWithManifest("""{"version_name": "2.0", "minVersionCode": 7, "required": false, "apkFileId": "sellanor-apk"}""")
        // With autoAdvance off, each poll moves the clock 100 ms by hand so the dialog can appear.
        rule.waitUntil(15_000) { rule.mainClock.advanceTimeBy(100); shows(t.updateAvailableTitle) }
        rule.onNodeWithText(t.availableDescriptionFormat.format(" 2.0")).assertExists()
        rule.onNodeWithText(t.skipButton).performClick()
        // Gives the dialog 500 ms of clock to close. The checks then cover both the Compose node
        // and the platform Dialog that holds it.
        rule.mainClock.advanceTimeBy(500)
        assertFalse(shows(t.updateAvailableTitle))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun crashReportsAreWrittenQueuedAndUploadedOnceTheServerTakesThem() {
        UserPreferences.saveCrashUploadEnabled(app, true)
        // The upload URL's host is the one the refuse file below names, and the one under which
        // received bodies are read.
        UserPreferences.saveCrashUploadUrl(app, "https://monitoring.vpnapp.example/api/crash")
        // The previous process ended in the foreground; the server refuses at first.
        UserPreferences.saveAppForegroundMarker(app, true)
        // Refuses the monitoring host, so the first upload attempt fails and the report stays
        // queued.
        put("refuse/monitoring.vpnapp.example", "503")
        // As at a fresh process start (the object outlives the test's Application here).
        for (field in listOf("installed", "nonFatalInFlight")) (CrashReportManager::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        // The field handle is kept so the same reset can be repeated before the non-fatal report.
        val lastErrorAt = CrashReportManager::class.java.getDeclaredField("lastNonFatalReportedAt").apply { isAccessible = true }
        lastErrorAt.setLong(null, 0L)
        // With the foreground marker set, install writes an abrupt_ report to the crash_reports
        // folder at once.
        CrashReportManager.install(app)
        val reports = File(app.filesDir, "crash_reports")
        assertTrue(reports.list()!!.any { it.startsWith("abrupt_") })
        // A fixed wait for the refused upload attempt to finish and leave the report in
        // pending_uploads.
        Thread.sleep(1500)
        assertTrue(File(reports, "pending_uploads").list()!!.any { "abrupt_termination" in it })
        assertTrue(received("monitoring.vpnapp.example/api/crash").isEmpty())
        Files.delete(data.resolve("refuse/monitoring.vpnapp.example"))
        lastErrorAt.setLong(null, 0L) // no other error report within the last 7 s
        DiagnosticsLogger.log(LogLevel.ERROR, "Test", "tunnel broke", IllegalStateException("boom"))
        // The queue empties only when both the queued abrupt report and the new non-fatal one have
        // been accepted.
        waitFor { File(reports, "pending_uploads").list()!!.isEmpty() }
        // Bodies are keyed by their "event" field; if two bodies share an event, the later one
        // wins.
        val sent = received("monitoring.vpnapp.example/api/crash").map { JSONObject(it) }.associateBy { it.getString("event") }
        assertTrue(sent["abrupt_termination"]!!.getString("filename").startsWith("abrupt_"))
        assertTrue("boom" in sent["non_fatal_error"]!!.getString("report"))
        // Besides being uploaded, the error also leaves a local error_ file.
        assertTrue(reports.list()!!.any { it.startsWith("error_") })
    }

    @Test fun pingSweepReportsARegionWithItsServersDown() {
        // Binds a free port and closes it at once, leaving a port with no listener, so the TCP
        // ping to it fails.
        val closed = ServerSocket(0).run { localPort.also { close() } }
        UserPreferences.saveLastVlessPayload(app, "vless://id1@127.0.0.1:$closed?security=tls&type=tcp#Node-1")
        val vm = ProfileViewModel(app)
        // Forces TCP pings so that the closed port decides the result.
        vm._uiState.update { it.copy(pingMethod = PingMethod.TCP) }
        vm.refreshServerPings(forceWarm = true, force = true)
        waitFor { received("monitoring.vpnapp.example/api/region-issues").isNotEmpty() }
        // single() also asserts that exactly one region report arrived.
        val problem = JSONObject(received("monitoring.vpnapp.example/api/region-issues").single()).getJSONArray("region_problems").getJSONObject(0)
        assertEquals(vm.mapServers.value.single().id, problem.getJSONArray("servers").getJSONObject(0).getString("id"))
        assertFalse(problem.getJSONArray("servers").getJSONObject(0).getBoolean("available"))
    }

    @Test fun diagnosticsLogKeepsWhatItsModeLetsThroughInMemoryAndOnDisk() {
        // In ERRORS_ONLY mode the WARN entry is dropped; after switching to ALL the INFO entry is
        // kept.
        DiagnosticsLogger.setMode(TunnelLogMode.ERRORS_ONLY)
        DiagnosticsLogger.log(LogLevel.WARN, "Test", "dropped warning")
        DiagnosticsLogger.setMode(TunnelLogMode.ALL)
        DiagnosticsLogger.log(LogLevel.INFO, "Test", "kept info")
        // The filter keeps only these two messages, because the logger is a process-wide object
        // and may hold entries from elsewhere.
        assertEquals(listOf("kept info"), DiagnosticsLogger.entries.value.map { it.message }.filter { it == "kept info" || it == "dropped warning" })
        // Each line on disk ends in level|tag|message, separated by pipes.
        assertTrue(File(app.filesDir, "diagnostics.log").readLines().last().endsWith("|INFO|Test|kept info"))
        DiagnosticsLogger.clear()
        // Re-initialising after clear must bring none of the cleared entries back from the file.
        DiagnosticsLogger.init(app)
        assertTrue(DiagnosticsLogger.entries.value.isEmpty())
    }
}
