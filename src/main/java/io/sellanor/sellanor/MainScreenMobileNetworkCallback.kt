/*
 * Keeps a produceState value that reports whether the device is on a cellular network, updating it
 * from connectivity callbacks.
 */
package io.sellanor.sellanor

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.ProduceStateScope

internal class MainScreenMobileNetworkCallback(
    private val produceStateScope: ProduceStateScope<Boolean>,
    private val connectivityManager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        // VPN networks are skipped so a tunnel's capabilities cannot overwrite the answer for the
        // underlying network.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
        produceStateScope.value = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    override fun onLost(network: Network) {
        // After a loss, the active network is queried again; with no active network or no
        // capabilities the result is false.
        produceStateScope.value = computeIsOnMobile(connectivityManager)
    }
}

internal fun computeIsOnMobile(connectivityManager: ConnectivityManager): Boolean =
    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
