/*
 * Holds shared composable content used from the main activity: the root app entry, close and send
 * icons, a text view for server descriptions, and a screen entry that creates navigation and
 * profile state before showing the main screen. Each property is set once with the object, so
 * recomposition reuses the same lambda.
 */
package io.sellanor.sellanor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController

/**
 * The description lambda runs in AnimatedContentScope with the current target string. It trims
 * trailing whitespace, drops one final dot, then lowercases VPN only as a whole word, so "Fast VPN
 * server. " shows as "Fast vpn server" while "VPNs" stays unchanged. In the last lambda, the nav
 * controller is remembered in composition and the view model comes from the nearest
 * ViewModelStoreOwner, so both outlive recomposition.
 */
object `ComposableSingletons$MainActivityKt` {
  // file: MainActivity.kt
  internal val `lambda$572450876`: @Composable () -> Unit = {
    SellanorApp()
  }

  // file: MainActivity.kt
  internal val `lambda$862672212`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close", modifier = Modifier.size(size = 18.dp), tint = Color.White.copy(alpha = 0.78f))
  }

  // file: MainActivity.kt
  internal val `lambda$_625976907`: @Composable AnimatedContentScope.(String) -> Unit = { description ->
    val normalizedServerDescription = description.trimEnd().removeSuffix(".").replace(Regex("\\bVPN\\b"), "vpn")
    Text(text = normalizedServerDescription, color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 17.sp))
  }

  // file: MainActivity.kt
  internal val `lambda$1036738962`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Close", tint = Color.White.copy(alpha = 0.6f))
  }

  // file: MainActivity.kt
  internal val `lambda$_491803589`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(size = 18.dp), tint = Color(0xFF2AABEE))
  }

  // file: MainActivity.kt
  internal val `lambda$436961403`: @Composable () -> Unit = {
    val controller = rememberNavController()
    val model = viewModel<ProfileViewModel>()
    MainScreen(controller, model)
  }
}
