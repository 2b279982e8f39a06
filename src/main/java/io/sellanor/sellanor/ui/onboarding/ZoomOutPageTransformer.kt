package io.sellanor.sellanor.ui.onboarding

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * ZoomOutPageTransformer — анимация между onboarding-слайдами.
 *
 * ==================== ВХОДНЫЕ ДАННЫЕ ====================
 * position — позиция ViewPager относительно центра:
 *   0f  = текущий (на экране)
 *   1f  = следующий (справа)
 *  -1f  = предыдущий (слева)
 *
 * ==================== ВЫХОДНЫЕ ДАННЫЕ ====================
 * Изменение трёх параметров View:
 *   - алфа (прозрачность): 0.5..1.0
 *   - scale (масштаб): 0.85..1.0
 *   - translation (сдвиг): компенсирует горизонтальный сдвиг страницы и слегка смещает её по вертикали
 */
class ZoomOutPageTransformer : ViewPager2.PageTransformer {
    /**
     * Example: position 0.1 gives scale 0.9 and alpha 0.9. Any |position| of 0.15 or more gives
     * scale 0.85; any |position| of 0.5 or more gives alpha 0.5.
     */
    override fun transformPage(view: View, position: Float) {
        // Масштабируем: центр = 1.0, края страниц = 0.85
        val scale = (1f - abs(position)).coerceIn(0.85f, 1.0f)
        // Прозрачность: центр = 1.0, края = 0.5
        val alpha = (1f - abs(position)).coerceIn(0.5f, 1.0f)

        view.scaleX = scale
        view.scaleY = scale
        view.alpha = alpha
        // Страница остаётся на месте по горизонтали и немного смещается по вертикали
        view.translationX = -position * view.width
        // Example: position 1 and height 2000 move the page 100 px down; the previous page moves
        // up.
        view.translationY = position * view.height * 0.05f
    }
}
