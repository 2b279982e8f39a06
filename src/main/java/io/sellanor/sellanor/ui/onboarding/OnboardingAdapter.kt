/*
 * Supplies the onboarding ViewPager2 with five pages. Positions 0 to 2 get their own slide
 * fragments, and positions 3 and 4 are generic OnboardingFragment instances built from the
 * matching OnboardingPage entry.
 */
package io.sellanor.sellanor.ui.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import io.sellanor.sellanor.ui.onboarding.slides.OnboardingSlide1Fragment
import io.sellanor.sellanor.ui.onboarding.slides.OnboardingSlide2Fragment
import io.sellanor.sellanor.ui.onboarding.slides.OnboardingSlide4Fragment

class OnboardingAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    /**
     * Indexed by pager position. Entries 0 to 2 only feed modeFor, because createFragment builds
     * those slides without reading their text.
     */
    private val pages = listOf(
        OnboardingPage(
            title = "Sellanor",
            subtitle = "Ядро Xray: Стабильный пинг, ультранизкий джиттер.",
            modeIndex = 0
        ),
        OnboardingPage(
            title = "Поддерживаемые протоколы",
            subtitle = "Reality, XHTTP и TCP и WS лучшая стабильность.",
            modeIndex = 1
        ),
        OnboardingPage(
            title = "Работа до 7 одновременно подключенно устройств.",
            subtitle = "Одна подписка, семь зашифрованных устройств.",
            modeIndex = 2
        ),
        OnboardingPage(
            title = "Как показывать серверы",
            subtitle = "Выберите карту или список.",
            modeIndex = 3,
            isModeSelector = true
        ),
        OnboardingPage(
            title = "Вставьте ссылку Horizon",
            subtitle = "Вставьте https://sub.domain.tld/|ваш код| - зашифруем канал и проверим готовность.",
            modeIndex = 4,
            isInput = true
        )
    )

    override fun getItemCount(): Int = pages.size

    /**
     * ViewPager2 asks only for positions below getItemCount, so the else branch receives 3 or 4
     * and pages[position] stays in range.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> OnboardingSlide1Fragment()
        1 -> OnboardingSlide2Fragment()
        2 -> OnboardingSlide4Fragment()
        else -> OnboardingFragment.newInstance(pages[position])
    }

    /**
     * Out-of-range positions, such as -1 or 5, fall back to mode 0 instead of throwing.
     */
    fun modeFor(position: Int): Int = pages.getOrNull(position)?.modeIndex ?: 0
}
