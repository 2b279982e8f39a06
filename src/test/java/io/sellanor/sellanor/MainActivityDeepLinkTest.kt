/*
 * Builds MainActivity with VIEW and SEND intents and reads the subscription URL it extracts into
 * importDeepLink, or null when nothing usable is found.
 */
package io.sellanor.sellanor

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.data.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

// MainActivity takes the subscription link from a sellanor://import or https link and from shared text.
@RunWith(SellanorTestRunner::class)
class MainActivityDeepLinkTest {
    private fun linkOf(intent: Intent): String? {
        // With onboarding marked seen, MainActivity stays open and parses its intent instead of
        // leaving for onboarding.
        UserPreferences.markOnboardingSeen(ApplicationProvider.getApplicationContext())
        return Robolectric.buildActivity(MainActivity::class.java, intent).create().get().importDeepLink.value
    }

    private fun share(text: String) = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun importLinkAndSharedTextGiveTheSubscriptionUrlAndBlankOrForeignTextIsIgnored() {
        val nested = Uri.encode("https://sub.streamline.example/tok1")
        assertEquals("https://sub.streamline.example/tok1", linkOf(view("sellanor://import?url=$nested")))
        // A trailing slash on a direct https link is dropped.
        assertEquals("https://sub.skyline-my.example/tok4", linkOf(view("https://sub.skyline-my.example/tok4/")))
        // Text around a shared link is dropped, and so are the link's trailing slash and
        // #fragment.
        assertEquals("https://sub.skyline.example/tok2", linkOf(share("my key: https://sub.skyline.example/tok2/#x")))
        assertNull(linkOf(share("   ")))
        // Blank text yields null, and so do links to hosts the app does not accept, including a
        // www subdomain of an accepted domain.
        assertNull(linkOf(share("https://sub.other.example/tok3")))
        assertNull(linkOf(share("https://www.streamline.example/tok3")))
    }
}
