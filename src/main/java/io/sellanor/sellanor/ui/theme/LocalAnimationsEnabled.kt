package io.sellanor.sellanor.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether UI animations run; SellanorApp provides the profile's uiAnimationsEnabled. */
val LocalAnimationsEnabled = staticCompositionLocalOf { true }
