/*
 * Keeps the core settings screen's bold white title and its white back arrow as shared composable
 * values, built once with the object and reused on each recomposition.
 */
package io.sellanor.sellanor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Both lambdas take no parameters and no receiver, so they fit any plain composable slot.
 */
object `ComposableSingletons$CoreSettingsScreenKt` {
  // file: CoreSettingsScreen.kt
  internal val `lambda$_385221192`: @Composable () -> Unit = {
    Text(text = "Core Settings", color = Color.White, fontWeight = FontWeight.Bold)
  }

  // file: CoreSettingsScreen.kt
  internal val `lambda$855963224`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }
}
