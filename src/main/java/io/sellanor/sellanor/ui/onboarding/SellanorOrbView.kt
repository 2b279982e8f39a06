/*
 * Draws one circle filled with a radial gradient from the highlight colour to a core colour. Each
 * setter only stores its value and calls invalidate, and onDraw rebuilds the shader from the
 * current mode, slide and success each time; no method here clears success.
 */
package io.sellanor.sellanor.ui.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import io.sellanor.sellanor.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The onboarding orb: a shaded circle whose size follows the mode, whose highlight turns with the
 * slide position, and whose core turns mint after triggerSuccess.
 */
class SellanorOrbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mode = 0
    private var slide = 0f
    private var success = false

    fun setMode(mode: Int) {
        this.mode = mode
        invalidate()
    }

    fun setSlide(position: Int, offset: Float) {
        slide = position + offset
        invalidate()
    }

    fun triggerSuccess() {
        success = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The radius is half the smaller side scaled by 0.8 plus 0.04 per mode: a 200 by 300 view
        // in mode 2 gets 100 × 0.88 = 88.
        val r = min(width, height) / 2f * (0.8f + 0.04f * mode)
        if (r <= 0f) return
        val a = slide * 1.2f
        val core = ContextCompat.getColor(context, if (success) R.color.neon_mint else R.color.orb_core)
        // The highlight centre sits 0.4 r from the middle at slide × 1.2 radians.
        paint.shader = RadialGradient(
            width / 2f + cos(a) * r * 0.4f, height / 2f - sin(a) * r * 0.4f, r * 1.4f,
            ContextCompat.getColor(context, R.color.orb_highlight), core, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(width / 2f, height / 2f, r, paint)
    }
}
