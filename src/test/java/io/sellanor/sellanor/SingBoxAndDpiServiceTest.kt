package io.sellanor.sellanor

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import io.sellanor.standin.StandInServer
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

// SellanorVpnService on the sing-box core (native stand-in) and with the byedpi DPI proxy, driven by its intents.
@RunWith(SellanorTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowLocalSocket::class])
class SingBoxAndDpiServiceTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val p = "io.sellanor.sellanor."
    private val server = Server("nl-1", "NL", "NL", "Amsterdam", 0f, 0f, 10, 5, "127.0.0.1",
        vless = VlessMeta("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", "127.0.0.1", 443, security = "reality",
            publicKey = "PUBKEY", shortId = "ab12", sni = "www.example.com", network = "tcp"))

    private val data = Files.createTempDirectory("s")
    private val site = StandInServer.start(data, 443) // the server's address and the probe hosts answer
    init { DiagnosticsLogger.setMode(TunnelLogMode.ALL); DiagnosticsLogger.clear() }
    @After fun stopSite() = site.stop()

    private fun intent(action: String) = Intent(ctx, SellanorVpnService::class.java).setAction(p + action)
    /**
     * Builds, creates and starts a fresh service with the profile and the fixed server.
     */
    private fun connect(profile: Profile): ServiceController<SellanorVpnService> = Robolectric.buildService(SellanorVpnService::class.java,
        intent("CONNECT").putExtra(p + "PROFILE", profile).putExtra(p + "SERVER", server)).create().startCommand(0, 1)
    private fun disconnect(ctl: ServiceController<SellanorVpnService>) {
        // Sends DISCONNECT to the same controller, then waits until the service reports it is no
        // longer running.
        ctl.withIntent(intent("DISCONNECT")).startCommand(0, 2)
        waitFor("stopped") { !SellanorVpnService.isRunning.value }
    }
    /**
     * True when a TCP connect to the loopback port succeeds; any failure counts as not listening.
     */
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    @Test fun singBoxConnectAndDisconnect() {
        val ctl = connect(Profile(corePreference = CorePreference.SINGBOX))
        waitFor("connected") { SellanorVpnService.connectedServer.value?.id == server.id }
        assertTrue(ctl.get().isSingBoxCoreActive())
        assertTrue(listening(10808)) // the core's local SOCKS inbound
        disconnect(ctl)
        // After disconnect the SOCKS port must refuse connections.
        assertFalse(listening(10808))
    }

    @Test fun singBoxStartFailureFailsTheSessionRetriesAndStops() {
        // sing-box's setup can't use its working folder, so every start fails; there is no switch to Xray
        ctx.getExternalFilesDir(null)!!.let { it.deleteRecursively(); it.writeText("") }
        val ctl = connect(Profile(corePreference = CorePreference.SINGBOX))
        // Waits up to 30 s for the retries to run out and the service to stop itself.
        waitFor("stopped after the retries", 30_000) { shadowOf(ctl.get()).isStoppedBySelf }
        assertTrue(DiagnosticsLogger.entries.value.any { it.message.startsWith("SingBox start failed: code=-1") })
        // No log line may mention an XRAY start, so the session never switches core.
        assertFalse(DiagnosticsLogger.entries.value.any { "(XRAY" in it.message })
        assertFalse(SellanorVpnService.isRunning.value); assertNull(SellanorVpnService.connectedServer.value)
    }

    @Test fun dpiProxyRunsWithTheSession() {
        // The Telegram rules bring a probe through the proxy: the Bot API root answers with a redirect.
        Files.createDirectories(data.resolve("refuse")); Files.writeString(data.resolve("refuse/api.telegram.org"), "302")
        val ctl = connect(Profile(corePreference = CorePreference.SINGBOX, dpiEnabled = true, dpiMode = DpiMode.DPI_THEN_VPN_ALL))
        waitFor("connected") { SellanorVpnService.connectedServer.value?.id == server.id }
        // The DPI proxy's local port must accept connections while the session runs.
        assertTrue(listening(11080))
        disconnect(ctl)
        // Disconnecting must also close the proxy port.
        assertFalse(listening(11080))
    }
}
