/*
 * Holds fixed composable pieces reused by the app bypass screen: a white back arrow and a white
 * security icon, two dimmed 12 sp list labels and a 16 dp list spacer. None of the lambdas read
 * outside state, so each object property is built once when the object is first used, and the same
 * instance is passed on every recomposition.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three LazyItemScope lambdas are meant as item content inside a lazy list, so calling them
 * elsewhere needs a receiver of that scope.
 */
object `ComposableSingletons$AppBypassScreenKt` {
  // file: AppBypassScreen.kt
  internal val `lambda$365452222`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
  }

  // file: AppBypassScreen.kt
  internal val `lambda$1325523253`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Security, contentDescription = null, tint = Color.White)
  }

  // file: AppBypassScreen.kt
  internal val `lambda$1893823531`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "XHTTP", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
  }

  // file: AppBypassScreen.kt
  internal val `lambda$_571937428`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Lockdown", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
  }

  // file: AppBypassScreen.kt
  internal val `lambda$1331474384`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 16.dp))
  }
}
