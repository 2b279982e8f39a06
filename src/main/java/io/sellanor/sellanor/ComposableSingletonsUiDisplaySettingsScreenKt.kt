/*
 * Keeps the display settings screen's white back-arrow icon as a single shared composable value,
 * created once with the object and reused on each recomposition.
 */
package io.sellanor.sellanor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$UiDisplaySettingsScreenKt` {
  // file: UiDisplaySettingsScreen.kt
  internal val `lambda$2053506100`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }
}
