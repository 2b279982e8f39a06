/*
 * Provides the region selection screen's fixed icons as shared composable values: a white back
 * arrow, a search icon at 70% white and a white tune icon.
 */
package io.sellanor.sellanor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The object is initialized on first access, after which every composition of the screen receives
 * these same three lambda instances.
 */
object `ComposableSingletons$RegionSelectionScreenKt` {
  // file: RegionSelectionScreen.kt
  internal val `lambda$1820386470`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }

  // file: RegionSelectionScreen.kt
  internal val `lambda$2132350684`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = Color.White.copy(alpha = 0.7f))
  }

  // file: RegionSelectionScreen.kt
  internal val `lambda$_162881262`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Tune, contentDescription = null, tint = Color.White)
  }
}
