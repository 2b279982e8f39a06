/*
 * Checks which activity launchApp starts and what it shows, based on the flags stored through
 * UserPreferences. With nothing seen, onboarding starts; with onboarding seen, the intro plays and
 * then the main screen shows; with the intro seen too, the main screen shows directly.
 */
package io.sellanor.sellanor

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// The app started as the README's start command starts it (launchApp): what each launch shows.
@RunWith(SellanorTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val addButton = MainTutorialAnchor.ADD_BUTTON.name

    @Test fun firstLaunchOpensOnboarding() {
        val shown = launchApp()
        assertTrue(shown is OnboardingActivity)
        // Starting onboarding does not by itself mark it seen.
        assertFalse(UserPreferences.isOnboardingSeen(app))
    }

    @Test fun launchAfterOnboardingPlaysTheIntroOnceThenShowsTheMainScreen() {
        UserPreferences.markOnboardingSeen(app)
        // The Compose clock is advanced by hand so the intro can be checked at fixed times.
        rule.mainClock.autoAdvance = false
        assertTrue(launchApp() is MainActivity)
        // At 1500 ms the intro title shows and the add button is absent; by 4500 ms the main
        // screen is up and the intro is stored as seen.
        rule.mainClock.advanceTimeBy(1500)
        rule.onNodeWithText("SELLANOR").assertExists()
        rule.onNodeWithTag(addButton).assertDoesNotExist()
        rule.mainClock.advanceTimeBy(3000)
        rule.onNodeWithTag(addButton).assertExists()
        assertTrue(UserPreferences.isIntroSeen(app))
    }

    @Test fun launchWithOnboardingAndIntroSeenShowsTheMainScreen() {
        UserPreferences.markOnboardingSeen(app)
        UserPreferences.markIntroSeen(app)
        assertTrue(launchApp() is MainActivity)
        rule.onNodeWithText("SELLANOR").assertDoesNotExist()
        rule.onNodeWithTag(addButton).assertExists()
        rule.onNodeWithTag(MainTutorialAnchor.LIST_CONNECT_BUTTON.name).assertExists()
    }
}
