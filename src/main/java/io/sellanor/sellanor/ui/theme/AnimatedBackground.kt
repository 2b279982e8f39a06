/*
 * Paints an animated backdrop: a diagonal dark gradient, two translucent sine-wave bands and two
 * blue circles. One infinite transition drives two floats, waveShift and glowShift, which the
 * Canvas reads while drawing to set the wave phase and the glow's horizontal position. When
 * LocalAnimationsEnabled is false, both are remembered constant 0 states, giving a still image.
 */
package io.sellanor.sellanor.ui.theme

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import kotlin.math.sin

@Composable
fun AnimatedBackground(modifier: Modifier = Modifier) {
    val animationsEnabled = LocalAnimationsEnabled.current
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "waves")
    val waveShift by if (animationsEnabled) {
        // Runs from 0 to 1 over 7000 ms and then back down (Reverse), so the waves sway to and fro
        // rather than jumping at each cycle's end.
        t.animateFloat(
            0f, 1f,
            androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(7000, easing = androidx.compose.animation.core.FastOutLinearInEasing),
                androidx.compose.animation.core.RepeatMode.Reverse
            ), "waveShift"
        )
    } else remember { mutableStateOf(0f) }
    val glowShift by if (animationsEnabled) {
        // Climbs from 0 to 360 over 12000 ms, then restarts at 0; as pixels added to the glow's x,
        // it slides right and snaps back.
        t.animateFloat(
            0f, 360f,
            androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(12000),
                androidx.compose.animation.core.RepeatMode.Restart
            ), "glowShift"
        )
    } else remember { mutableStateOf(0f) }

    Canvas(modifier = modifier) {
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(DeepBlack, RichPurple.copy(alpha = 0.6f), DeepBlack),
                start = Offset.Zero, end = Offset(size.width, size.height)
            )
        )

        // Замкнутый контур: синусоида на высоте yFactor, затем вниз до нижнего края
        fun wavePath(amp: Float, yFactor: Float): Path {
            val path = Path()
            val a = size.height * amp
            path.moveTo(0f, size.height * yFactor)
            val step = size.width / 8
            // Nine points, with i from 0 to 8 and a step of width/8, so the last one lands at x =
            // width. For width 800, height 1000, amp 0.08 and yFactor 0.35, the points sit 100 px
            // apart around y = 350 and swing up to 80 px; waveShift going from 0 to 1 adds 1.8
            // radians of phase.
            for (i in 0..8) {
                val x = i * step
                val y = size.height * yFactor + sin((i + waveShift * 2) * 0.9f) * a
                path.lineTo(x, y)
            }
            // Down the right edge and back along the bottom, so Fill covers everything beneath the
            // curve.
            path.lineTo(size.width, size.height)
            path.lineTo(0f, size.height)
            path.close()
            return path
        }

        // Upper band at 35% of height; the lower band, drawn after it, covers it where they
        // overlap.
        val wave1Path = wavePath(0.08f, 0.35f)
        drawPath(
            path = wave1Path,
            brush = Brush.horizontalGradient(
                listOf(
                    RichPurple.copy(alpha = 0.3f),
                    ElectricBlue.copy(alpha = 0.2f)
                )
            ),
            style = Fill
        )

        val wave2Path = wavePath(0.05f, 0.55f)
        drawPath(
            path = wave2Path,
            brush = Brush.horizontalGradient(
                listOf(
                    ElectricBlue.copy(alpha = 0.25f),
                    RichPurple.copy(alpha = 0.15f)
                )
            ),
            style = Fill
        )

        val centerGlow = ElectricBlue.copy(alpha = 0.25f)
        // With no center given, drawCircle uses the canvas centre, so the disc stays put and only
        // the gradient's bright spot moves, starting at 20% of width and height and shifting right
        // by glowShift.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(centerGlow, Color.Transparent),
                center = Offset(size.width * 0.2f + glowShift, size.height * 0.2f)
            ),
            radius = size.minDimension * 0.6f,
            style = Fill
        )

        drawCircle(
            color = ElectricBlue.copy(alpha = 0.15f),
            radius = size.minDimension * 0.75f,
            center = Offset(size.width * 0.85f, size.height * 0.1f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)
        )
    }
}
