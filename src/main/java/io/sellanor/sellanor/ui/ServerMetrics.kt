/*
 * Two Compose widgets draw server metrics as a colored bar with a text label. PingBadge shows a
 * latency reading in a rounded badge whose background fills in proportion to the value and changes
 * color at set thresholds. When there is no usable reading, it crossfades to a placeholder.
 * LoadIndicator puts a percentage label above a thin track filled to the load. Each maps its value
 * to one of three colors by thresholds and takes its position from the caller's Modifier.
 */
package io.sellanor.sellanor.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.sellanor.sellanor.localizedStrings

@Composable
fun PingBadge(
    ping: Int?,
    modifier: Modifier = Modifier,
    isAvailable: Boolean = true
) {
    // A reading counts only when the server is available and the ping is non-null and above zero,
    // so a ping of 0 or -1 shows the placeholder.
    val hasPing = isAvailable && ping != null && ping > 0
    val safePing = ping ?: 0
    val mainStrings = localizedStrings.current.main
    Box(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.1f)),
        contentAlignment = Alignment.TopStart
    ) {
        // Only a flip of hasPing swaps the content with the fade and scale transition. A new
        // number while a reading is present stays in the same content and is eased by
        // animateIntAsState instead.
        AnimatedContent(
            targetState = hasPing,
            transitionSpec = {
                fadeIn(tween(220)) + scaleIn(initialScale = 0.92f) togetherWith fadeOut(tween(120))
            },
            label = "ping_badge_content"
        ) { availableNow ->
            if (availableNow) {
                // The shown number slides from its previous value to the new one over 400 ms, and
                // the bar and color below follow that animated value.
                val animatedPing by animateIntAsState(targetValue = safePing, animationSpec = tween(400), label = "ping_value")
                // A ping of 220 fills the whole badge, so 110 gives 0.5 and 300 is capped at 1.
                val fill = (animatedPing / 220f).coerceIn(0f, 1f)
                // Thresholds are inclusive. For example, 60 takes the first color, 85 the second
                // and 111 the third.
                val fillColor = when {
                    animatedPing <= 60 -> Color(0xFF1DF2B8)
                    animatedPing <= 110 -> Color(0xFFFFC857)
                    else -> Color(0xFFFF6B6B)
                }
                // Its size comes from the text's intrinsic size, so the fill fraction is measured
                // against the label width. The bar is drawn first so the text lies on top of it.
                Box(modifier = Modifier.width(IntrinsicSize.Max).height(IntrinsicSize.Min)) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fill)
                            .background(Brush.horizontalGradient(listOf(fillColor.copy(alpha = 0.9f), fillColor)))
                    )
                    Text(
                        text = "${animatedPing} мс",
                        color = Color.Black,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Default),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            } else {
                // Unavailable servers show the localized unknown string in the lighter gray. An
                // available server without a positive ping shows a dash.
                Text(
                    text = if (!isAvailable) mainStrings.cityUnknown else "—",
                    color = if (!isAvailable) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Default),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
    }
}

@Composable
fun LoadIndicator(
    load: Int,
    modifier: Modifier = Modifier,
    label: String = "Нагрузка"
) {
    // Clamping keeps color and label in range, so 130 reads as 100% and takes the third color.
    val clamped = load.coerceIn(0, 100)
    val color = when {
        clamped <= 40 -> Color(0xFF1DF2B8)
        clamped <= 75 -> Color(0xFFFFC857)
        else -> Color(0xFFFF6B6B)
    }
    Column(modifier = modifier) {
        // Zero or negative load shows n/a instead of 0%.
        val text = if (load <= 0) "$label: n/a" else "$label: $clamped%"
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Default)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.08f))
        ) {
            // The fill fraction is clamped again to 0 to 1, so 250 fills the track and -5 leaves
            // it empty beside the n/a label.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((load / 100f).coerceIn(0f, 1f))
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.9f), color)))
            )
        }
    }
}
