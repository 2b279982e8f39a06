/*
 * Asks SellanorVpnService to connect or disconnect by sending intents with fixed action strings.
 * Connecting uses a foreground-service start, while disconnecting uses a plain startService call.
 */
package io.sellanor.sellanor.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.sellanor.sellanor.SellanorVpnService

class V2RayStarter(private val context: Context) {

    fun start() {
        val intent = Intent(context, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT_DEFAULT"
        }
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop() {
        val intent = Intent(context, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.DISCONNECT"
        }
        context.startService(intent)
    }
}
