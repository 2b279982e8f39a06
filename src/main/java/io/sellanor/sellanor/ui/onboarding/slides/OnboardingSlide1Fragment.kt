/*
 * Shows the first onboarding slide as Compose content inside a Fragment. The slide has a purple
 * gradient backdrop with a faint horizontal line, and phone and laptop icons on either side of a
 * shield that rotates and pulses without end. A welcome title and subtitle sit below. onCreateView
 * builds a ComposeView whose content is SlideContent, and SlideContent drives both animations from
 * one shared infinite transition.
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import io.sellanor.sellanor.R

class OnboardingSlide1Fragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // requireContext throws if the fragment is not attached; onCreateView runs while it is
        // attached.
        return ComposeView(requireContext()).apply {
            setContent { SlideContent() }
        }
    }

    @Composable
    private fun SlideContent() {
        // One remembered transition feeds both animations, so they survive recomposition instead
        // of restarting.
        val inf = rememberInfiniteTransition(label = "slide1")
        // The scale runs from 0.8 to 1.15 over 2000 ms. infiniteRepeatable defaults to restart
        // mode, so each cycle snaps back to 0.8 rather than easing back down.
        val pulse by inf.animateFloat(
            initialValue = 0.8f,
            targetValue = 1.15f,
            animationSpec = infiniteRepeatable(
                animation = tween(2000, easing = LinearEasing)
            ),
            label = "pulse"
        )
        // Makes one full turn every 4000 ms, so 1000 ms in the angle is 90°. Because 360° and 0°
        // look the same, the restart is seamless.
        val rotate by inf.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(4000, easing = LinearEasing)
            ),
            label = "rotate"
        )

        // Градиентный фон
        val bg = Brush.linearGradient(
            colors = listOf(
                Color(0xFF667EEA),
                Color(0xFF764BA2)
            )
        )

        // Padding comes after background, so the gradient fills the whole view while the content
        // is inset by 24dp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bg)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Аура/линии связи на фоне
            Canvas(modifier = Modifier.matchParentSize()) {
                // The line runs along the vertical middle from 15% to 85% of the width; on a 400
                // px wide view it spans x = 60 to 340. The stroke width is in pixels.
                val y = size.height / 2
                drawLine(
                    color = Color(0x66FFFFFF),
                    start = Offset(size.width * 0.15f, y),
                    end = Offset(size.width * 0.85f, y),
                    strokeWidth = 8f
                )
            }

            // All three icons share one centered Box, so the offsets shift the phone and laptop
            // 140dp to each side of the shield. The shield is declared last, so it draws on top.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Иконки + анимация
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Телефон
                    Icon(
                        painterResource(id = R.drawable.ic_phone),
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier
                            .size(120.dp)
                            .offset(x = (-140).dp)
                            .scale(1.05f)
                    )
                    // Ноутбук
                    Icon(
                        painterResource(id = R.drawable.ic_laptop),
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier
                            .size(140.dp)
                            .offset(x = 140.dp)
                            .scale(1.05f)
                    )
                    // Щит в центре с кольцом
                    Icon(
                        painterResource(id = R.drawable.ic_shield),
                        contentDescription = null,
                        tint = Color(0xFFB3C7FF),
                        modifier = Modifier
                            .size(110.dp)
                            .drawBehind {
                                // This ring sits before clip, graphicsLayer and scale in the
                                // chain, so it stays whole, still and unscaled while the icon
                                // turns. The radius adds 24 pixels, not dp: a 110dp icon at
                                // density 2 is 220 px, giving a radius of 110 + 24 = 134 px.
                                drawCircle(
                                    color = Color(0x44FFFFFF),
                                    radius = size.minDimension / 2 + 24,
                                    style = Stroke(width = 6f)
                                )
                            }
                            .clip(CircleShape)
                            .graphicsLayer { rotationZ = rotate }
                            .scale(pulse)
                    )
                }

                // The clip comes before the rotation and pulse, so at a pulse above 1 the enlarged
                // icon is cut to its 110dp circle.
                Spacer(Modifier.height(32.dp))
                Text("Добро пожаловать в Sellanor", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // At 85% alpha the subtitle reads dimmer than the pure-white title.
                Text("Максимальная скорость и безопасность", color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp)
            }
        }
    }
}
