package io.sellanor.sellanor

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.standin.StandInServer
import java.io.File
import java.nio.file.Path
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService

/**
 * The start (see README): `mvn -B -q test -Dtest=StartApp` launches the app under Robolectric as
 * Android would and writes what the screen shows to target/start.png. Options:
 * `-Dsellanor.onboarded=true` starts as a launch after onboarding; `-Dsellanor.link=URL` opens the
 * app with that link, as a shared or `sellanor://import?url=` link does; `-Dsellanor.standin=DIR`
 * runs the stand-in server (stubs/server) over that data folder for the run;
 * `-Dsellanor.tap=A,B` then taps, in turn, the controls with that text, description or tag, and
 * runs the services that the taps start, as Android would.
 */
@RunWith(SellanorTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (System.getProperty("sellanor.onboarded") == "true") UserPreferences.markOnboardingSeen(app)
        // As installed: native executables in the app's library folder, VPN consent given once before.
        System.getProperty("sellanor.nativeDir")?.let { app.applicationInfo.nativeLibraryDir = it }
        ShadowVpnService.setPrepareResult(null)
        val standIn = System.getProperty("sellanor.standin")?.let { StandInServer.start(Path.of(it), 443) }
        rule.mainClock.autoAdvance = false // Compose's clock moves with the looper's in pass()
        val activity = launchApp(System.getProperty("sellanor.link")).also { pass(10) }
        val services = mutableMapOf<String, ServiceController<out Service>>()
        System.getProperty("sellanor.tap")?.split(",")?.forEach { label ->
            rule.onNode(hasText(label) or hasContentDescription(label) or hasTestTag(label)).performClick()
            pass(1)
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
                println("${cls.simpleName} started with ${intent.action}")
            }
            pass(5)
        }
        val png = File(System.getProperty("sellanor.screen", "target/start.png"))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} written to ${png.absolutePath}")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { println("Notification: ${it.extras}") }
        standIn?.stop()
    }

    /** Lets [seconds] pass on the looper, Compose's clock and the wall clock (network, stand-ins). */
    private fun pass(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.mainClock.advanceTimeBy(100)
        Thread.sleep(100)
    }
}

/** Starts MainActivity (with [link] as a VIEW intent), and the activity it starts in turn. */
internal fun launchApp(link: String? = null): Activity {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (!link.isNullOrBlank()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    settle()
    val next = shadowOf(main).nextStartedActivity ?: return main
    val component = next.component?.className ?: return main
    ShadowChoreographer.setPaused(true) // frames follow the looper clock, so onboarding's endless animations let settle() end
    @Suppress("UNCHECKED_CAST")
    val started = Robolectric.buildActivity(Class.forName(component) as Class<Activity>, next).setup().get()
    settle()
    return started
}

/** Runs the main looper for [seconds]. */
internal fun settle(seconds: Long = 6) = repeat(seconds.toInt() * 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
