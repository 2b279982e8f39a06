/*
 * Writes the public IP address reported by api.ipify.org into a Compose state. The response text
 * is stored untrimmed, and if both attempts throw, the state keeps its previous value.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.MutableState
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

// Tries through the local HTTP proxy first, then falls back to a direct request
private suspend fun loadPublicIp(publicIp: MutableState<String>) {
    try {
        val proxy = Proxy(
            Proxy.Type.HTTP,
            InetSocketAddress("127.0.0.1", 10809)
        )
        // Only this proxied attempt is wrapped with Firebase Performance instrumentation.
        val conn = FirebasePerfUrlConnection.instrument(URL("https://api.ipify.org").openConnection(proxy)) as HttpURLConnection
        // With these three-second limits, an unreachable proxy fails quickly and control moves on
        // to the direct request.
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        val ip = conn.inputStream.bufferedReader().readText()
        publicIp.value = ip
    } catch (_: Exception) {
        try {
            val ip = URL("https://api.ipify.org").readText()
            publicIp.value = ip
        } catch (_: Exception) {}
    }
}
