/*
 * Exercises SellanorQuickTileService and SellanorWidget2x1Provider under Robolectric, checking the
 * intent each sends and the state the tile shows. Tile taps go through tap(), which sets up VPN
 * consent, clicks a freshly created tile and polls the main looper until an intent leaves it. The
 * service intent's action and its SERVER and PROFILE extras show which server was picked from
 * UserPreferences. SellanorVpnService._isRunning is the running flag the tile reads, so stop()
 * resets it after every test.
 */
package io.sellanor.sellanor

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.service.quicksettings.Tile
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

// The quick-settings tile and the home-screen widgets, as the manifest declares them.
@RunWith(SellanorTestRunner::class)
class TileAndWidgetTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stored as the last connected server in two tests, and its id is compared with the extras the
     * tile and widget send.
     */
    private val server = Server("nl-1", "Amsterdam", "NL", "Amsterdam", 0f, 0f, 40, 5, "127.0.0.1",
        vless = VlessMeta("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", "127.0.0.1", 443, sni = "www.example.com"))

    @After fun stop() { SellanorVpnService._isRunning.value = false }

    private fun tap(consented: Boolean = true): Intent {
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the tile goes straight to the service.
        if (consented) ShadowVpnService.setPrepareResult(null)
        val tile = Robolectric.buildService(SellanorQuickTileService::class.java).create().get()
        tile.onClick()
        // The click's work may finish off the main thread, so the loop idles the looper and polls
        // for up to 5 s of wall time before failing.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            (if (consented) shadowOf(ctx).nextStartedService else shadowOf(ctx).nextStartedActivity)?.let { return it }
            if (System.currentTimeMillis() > end) fail("tile sent nothing")
            Thread.sleep(20)
        }
    }

    @Test fun tapWhenStoppedConnectsToTheLastServer() {
        UserPreferences.saveLastConnectedServer(ctx, server)
        val sent = tap()
        assertEquals(ComponentName(ctx, SellanorVpnService::class.java), sent.component)
        assertEquals("io.sellanor.sellanor.CONNECT", sent.action)
        assertEquals(server.id, sent.getParcelableExtra("io.sellanor.sellanor.SERVER", Server::class.java)?.id)
        assertEquals(server.id, sent.getParcelableExtra("io.sellanor.sellanor.PROFILE", Profile::class.java)?.selectedServer?.id)
    }

    @Test fun tapWithoutLastServerPicksAStoredNonLockdownServer() {
        // The first stored server's name contains Lockdown. The tile passes it over and sends the
        // second server, at 127.0.0.1.
        UserPreferences.saveLastVlessPayload(ctx, "vless://c3@127.0.0.3:443#Netherlands Lockdown\nvless://a1@127.0.0.1:443#Germany")
        val sent = tap()
        assertEquals("io.sellanor.sellanor.CONNECT", sent.action)
        assertEquals("127.0.0.1", sent.getParcelableExtra("io.sellanor.sellanor.SERVER", Server::class.java)?.vless?.host)
    }

    @Test fun tapAsksConsentThenConnectsDefaultWithoutServerAndDisconnectsWhenRunning() {
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the tile must start exactly the activity intent that prepare returns.
        assertTrue(tap(consented = false).filterEquals(VpnService.prepare(ctx)))
        assertNull(shadowOf(ctx).nextStartedService)
        // With consent given but no last server and no payload stored, the tile falls back to
        // CONNECT_DEFAULT.
        assertEquals("io.sellanor.sellanor.CONNECT_DEFAULT", tap().action)
        SellanorVpnService._isRunning.value = true
        assertEquals("io.sellanor.sellanor.DISCONNECT", tap().action)
    }

    @Test fun tileFollowsIsRunning() {
        val tile = Robolectric.buildService(SellanorQuickTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        SellanorVpnService._isRunning.value = true
        // The tile's state changes only after the main looper idles, so its listener runs on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        SellanorVpnService._isRunning.value = false
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onStopListening()
    }

    @Test fun widgetUpdateRendersStatusAndServerAndButtonTargetsService() {
        // Fixes the language so that the widget's status and server labels can be compared as
        // English text.
        UserPreferences.saveLanguageCode(ctx, "en")
        UserPreferences.saveLastConnectedServer(ctx, server)
        val provider = ComponentName(ctx, SellanorWidget2x1Provider::class.java)
        val manager = shadowOf(AppWidgetManager.getInstance(ctx))
        // Binds widget id 7 to the provider, so the update broadcast that names id 7 renders a
        // view that getViewFor can return.
        manager.bindAppWidgetId(7, provider)
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        shadowOf(Looper.getMainLooper()).idle()
        val view = manager.getViewFor(7)
        assertEquals("DISCONNECTED", view.findViewById<TextView>(R.id.widget_status)!!.text.toString())
        assertEquals("Last: Amsterdam", view.findViewById<TextView>(R.id.widget_server)!!.text.toString())
        // The button's PendingIntent, sent as the launcher does on a tap, starts the service.
        view.findViewById<TextView>(R.id.widget_connect_button)!!.performClick()
        val sent = shadowOf(ctx).nextStartedService
        assertEquals(ComponentName(ctx, SellanorVpnService::class.java), sent.component)
        assertEquals("io.sellanor.sellanor.CONNECT", sent.action)
        assertEquals(server.id, sent.getParcelableExtra("io.sellanor.sellanor.SERVER", Server::class.java)?.id)
    }
}
