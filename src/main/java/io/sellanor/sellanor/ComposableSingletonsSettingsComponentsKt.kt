/*
 * Keeps one shared composable, a white right-pointing arrow that mirrors in right-to-left layouts,
 * built once and reused wherever the settings components need it.
 */
package io.sellanor.sellanor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$SettingsComponentsKt` {
  // file: SettingsComponents.kt
  internal val `lambda$_107040167`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
  }
}
