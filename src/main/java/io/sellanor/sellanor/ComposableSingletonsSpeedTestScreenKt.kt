/*
 * Shares one back-arrow icon for the speed test screen; because no tint is given, it takes its
 * color from the surrounding content color.
 */
package io.sellanor.sellanor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$SpeedTestScreenKt` {
  // file: SpeedTestScreen.kt
  internal val `lambda$18526497`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }
}
