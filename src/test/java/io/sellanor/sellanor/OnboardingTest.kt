/*
 * Robolectric tests of the View-based OnboardingActivity that MainActivity opens on a first
 * launch. They cover its pager, dot tabs and orb view, the Skip path, and the link import on the
 * last page. The shadow choreographer is paused, so the helper idle() moves the main looper in 50
 * ms steps and the tests advance the pager and orb animations by hand. Imports go to a
 * StandInServer that serves a temporary subscriptions folder. In the one test that checks the main
 * screen afterwards, the choreographer is resumed so that Compose can render the imported server.
 */
package io.sellanor.sellanor

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.data.VlessImport
import io.sellanor.sellanor.ui.onboarding.SellanorOrbView
import io.sellanor.standin.StandInServer
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

// Onboarding: shown on a first launch, paged with dots and orb, skipped, or finished by importing a link.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Frame callbacks then run only as idle() moves the main looper's clock.
     */
    @Before fun pause() = ShadowChoreographer.setPaused(true)

    /**
     * Steps of 50 ms, at least one: idle(1000) runs 20 steps, and idle(520) runs 10 steps, which
     * is 500 ms.
     */
    private fun idle(ms: Long = 1000) = repeat(maxOf(1, (ms / 50).toInt())) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    /**
     * setup() takes the activity through create, start and resume, and then idles for 1 s.
     */
    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().also { idle() }
    /**
     * Fails if the activity started nothing.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity!!
    /**
     * A fresh MainActivity must hand off to OnboardingActivity and finish. The onboarding activity
     * is then built from the exact intent it sent.
     */
    private fun onboarding(): ActivityController<OnboardingActivity> {
        val main = launch(MainActivity::class.java).get()
        val next = started(main)
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        return launch(OnboardingActivity::class.java, next)
    }
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Unlike a plain poll, this one asserts at the end, so a timeout fails the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(20); idle(50) }
        assertTrue(done())
    }
    /**
     * The server root is the parent of the subscriptions folder. A null token leaves the folder
     * empty, so every subscription request fails.
     */
    private fun withServer(token: String?, body: String, block: () -> Unit) {
        val dir = Files.createDirectories(Files.createTempDirectory("s").resolve("subscriptions"))
        if (token != null) Files.writeString(dir.resolve(token), body)
        val srv = StandInServer.start(dir.parent, 443)
        try { block() } finally { srv.stop() }
    }
    /**
     * Fragments are found by the adapter's "f" + id tag, which equals the page index while item
     * ids follow positions.
     */
    private fun OnboardingActivity.page(n: Int): View {
        v<ViewPager2>(R.id.onboardingPager).currentItem = n; idle()
        return supportFragmentManager.findFragmentByTag("f$n")!!.requireView()
    }
    /**
     * Reads one of the orb view's private fields by reflection.
     */
    private fun orb(a: Activity, field: String) =
        SellanorOrbView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(a.v<SellanorOrbView>(R.id.orbView))

    @Test fun firstLaunchShowsOnboardingSkipOpensMainAndSecondLaunchGoesStraightThere() {
        val a = onboarding().get()
        val skip = a.v<TextView>(R.id.skip)
        assertEquals("Пропустить", skip.text)
        skip.performClick()
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
        assertTrue(a.isFinishing)
        assertTrue(UserPreferences.isOnboardingSeen(app))
        // The second launch finds onboarding already seen, so it stays open and starts nothing.
        val main = launch(MainActivity::class.java).get()
        assertFalse(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun pagingMovesDotsAndOrbBackStepsBackAndModeChoiceIsStored() {
        val a = onboarding().get()
        val pager = a.v<ViewPager2>(R.id.onboardingPager)
        val tabs = a.v<TabLayout>(R.id.tabLayout)
        val dot = { i: Int -> tabs.getTabAt(i)!!.customView!!.findViewById<View>(R.id.indicatorDot)!!.layoutParams.width }
        val active = a.resources.getDimensionPixelSize(R.dimen.indicator_dot_active_width)
        val inactive = a.resources.getDimensionPixelSize(R.dimen.indicator_dot_size)
        // Dragging 30% of the pager's width moves the orb's slide to 0.3, within 0.02.
        pager.beginFakeDrag(); pager.fakeDragBy(-pager.width * 0.3f)
        assertEquals(0.3f, orb(a, "slide") as Float, 0.02f)
        // A total drag of 70% followed by release settles on page 1.
        pager.fakeDragBy(-pager.width * 0.4f); pager.endFakeDrag(); idle()
        assertEquals(1, pager.currentItem)
        assertEquals(1, tabs.selectedTabPosition)
        // Only the selected dot takes the active width; the other four keep the dot size.
        assertEquals(listOf(inactive, active, inactive, inactive, inactive), (0..4).map(dot))
        assertEquals(1, orb(a, "mode"))
        val modes = a.page(3)
        assertEquals(listOf(inactive, inactive, inactive, active, inactive), (0..4).map(dot))
        assertEquals(3, tabs.selectedTabPosition)
        assertEquals(3, orb(a, "mode"))
        assertEquals(3f, orb(a, "slide"))
        // On the mode page the orb is scaled to 0.86 and shifted up.
        a.v<SellanorOrbView>(R.id.orbView).run { assertEquals(0.86f, scaleX); assertTrue(translationY < 0f) }
        assertFalse(UserPreferences.isDefaultMapMode(app, true))
        // Choosing the map stores map mode as the default, and choosing the list stores it as off
        // again.
        modes.v<View>(R.id.mapMode).performClick()
        assertTrue(UserPreferences.isDefaultMapMode(app))
        modes.v<View>(R.id.listMode).performClick()
        assertFalse(UserPreferences.isDefaultMapMode(app, true))
        a.page(4)
        // On the last page the Skip label changes to its finish text.
        assertEquals("Готово", a.v<TextView>(R.id.skip).text)
        // Back moves to the previous page instead of finishing the activity.
        a.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals(3, pager.currentItem)
        assertFalse(a.isFinishing)
    }

    @Test fun linkImportFromTheFragmentOpensMainWithItsServers() {
        val body = "vless://0b3c6f6e-8f51-4b8c-9d2e-1f2a3b4c5d6e@127.0.0.1:8443?security=none&type=tcp#OnbNode"
        withServer("tok1", body) {
            val c = onboarding(); val a = c.get()
            // The list mode is chosen before the import.
            a.page(3).v<View>(R.id.listMode).performClick()
            val page = a.page(4)
            val cta = page.v<TextView>(R.id.cta)
            // The CTA stays disabled until the input holds a link.
            assertFalse(cta.isEnabled)
            val url = "https://sub.streamline.example/tok1"
            // The clipboard text is padded with spaces and a newline; pasting trims it to the bare
            // URL.
            app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("l", "  $url \n"))
            page.v<View>(R.id.pasteButton).performClick()
            assertEquals(url, page.v<TextView>(R.id.input).text.toString())
            assertTrue(cta.isEnabled)
            cta.performClick()
            assertEquals("Импортируем...", cta.text)
            assertEquals(View.VISIBLE, page.v<View>(R.id.inputProgress).visibility)
            waitFor { cta.text == "Импортировано" }
            assertFalse(cta.isEnabled)
            assertEquals(View.GONE, page.v<View>(R.id.inputError).visibility)
            assertEquals(View.GONE, page.v<View>(R.id.inputProgress).visibility)
            // On success the orb's success flag is set, onboarding is marked seen, and the URL is
            // stored.
            assertEquals(true, orb(a, "success"))
            assertTrue(UserPreferences.isOnboardingSeen(app))
            assertEquals(url, UserPreferences.getLastVlessUrl(app))
            assertNull(shadowOf(a).nextStartedActivity)
            // No activity has started yet; only after 500 ms of idle does the main screen's intent
            // appear.
            idle(520)
            val next = started(a)
            assertTrue(a.isFinishing)
            // Tears the onboarding activity down and resumes the choreographer so the Compose main
            // screen can draw.
            c.pause().stop().destroy()
            ShadowChoreographer.setPaused(false)
            // Marks the intro as seen so the main screen shows its list rather than the intro.
            UserPreferences.markIntroSeen(app)
            launch(MainActivity::class.java, next)
            // The imported node's name, parsed from the same body, appears on screen.
            assertTrue(rule.onAllNodesWithText(VlessImport.parseServers(body).single().name).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun emptyMalformedOrFailedLinkShowsTheCodesError() {
        withServer(null, "") {
            val page = onboarding().get().page(4)
            val (cta, input, error) = listOf(R.id.cta, R.id.input, R.id.inputError).map { page.v<TextView>(it) }
            assertFalse(cta.isEnabled)
            // A disabled CTA is drawn at 40% opacity. Pressing it shows a toast that names the
            // accepted link schemes.
            assertEquals(0.4f, cta.alpha)
            cta.performClick()
            assertEquals("Введите ссылку vless://, hy2:// или http(s)://", ShadowToast.getTextOfLatestToast())
            // A link without a scheme keeps the CTA disabled.
            input.text = "sub.streamline.example/none"
            assertFalse(cta.isEnabled)
            input.text = "https://sub.streamline.example/none"
            cta.performClick()
            // Nothing is served for this path, so the import fails.
            waitFor { error.visibility == View.VISIBLE }
            val msg = "Failed to refresh subscription: URL unavailable or no internet."
            // The same message appears both inline and as a toast.
            assertEquals(msg, error.text)
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
            // The CTA turns into an enabled Retry, and onboarding is not marked seen.
            assertEquals("Повторить", cta.text)
            assertTrue(cta.isEnabled)
            assertFalse(UserPreferences.isOnboardingSeen(app))
        }
    }
}
