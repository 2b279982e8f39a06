/*
 * Holds one stored composable lambda with a BoxScope receiver that places a 4 dp tall Spacer, so
 * every use shares this single instance rather than building a new one.
 */
package io.sellanor.sellanor.ui.onboarding.slides

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$OnboardingSlide2FragmentKt` {
    // ==================== КЭШИРОВАНА ЛЯМБДА ===============================
    internal val `lambda$-671091620`: @Composable BoxScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
