/*
 * Shows an onboarding slide as a Compose screen: a pink gradient page with a heading, a subheading
 * and three protocol cards. onCreateView builds a fixed list of ProtocolCard values and hands each
 * one to ProtocolCardView. A single startAnimation flag, set once shortly after first composition,
 * makes all cards fade and scale in. Each card starts its animation a little later than the one
 * before it.
 */
package io.sellanor.sellanor.ui.onboarding.slides

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import kotlinx.coroutines.delay

class OnboardingSlide2Fragment : Fragment() {

    /**
     * Display values for one card, used only by ProtocolCardView; badgeColor fills the badge
     * behind its white label.
     */
    private data class ProtocolCard(
        val title: String,
        val subtitle: String,
        val emoji: String,
        val badge: String,
        val badgeColor: Color
    )

    /**
     * The fragment has no XML layout: it returns a ComposeView created on the fragment's context,
     * and the whole UI comes from setContent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {

        setContent {

            // The gradient runs from top to bottom, from the first color to the second, and sits
            // behind the whole outer Column.
            val gradient = Brush.verticalGradient(
                listOf(
                    Color(0xFFF093FB),
                    Color(0xFFF5576C)
                )
            )

            // List order sets the animation order, because each card's delay is its index times
            // 120 ms.
            val cards = listOf(
                ProtocolCard(
                    title = "WebSocket",
                    subtitle = "Стабильное соединение",
                    emoji = "?",
                    badge = "Стабильный",
                    badgeColor = Color(0xFF34D399)
                ),
                ProtocolCard(
                    title = "XHTTP v1",
                    subtitle = "Высокая скорость",
                    emoji = "??",
                    badge = "Быстрый",
                    badgeColor = Color(0xFF60A5FA)
                ),
                ProtocolCard(
                    title = "XHTTP v2",
                    subtitle = "Максимальная скорость",
                    emoji = "?",
                    badge = "Лучший",
                    badgeColor = Color(0xFF8B5CF6)
                )
            )

            // анимация проявления
            var startAnimation by remember { mutableStateOf(false) }
            // Keyed on Unit, this runs once when the content enters composition. The cards are
            // therefore first composed with visible false, and the later change to true is what
            // starts their enter transitions. The flag lives in remember, so a new ComposeView
            // starts hidden again and replays the animation.
            LaunchedEffect(Unit) {
                delay(120)
                startAnimation = true
            }

            // Padding comes after background, so the gradient reaches the screen edges while the
            // content is inset by 24 dp.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(gradient)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Заголовок
                Text(
                    text = "Самые быстрые протоколы",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Новейшие технологии Reality",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 18.sp
                )

                Spacer(Modifier.height(24.dp))

                // The cards fill the width and sit 14 dp apart, aligned to the start edge.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    // Worked stagger: indexes 0, 1 and 2 get delays of 0, 120 and 240 ms. With 250
                    // ms transitions, the last card settles 490 ms after startAnimation turns
                    // true, or about 610 ms after first composition.
                    cards.forEachIndexed { index, proto ->

                        val delay = index * 120
                        // Fade and scale share the same duration and delay, so each card grows
                        // from 85% size while it becomes opaque.
                        AnimatedVisibility(
                            visible = startAnimation,
                            enter = fadeIn(tween(250, delayMillis = delay)) +
                                    scaleIn(
                                        animationSpec = tween(250, delayMillis = delay),
                                        initialScale = 0.85f
                                    )
                        ) {
                            ProtocolCardView(proto)
                        }
                    }
                }
            }
        }
    }


    /**
     * Draws one card as a translucent white panel with rounded corners. Clip comes before
     * background so the tint takes the rounded shape. Padding comes after it, so the 16 dp inset
     * stays inside the tinted area.
     */
    @Composable
    private fun ProtocolCardView(card: ProtocolCard) {

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.15f))
                .blur(0.dp)
                .padding(16.dp)
        ) {
            // Emoji, title, subtitle and badge stack top to bottom, 6 dp apart, aligned to the
            // start.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {

                Text(
                    text = card.emoji,
                    fontSize = 32.sp
                )

                Text(
                    text = card.title,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = card.subtitle,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )

                // The BadgedBox content is a 4 dp spacer, so the Badge with the card's label and
                // color is what shows.
                BadgedBox(
                    badge = {
                        Badge(
                            containerColor = card.badgeColor,
                            contentColor = Color.White
                        ) {
                            // The label is drawn in 12 sp type, in the white content color set on
                            // the Badge.
                            Text(card.badge, fontSize = 12.sp)
                        }
                    }
                ) { Spacer(Modifier.height(4.dp)) }
            }
        }
    }
}
