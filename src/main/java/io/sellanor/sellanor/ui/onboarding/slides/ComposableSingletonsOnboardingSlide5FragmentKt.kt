/*
 * Keeps two stored composable lambdas: one, without a receiver, shows a prompt Text at 0.6 alpha;
 * the other, with a RowScope receiver, shows a label Text at full alpha.
 */
package io.sellanor.sellanor.ui.onboarding.slides

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both vals are built once, when the object is first initialized.
 */
object `ComposableSingletons$OnboardingSlide5FragmentKt` {
    // ==================== КЭШИРОВАНА ЛЯМБДА =================================
    internal val `lambda$-966045120`: @Composable () -> Unit = {
        Text(text = "Вставь Horizon подписку", color = Color(color = 0xFFFFFFFF).copy(alpha = 0.6f))
    }

    // ==================== КЭШИРОВАНА ЛЯМБДА =================================
    internal val `lambda$2007921579`: @Composable RowScope.() -> Unit = {
        Text(text = "Вставить", color = Color(color = 0xFFFFFFFF))
    }
}
