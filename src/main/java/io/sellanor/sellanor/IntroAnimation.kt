/*
 * Plays a roughly four-second splash sequence, then hands control back through onFinished. One
 * boolean state, flipped once by a launched effect, drives a single Compose transition, so every
 * animated float below shares the same 0–4000 ms keyframe clock. A canvas draws a pulsing core
 * with rings and orbiting particles. A row shows two words and a separator that slide and fade in,
 * and a bar near the bottom grows and shrinks. Each element is composed only while its driving
 * value is above zero.
 */
package io.sellanor.sellanor

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun IntroAnimation(
    onFinished: () -> Unit
) {
    val density = LocalDensity.current

    // Slide distance for both words, converted from 40dp so the physical distance is the same at
    // any density; at density 2.0 it is 80 px.
    val offsetPx = with(density) { 40.dp.toPx() }

    // Starts false so the first frame shows the false-state values; flipping it to true starts
    // every timeline.
    var startAnimation by remember { mutableStateOf(false) }

    val transition = updateTransition(targetState = startAnimation, label = "intro")

    // Pops to 1.2 at 1 s, settles to 0.8 and holds until 3.2 s, then eases toward 60 by 4 s; the
    // easing on the 3200 entry shapes that last segment. Once the value passes 25 the canvas is
    // dropped, so the surge removes the core. Every spec uses snap() for a move back to false, and
    // nothing here sets the state back.
    val coreScale by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    0f at 0
                    1.2f at 1000
                    0.8f at 1600
                    0.8f at 3200 using FastOutSlowInEasing
                    60f at 4000
                }
            } else snap()
        }, label = "coreScale"
    ) { if (it) 60f else 0f }

    // Target is 0 in both states, so the word fades in by 800 ms, stays opaque until 3.5 s and is
    // gone by 3.9 s.
    val sellanorAlpha by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    0f at 0
                    1f at 800
                    1f at 3500
                    0f at 3900
                }
            } else snap()
        }, label = "sellanorAlpha"
    ) { 0f }

    // Keeps the first word offsetPx to the right until 1.5 s, then eases it into place by 2.2 s.
    val sellanorOffset by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    offsetPx at 0
                    offsetPx at 1500 using FastOutSlowInEasing
                    0f at 2200
                }
            } else snap()
        }, label = "SellanorOffset"
    ) { if (it) 0f else offsetPx }

    // Hidden until 1.8 s, opaque by 2.4 s, then fades out over 3.5–3.9 s together with the first
    // word.
    val horizonAlpha by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    0f at 0
                    0f at 1800
                    1f at 2400
                    1f at 3500
                    0f at 3900
                }
            } else snap()
        }, label = "horizonAlpha"
    ) { 0f }

    // Mirrors the first slide from the left and lands at 2.4 s, just as this word becomes fully
    // opaque.
    val horizonOffset by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    -offsetPx at 0
                    -offsetPx at 1800 using FastOutSlowInEasing
                    0f at 2400
                }
            } else snap()
        }, label = "horizonOffset"
    ) { if (it) 0f else -offsetPx }

    // Appears last, between 2.2 and 2.6 s, and leaves with both words.
    val separatorAlpha by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    0f at 0
                    0f at 2200
                    1f at 2600
                    1f at 3500
                    0f at 3900
                }
            } else snap()
        }, label = "separatorAlpha"
    ) { 0f }

    // Waits 0.5 s, reaches full size at 2.5 s, then is gone by 3.5 s, before the words fade.
    val loadingScale by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                keyframes {
                    durationMillis = 4000
                    0f at 0
                    0f at 500
                    1f at 2500
                    0f at 3500
                }
            } else snap()
        }, label = "loadingScale"
    ) { 0f }

    // Forty reversed 100 ms tweens add up to 4000 ms, matching the other timelines. The value
    // bounces between 0 and 1.5 and is used as a pixel jitter on the first word.
    val glitch by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                repeatable(
                    iterations = 40,
                    animation = tween(100, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                )
            } else snap()
        }, label = "glitch"
    ) { if (it) 1.5f else 0f }

    // Keyed on Unit, so it runs once when this composable enters composition.
    LaunchedEffect(Unit) {
        startAnimation = true
        // By about 3950 ms both words and the separator have faded out (3900 ms), the bar is gone
        // and the core is past the canvas cutoff, so the hand-off comes after the screen is
        // visually empty.
        delay(3950)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050508)),
        contentAlignment = Alignment.Center
    ) {
        if (coreScale < 25f) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Radius unit is 15% of the smaller side times the scale, capped at 2. On a 1000
                // px side at scale 1.2 this gives 150 × 1.2 = 180 px, so the glow spans 540 px.
                val base = (size.minDimension * 0.15f) * coreScale.coerceAtMost(2f)
                // Skips drawing at scale 0, the value before the animation starts.
                if (base > 0f) {
                    drawCircle(
                        Brush.radialGradient(
                            listOf(Color(0xFF6200EA).copy(alpha = 0.4f), Color.Transparent),
                            center = center,
                            radius = base * 3f
                        ),
                        radius = base * 3f
                    )

                    drawCircle(Color.White, radius = base * 0.2f)

                    // Expanding, fading rings around the core
                    for (i in 0..2) {
                        // All three rings share one phase t in [0,1) that repeats every 2.5 s of
                        // wall-clock time. They grow by 0.3 base while fading from 0.6 alpha
                        // together, and ring i sits 0.4 base further out; ring 2 at t = 0.5 has
                        // radius 1.55 base. The clock is read only when the canvas draws.
                        val t = (System.currentTimeMillis() % 2500) / 2500f
                        drawCircle(
                            color = Color(0xFF00E5FF).copy(alpha = (1f - t).coerceIn(0f, 1f) * 0.6f),
                            radius = base * (0.6f + (i * 0.4f) + (t * 0.3f)),
                            style = Stroke(width = 1.5.dp.toPx())
                        )
                    }

                    // Rotating ring of twelve particles
                    val rot = (System.currentTimeMillis() / 15f) % 360f
                    // Rotates the particle ring about the centre at one degree per 15 ms, a full
                    // turn every 5.4 s.
                    withTransform({ rotate(rot, center) }) {
                        for (i in 0..11) {
                            val ang = (i * 30f) * (PI / 180f)
                            // Distance wobbles between 1.4 and 1.6 base; adding i to the phase
                            // keeps neighbouring particles out of step.
                            val rDist = base * (1.5f + sin((System.currentTimeMillis() / 500f + i).toDouble()) * 0.1f).toFloat()

                            val x = center.x + rDist * kotlin.math.cos(ang).toFloat()
                            val y = center.y + rDist * kotlin.math.sin(ang).toFloat()

                            drawCircle(
                                if (i % 2 == 0) Color(0xFFD500F9) else Color(0xFF00E5FF),
                                radius = 2.dp.toPx(),
                                center = Offset(x, y)
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-10).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text leaves composition at alpha 0. Because the Row centres its content, the
            // positions of the remaining items shift as items enter and leave.
            if (sellanorAlpha > 0f) {
                Text(
                    text = "SELLANOR",
                    color = Color(0xFFD500F9).copy(alpha = sellanorAlpha),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 4.sp,
                    modifier = Modifier.graphicsLayer {
                        // The jitter sign is picked at random each time this layer block runs,
                        // shaking the word up to 1.5 px either way on top of the slide.
                        translationX = sellanorOffset + if (Random.nextBoolean()) glitch else -glitch
                    }
                )
            }

            // With the separator absent, the two spacers still keep the words 24dp apart.
            Spacer(modifier = Modifier.width(12.dp))

            if (separatorAlpha > 0f) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(24.dp)
                        .graphicsLayer { alpha = separatorAlpha }
                        .background(Color(0xFF151515))
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            if (horizonAlpha > 0f) {
                Text(
                    text = "X HORIZON",
                    color = Color(0xFF4527A0).copy(alpha = horizonAlpha),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = 3.sp,
                    modifier = Modifier.graphicsLayer { translationX = horizonOffset }
                )
            }
        }

        if (loadingScale > 0f) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 100.dp)
                    .width(120.dp)
                    .height(2.dp)
                    .graphicsLayer {
                        // Sharing one value for width scale and opacity makes the bar grow from
                        // its centre while fading in, and shrink while fading out.
                        scaleX = loadingScale
                        alpha = loadingScale
                    }
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, Color(0xFF00E5FF), Color.Transparent)
                        )
                    )
            )
        }
    }
}
