/*
 * Scales, fades and offsets each ViewPager2 page by its distance from the centre.
 */
package io.sellanor.sellanor.ui.onboarding

import android.view.View
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.viewpager2.widget.ViewPager2
import io.sellanor.sellanor.R
import kotlin.math.abs

class OnboardingPageTransformer : ViewPager2.PageTransformer {

    private val interpolator = FastOutSlowInInterpolator()

    override fun transformPage(page: View, position: Float) {
        val content = page.findViewById<View>(R.id.contentContainer) ?: page
        val preview = page.findViewById<View?>(R.id.previewContainer)

        // At position 0, eased is 1, giving scale 1 and alpha 1. At ±1 or beyond, eased is 0,
        // giving scale 0.85 and alpha 0.
        val clamp = abs(position).coerceAtMost(1f)
        val eased = interpolator.getInterpolation(1f - clamp)

        content.scaleX = 0.85f + (0.15f * eased)
        content.scaleY = 0.85f + (0.15f * eased)
        content.alpha = eased
        content.translationX = -position * page.width * 0.20f
        content.translationY = position * page.height * 0.08f

        // The preview moves 0.28 of the page width per unit of offset, against 0.20 for the
        // content, so the two layers slide at different speeds.
        preview?.translationX = -position * page.width * 0.28f
        preview?.alpha = eased
    }
}
