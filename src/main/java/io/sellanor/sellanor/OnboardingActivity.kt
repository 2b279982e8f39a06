/*
 * Runs a paged onboarding flow built from a ViewPager2 of OnboardingAdapter pages, a TabLayout of
 * custom indicator dots and an orb view that follows swipe progress. The page callback keeps three
 * things in step: dot widths and backgrounds, the skip button label, and the orb's mode, scale and
 * lift. Fragments call back through OnboardingFragment.Host to import a VLESS link through
 * ProfileViewModel or to store the default map mode. The skip button and a successful import both
 * leave through finishOnboarding, which marks onboarding seen and replaces this activity with
 * MainActivity.
 */
package io.sellanor.sellanor

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.databinding.ActivityOnboardingBinding
import io.sellanor.sellanor.ui.onboarding.OnboardingAdapter
import io.sellanor.sellanor.ui.onboarding.OnboardingFragment
import io.sellanor.sellanor.ui.onboarding.OnboardingPageTransformer
import kotlinx.coroutines.launch

class OnboardingActivity : AppCompatActivity(), OnboardingFragment.Host {

    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var adapter: OnboardingAdapter
    private var tabMediator: TabLayoutMediator? = null
    private val indicatorDots = mutableListOf<View>()
    /**
     * Holds the latest width animator for each dot, so a new page selection can cancel it before
     * starting another one on the same view.
     */
    private val indicatorAnimators = mutableMapOf<View, ValueAnimator>()
    /**
     * Lazy so the resources are read on first use, after onCreate, when the activity has a
     * context.
     */
    private val activeWidth by lazy { resources.getDimensionPixelSize(R.dimen.indicator_dot_active_width) }
    private val inactiveWidth by lazy { resources.getDimensionPixelSize(R.dimen.indicator_dot_size) }
    private val interpolator = FastOutSlowInInterpolator()
    private val profileViewModel: ProfileViewModel by viewModels()
    private val liftSmall by lazy { getDp(28).toFloat() }
    private val liftLarge by lazy { getDp(48).toFloat() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The whole setup must finish before the pager callback is registered, because the
        // callback reads adapter, the indicator dots and the orb.
        adapter = OnboardingAdapter(this)
        binding.onboardingPager.adapter = adapter
        binding.onboardingPager.offscreenPageLimit = 1
        binding.onboardingPager.setPageTransformer(OnboardingPageTransformer())
        attachIndicators()

        binding.skip.setOnClickListener { finishOnboarding() }

        // Sets the state for page 0 directly, so the first page is correct without relying on the
        // callback.
        binding.orbView.setMode(0)
        animateIndicators(0)
        binding.onboardingPager.registerOnPageChangeCallback(pageCallback)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps to the previous page. On the first page it disables itself and
                // dispatches again, so the default handling, normally finishing the activity, runs
                // instead of this callback.
                if (binding.onboardingPager.currentItem > 0) {
                    binding.onboardingPager.currentItem = binding.onboardingPager.currentItem - 1
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onDestroy() {
        // Unregisters the callback and cancels the animators so their listeners stop touching
        // views of a destroyed activity.
        binding.onboardingPager.unregisterOnPageChangeCallback(pageCallback)
        indicatorAnimators.values.forEach { it.cancel() }
        tabMediator?.detach()
        super.onDestroy()
    }

    /**
     * On success, onResult(true, null) is called at once and finishOnboarding follows 520 ms
     * later, posted on the pager. A failed result or a thrown error gives onResult(false,
     * message), with a fixed fallback text when no message exists.
     */
    override fun onConnectRequested(uri: String, onResult: (Boolean, String?) -> Unit) {
        lifecycleScope.launch {
            runCatching { profileViewModel.importVlessSourceDetailed(uri) }
                .onSuccess { result ->
                    if (result.success) {
                        binding.orbView.triggerSuccess()
                        UserPreferences.saveLastVlessUrl(this@OnboardingActivity, uri)
                        UserPreferences.markOnboardingSeen(this@OnboardingActivity)
                        binding.onboardingPager.postDelayed({ finishOnboarding() }, 520L)
                        onResult(true, null)
                    } else {
                        onResult(false, result.message ?: "Не удалось импортировать ссылку")
                    }
                }
                .onFailure { error ->
                    onResult(false, error.localizedMessage ?: "Ошибка импорта")
                }
        }
    }

    override fun onDisplayModeSelected(mode: OnboardingFragment.DisplayMode) {
        // Only MAP stores true. Every other mode stores false.
        val isMap = mode == OnboardingFragment.DisplayMode.MAP
        UserPreferences.saveDefaultMapMode(this, isMap)
    }

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            binding.orbView.setSlide(position, positionOffset)
            updateOrbTransform(position, positionOffset)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            animateIndicators(position)
            // Only the label changes on the last page. The click still goes to finishOnboarding.
            binding.skip.text = if (position == adapter.itemCount - 1) "Готово" else "Пропустить"
            binding.orbView.setMode(adapter.modeFor(position))
            updateOrbTransform(position, 0f)
        }
    }

    private fun attachIndicators() {
        indicatorDots.clear()
        // The mediator makes one tab per adapter page and gives each one the custom indicator
        // layout.
        val mediator = TabLayoutMediator(binding.tabLayout, binding.onboardingPager) { tab: TabLayout.Tab, _: Int ->
            tab.customView = layoutInflater.inflate(R.layout.item_indicator_tab, binding.tabLayout, false)
        }
        mediator.attach()
        tabMediator = mediator

        for (index in 0 until binding.tabLayout.tabCount) {
            // Tabs without an indicatorDot view are skipped, so they get no dot in indicatorDots.
            val dot = binding.tabLayout.getTabAt(index)?.customView?.findViewById<View>(R.id.indicatorDot) ?: continue
            indicatorDots.add(dot)
            setIndicatorImmediate(dot, index == 0)
        }
    }

    private fun animateIndicators(activeIndex: Int) {
        indicatorDots.forEachIndexed { index, dot ->
            val targetWidth = if (index == activeIndex) activeWidth else inactiveWidth
            // The background switches at once and only the width is animated. For activeIndex 2
            // with four dots, dot 2 grows to activeWidth and the other three shrink to
            // inactiveWidth.
            val background = if (index == activeIndex) {
                R.drawable.indicator_dot_active
            } else {
                R.drawable.indicator_dot_inactive
            }
            dot.background = ContextCompat.getDrawable(this, background)
            val layoutParams = dot.layoutParams
            indicatorAnimators[dot]?.cancel()
            // A dot already at its target width gets no new animator, although any running one was
            // cancelled just above.
            if (layoutParams.width != targetWidth) {
                val animator = ValueAnimator.ofInt(layoutParams.width, targetWidth).apply {
                    duration = 260
                    interpolator = this@OnboardingActivity.interpolator
                    addUpdateListener { animation: ValueAnimator ->
                        layoutParams.width = animation.animatedValue as Int
                        dot.layoutParams = layoutParams
                    }
                }
                indicatorAnimators[dot] = animator
                animator.start()
            }
        }
    }

    /**
     * Used on attach, so the first dots start at their final size without animating.
     */
    private fun setIndicatorImmediate(view: View, isActive: Boolean) {
        val layoutParams = view.layoutParams
        layoutParams.width = if (isActive) activeWidth else inactiveWidth
        layoutParams.height = resources.getDimensionPixelSize(R.dimen.indicator_dot_size)
        view.layoutParams = layoutParams
        val background = if (isActive) R.drawable.indicator_dot_active else R.drawable.indicator_dot_inactive
        view.background = ContextCompat.getDrawable(this, background)
    }

    // From the fourth page on the orb is shrunk and lifted; values are interpolated while swiping.
    private fun updateOrbTransform(position: Int, positionOffset: Float) {
        val currentScale = if (position >= 3) 0.86f else 1f
        val nextScale = if (position + 1 >= 3) 0.86f else 1f
        // At position 2 with offset 0.5, scale moves from 1 to 0.86, giving 0.93, and translationY
        // is half of -liftSmall.
        val targetScale = currentScale + (nextScale - currentScale) * positionOffset
        val currentTranslation = if (position >= 3) -liftSmall else 0f
        val nextTranslation = if (position + 1 >= 3) -liftSmall else 0f
        val targetTranslation = currentTranslation + (nextTranslation - currentTranslation) * positionOffset
        binding.orbView.scaleX = targetScale
        binding.orbView.scaleY = targetScale
        binding.orbView.translationY = targetTranslation
    }

    private fun finishOnboarding() {
        UserPreferences.markOnboardingSeen(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun getDp(dp: Int): Int {
        // The result is cut down, not rounded: 28 dp at density 2.625 is 73.5, which gives 73 px.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
