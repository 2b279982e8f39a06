/*
 * Supplies fixed composable pieces for the tunnel settings screen: three separate white back-arrow
 * lambdas and an OK label in ElectricBlue, each built once with the object and reused.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.sellanor.sellanor.ui.theme.ElectricBlue

/**
 * The OK label takes a RowScope receiver, so it fits a row-based slot such as a button's content.
 * The three arrows draw the same thing but are distinct values, so each call site can be changed
 * on its own.
 */
object `ComposableSingletons$TunnelSettingsScreenKt` {
  // file: TunnelSettingsScreen.kt
  internal val `lambda$_1504886216`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }

  // file: TunnelSettingsScreen.kt
  internal val `lambda$938659348`: @Composable RowScope.() -> Unit = {
    Text(text = "OK", color = ElectricBlue)
  }

  // file: TunnelSettingsScreen.kt
  internal val `lambda$_1799903435`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }

  // file: TunnelSettingsScreen.kt
  internal val `lambda$_974319622`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }
}
