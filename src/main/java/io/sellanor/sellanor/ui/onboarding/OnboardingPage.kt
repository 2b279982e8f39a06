/*
 * Holds the text and flags describing one onboarding pager page.
 */
package io.sellanor.sellanor.ui.onboarding

data class OnboardingPage(
    val title: String,
    val subtitle: String,
    val modeIndex: Int,
    val isInput: Boolean = false,
    val isModeSelector: Boolean = false
)
