/*
 * Renders one onboarding slide as Compose UI inside a fragment: onCreateView hosts SlideContent in
 * a ComposeView, and SlideContent stacks a title, subtitle, an illustration box and a checklist
 * over a vertical gradient. A central "7" is scaled by an endlessly repeating animation, while
 * DeviceIcon draws five translucent circular badges shifted from the box centre by fixed dp
 * offsets. The animation state lives only in the composition, so it exists only while the view is
 * composed.
 */
package io.sellanor.sellanor.ui.onboarding.slides

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment

/**
 * Slide 4
 * - Title: "До 7 устройств одновременно" (Up to 7 devices simultaneously)
 * - Subtitle: "Защити весь свой цифровой мир" (Protect your entire digital world)
 * - Device icons around the center: phone, laptop, shield, TV, phone
 * - Large pulsing "7" in center (120sp, violet #7C3AED)
 * - Checklist: ✓ Одна подписка на все устройства,
 *              ✓ Одновременное подключение,
 *              ✓ Синхронизация настроек
 * - Background: light cyan #A8EDEA top → light pink #FED6E3 bottom
 */
class OnboardingSlide4Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).also {
        // setContent is called once per created view, and from then on recomposition is driven by
        // the pulse animation.
        it.setContent { SlideContent() }
    }

    /**
     * Builds the whole slide, and reads pulseScale only in the "7" modifier, so each animation
     * frame touches just that text's scale.
     */
    @Composable
    private fun SlideContent() {
        // The transition is remembered, so the pulse keeps running across recompositions instead
        // of starting over.
        val infiniteTransition = rememberInfiniteTransition(label = "pulse4")
        // infiniteRepeatable defaults to restarting, so the scale climbs linearly from 0.95 to
        // 1.05 over 2000 ms and then jumps back to 0.95 instead of easing down.
        val pulseScale by infiniteTransition.animateFloat(
            initialValue = 0.95f,
            targetValue  = 1.05f,
            animationSpec = infiniteRepeatable(
                animation  = tween(2000, easing = LinearEasing),
            ),
            label = "pulse",
        )

        // A vertical gradient with two stops, which runs from the top edge to the bottom edge of
        // whatever it fills.
        val bgBrush = Brush.verticalGradient(
            listOf(Color(0xFFA8EDEA), Color(0xFFFED6E3)),
        )

        // background comes before padding, so the gradient covers the full screen while the
        // content sits 24 dp inside its edges.
        Column(
            modifier            = Modifier
                .fillMaxSize()
                .background(bgBrush)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Title ─────────────────────────────────────────────────────────
            Text(
                text       = "До 7 устройств одновременно",
                color      = Color(0xFF0F172A),
                fontSize   = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign  = TextAlign.Center,
            )

            Spacer(Modifier.height(6.dp))

            // Alpha 0xCC is 204/255, about 80 percent, so the subtitle uses a lighter shade of the
            // title's colour.
            Text(
                text      = "Защити весь свой цифровой мир",
                color     = Color(0xCC0F172A),
                fontSize  = 18.sp,
            )

            Spacer(Modifier.height(24.dp))

            // ── Center illustration ───────────────────────────────────────────
            Box(
                modifier          = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment  = Alignment.Center,
            ) {
                // Central "7"
                Text(
                    text       = "7",
                    color      = Color(0xFF7C3AED),
                    fontSize   = 120.sp,
                    fontWeight = FontWeight.Bold,
                    modifier   = Modifier.scale(pulseScale),
                )

                // Device icons around the center
                DeviceIcon("📱", offsetX = (-20).dp, offsetY = 120.dp)
                // Offsets are measured from the centre because of contentAlignment, and offset
                // moves drawing without changing layout. Icons can therefore overlap the "7" or
                // reach past the box, which is not clipped. They are declared after the "7", so
                // they draw on top of it.
                DeviceIcon("💻", offsetX = (-90).dp, offsetY = (-60).dp)
                DeviceIcon("🛡️", offsetX = 90.dp,    offsetY = (-60).dp)
                DeviceIcon("📺", offsetX = 120.dp,   offsetY = 40.dp)
                DeviceIcon("📱", offsetX = (-110).dp, offsetY = 40.dp)
            }

            // The Box above takes weight(1f), so it fills whatever height is left after the text,
            // these spacers and the checklist.
            Spacer(Modifier.height(16.dp))

            // ── Checklist ─────────────────────────────────────────────────────
            Column(
                verticalArrangement   = Arrangement.spacedBy(6.dp),
                horizontalAlignment   = Alignment.CenterHorizontally,
            ) {
                // All three lines share one colour and size, and spacedBy puts exactly 6 dp
                // between them.
                Text("✓ Одна подписка на все устройства", color = Color(0xFF0F172A), fontSize = 16.sp)
                Text("✓ Одновременное подключение",        color = Color(0xFF0F172A), fontSize = 16.sp)
                Text("✓ Синхронизация настроек",            color = Color(0xFF0F172A), fontSize = 16.sp)
            }
        }
    }

    /**
     * Draws one emoji badge at a fixed 64 dp size, so its placement depends only on the two
     * offsets.
     */
    @Composable
    private fun DeviceIcon(label: String, offsetX: Dp, offsetY: Dp) {
        // offset comes before size and clip, so the whole circle moves. For example, (-90, -60)
        // centres the badge 90 dp left of and 60 dp above the box centre.
        Box(
            modifier         = Modifier
                .offset(offsetX, offsetY)
                .size(64.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            // A 28 sp emoji sits centred inside the 64 dp circle.
            Text(label, fontSize = 28.sp)
        }
    }
}
