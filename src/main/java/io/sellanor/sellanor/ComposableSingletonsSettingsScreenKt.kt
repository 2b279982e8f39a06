/*
 * Holds fixed composable pieces for the settings screen: a white back arrow, a 16 dp signal icon
 * tinted with the theme's ElectricBlue, two dimmed 12 sp labels and a 32 dp list spacer. Every
 * property is an object value built once, so each recomposition gets the same instances.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.sellanor.sellanor.ui.theme.ElectricBlue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The labels and the spacer take a LazyItemScope receiver and so belong inside lazy list items.
 * The label texts match the app bypass screen's pair, but each screen keeps its own copies, so
 * changing one does not change the other.
 */
object `ComposableSingletons$SettingsScreenKt` {
  // file: SettingsScreen.kt
  internal val `lambda$_1271369178`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }

  // file: SettingsScreen.kt
  internal val `lambda$949867131`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.SignalCellularAlt, contentDescription = null, modifier = Modifier.size(size = 16.dp), tint = ElectricBlue)
  }

  // file: SettingsScreen.kt
  internal val `lambda$_1056565566`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "XHTTP", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
  }

  // file: SettingsScreen.kt
  internal val `lambda$_270214909`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Lockdown", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
  }

  // file: SettingsScreen.kt
  internal val `lambda$1224613735`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 32.dp))
  }
}
