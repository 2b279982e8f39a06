/*
 * Resolves the public IP and its country code and writes them into ProfileViewModel's current-IP
 * state. When the VPN is running it tries the network lookup several times. If no address comes
 * back, the values come from the connected server, or else from the server passed in.
 * Disconnected, that gives a pseudo address built from the server id; connected, it gives 0.0.0.0.
 */
package io.sellanor.sellanor

import java.util.Locale

import kotlinx.coroutines.delay

internal suspend fun ProfileViewModel.refreshCurrentIpBody(
    fallbackServer: Server?
) {
    val connectedServer = SellanorVpnService.connectedServer.value
    val isConnected = SellanorVpnService.isRunning.value
    val serverId = connectedServer?.id ?: fallbackServer?.id
    // Three attempts while connected; when disconnected the loop stops after one attempt whatever
    // the result.
    val retries = if (isConnected) 3 else 1
    var lookup: ProfileViewModel.IpLookup? = null

    // While the tunnel is up, retry with a growing delay until an address is found
    var attempt = 0
    while (attempt < retries) {
        lookup = fetchPublicIpFromNetwork(isConnected, serverId, isConnected)
        if (!lookup?.ip.isNullOrBlank() || !isConnected) {
            break
        }
        // The wait grows by 500 ms each time: 900 ms after the first miss, then 1400 ms, then 1900
        // ms.
        delay(attempt * 500L + 900L)
        attempt++
    }

    val resolved = lookup
    if (resolved != null && !resolved.ip.isNullOrBlank()) {
        _currentIp.value = resolved.ip
        // The lookup's own country is used first; otherwise the connected server's code, if not
        // blank.
        _currentIpCountry.value = resolved.countryCode?.uppercase(Locale.getDefault())
            ?: connectedServer?.resolvedCountryCode
                ?.takeIf { !it.isBlank() }
                ?.uppercase(Locale.getDefault())
    } else if (connectedServer == null && fallbackServer == null) {
        _currentIp.value = "0.0.0.0"
        _currentIpCountry.value = null
    } else {
        val fallbackServerToUse = connectedServer ?: fallbackServer
        if (fallbackServerToUse != null) {
            _currentIp.value = if (!isConnected) generatePseudoIp(fallbackServerToUse.id) else "0.0.0.0"
            _currentIpCountry.value = fallbackServerToUse.resolvedCountryCode
                .takeIf { !it.isBlank() }
                ?.uppercase(Locale.getDefault())
        }
    }
}
