/*
 * Supplies shared composable pieces for the interface settings screen: a white back arrow, an
 * adapter that draws an avatar chip from a string and a selection flag, and a 12 dp lazy-list
 * spacer, each an object property built once and reused.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The two-argument lambda passes its inputs straight to AvatarPreviewChip, so a caller that wants
 * a (String, Boolean) content slot can render the chip without creating a new lambda.
 */
object `ComposableSingletons$InterfaceSettingsScreenKt` {
  // file: InterfaceSettingsScreen.kt
  internal val `lambda$_1118418792`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }

  // file: InterfaceSettingsScreen.kt
  internal val `lambda$1272830449`: @Composable (String, Boolean) -> Unit = { uri, isSelected ->
    AvatarPreviewChip(uri, isSelected)
  }

  // file: InterfaceSettingsScreen.kt
  internal val `lambda$_1680176542`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 12.dp))
  }
}
