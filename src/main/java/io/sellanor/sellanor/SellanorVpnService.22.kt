package io.sellanor.sellanor

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.util.Log

private const val TAG = "SellanorVpnService"

class SellanorVpnService : VpnService() {
    private var cachedDns: Pair<List<String>, Long>? = null
    private var cellularRequestRegistered = false
    private var lastBaseNetwork: Network? = null
    var lastKnownNetworkType: ConnectionType? = null
    private var lastUnderlyingFingerprint: List<Long>? = null
    /**
     * Epoch milliseconds; any past value, including 0, means no boost.
     */
    private var multipathBoostUntil = 0L
    private var networkCallbackRegistered = false
    lateinit var activeProfile: Profile

    private val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            DiagnosticsLogger.log(tag = TAG, message = "Network available: $network")
            updateActiveNetwork()
        }

        override fun onLost(network: Network) {
            DiagnosticsLogger.log(tag = TAG, message = "Network lost: $network")
            updateActiveNetwork()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            DiagnosticsLogger.log(tag = TAG, message = "Capabilities changed: $network -> $networkCapabilities")
            updateActiveNetwork()
            // updateActiveNetwork already applied the active network's capabilities; this call
            // then applies the reported network's, so they win even if that network is not the
            // active one.
            updateNetworkProfile(networkCapabilities)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            DiagnosticsLogger.log(tag = TAG, message = "Link properties changed: $network -> $linkProperties")
            updateActiveNetwork()
        }
    }

    // Keeps the cellular network requested while multipath needs it.
    private val cellularNetworkCallback = object : ConnectivityManager.NetworkCallback() {}

    private fun registerUnderlyingNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // Already registered: only re-evaluate the cellular hold and networks, because requesting
        // with the same callback twice throws.
        if (networkCallbackRegistered) {
            updateCellularRequest()
            updateActiveNetwork()
            return
        }

        try {
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.STARTING,
                "Registering network callbacks"
            )
            connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            // Set before updateCellularRequest, which returns early while this flag is false.
            networkCallbackRegistered = true
            updateCellularRequest()
            DiagnosticsLogger.log(tag = TAG, message = "Network callback registered successfully")
            updateActiveNetwork()
        } catch (error: Throwable) {
            Log.w(TAG, "Unable to register underlying network callback", error)
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Network callback failed", error)
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.FAILURE,
                "Callback failed",
                error
            )
        }
    }

    private fun unregisterUnderlyingNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !networkCallbackRegistered) {
            return
        }

        try {
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.STARTING,
                "Unregistering network callbacks"
            )
            connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            if (cellularRequestRegistered) {
                // Unregistering a callback that was never registered throws, hence the check.
                connectivity.unregisterNetworkCallback(cellularNetworkCallback)
            }
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.SUCCESS,
                "Unregistered successfully"
            )
        } catch (error: Throwable) {
            Log.w(TAG, "Unable to unregister underlying network callback", error)
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unregistering network callbacks failed", error)
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.FAILURE,
                "Unregistering failed",
                error
            )
        } finally {
            // Flags are reset even if unregistering failed, so the next register call requests
            // everything again.
            networkCallbackRegistered = false
            cellularRequestRegistered = false
            setUnderlyingNetworksSafely(null)
            lastBaseNetwork = null
        }
    }

    /**
     * Hold cellular if multipath is on and battery saving is off. With battery saving on, hold
     * only inside the boost window; multipathBoostUntil starts at 0, so there is no hold until a
     * boost is set.
     */
    private fun shouldHoldCellularNetwork(): Boolean {
        if (!activeProfile.multiPathEnabled) {
            return false
        }
        if (!activeProfile.batterySaveMultipathEnabled) {
            return true
        }
        return System.currentTimeMillis() < multipathBoostUntil
    }

    private fun updateCellularRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !networkCallbackRegistered) {
            return
        }
        val shouldHold = shouldHoldCellularNetwork()
        // The flag changes only on success, so a failed request or release is attempted again on
        // the next update.
        if (shouldHold && !cellularRequestRegistered) {
            runCatching {
                connectivity.requestNetwork(cellularNetworkRequest, cellularNetworkCallback)
            }.onSuccess {
                cellularRequestRegistered = true
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to request cellular network", error)
            }
        } else if (!shouldHold && cellularRequestRegistered) {
            runCatching {
                connectivity.unregisterNetworkCallback(cellularNetworkCallback)
            }.onSuccess {
                cellularRequestRegistered = false
            }.onFailure { error ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to release cellular network", error)
            }
        }
    }

    private fun setUnderlyingNetworksSafely(networks: Array<Network>?) {
        // Drops VPN transports, including this tunnel itself. Networks whose capabilities are
        // unknown (null) are kept.
        val filteredNetworks = networks?.filter { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }?.toTypedArray()
        val fingerprint = computeNetworkFingerprint(filteredNetworks)
        // Sorted handles make the comparison ignore order, so [wifi, cellular] and [cellular,
        // wifi] count as the same set and the system call is skipped. Null and an empty list stay
        // distinct.
        if (fingerprint == lastUnderlyingFingerprint) return
        try {
            setUnderlyingNetworks(filteredNetworks)
        } catch (error: Throwable) {
            Log.w(TAG, "Unable to update underlying networks", error)
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unable to update underlying networks", error)
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.FAILURE,
                "setUnderlyingNetworks failed",
                error
            )
        } finally {
            // This runs even when setUnderlyingNetworks threw, so the fingerprint is still
            // recorded and the same set is not retried until it changes.
            lastBaseNetwork = filteredNetworks?.firstOrNull()
            val count = filteredNetworks?.size ?: 0
            DiagnosticsLogger.log(tag = TAG, message = "setUnderlyingNetworks -> $count")
            logCheckpoint(
                StartupCheckpoint.NETWORK_MONITOR,
                CheckpointStatus.SUCCESS,
                if (count > 0) {
                    "Bound to $count networks"
                } else {
                    "Cleared underlying networks"
                }
            )
            lastUnderlyingFingerprint = fingerprint
        }
    }

    private fun refreshUnderlyingNetworks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val networks = buildUnderlyingNetworks()
        setUnderlyingNetworksSafely(networks)
    }

    // Uses Wi-Fi plus cellular while multipath is active, otherwise a single base network.
    private fun buildUnderlyingNetworks(): Array<Network>? {
        val networks = connectivity.allNetworks
        val candidates = networks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            network to capabilities
        }
        // Null hands the choice back to the system, which then follows the default network.
        if (candidates.isEmpty()) return null

        val wifi = candidates.firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }?.first
        val cellular = candidates.firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }?.first
        val ethernet = candidates.firstOrNull { it.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) }?.first

        // Same rule as shouldHoldCellularNetwork, but it also needs both Wi-Fi and cellular to be
        // present.
        if (activeProfile.multiPathEnabled &&
            wifi != null &&
            cellular != null &&
            (!activeProfile.batterySaveMultipathEnabled || System.currentTimeMillis() < multipathBoostUntil)
        ) {
            return arrayOf(wifi, cellular)
        }

        val activeNetwork = connectivity.activeNetwork
        // The active network is used only if it is a non-VPN network with internet. Otherwise the
        // order is Wi-Fi, cellular, ethernet, then any candidate.
        val activeBase = activeNetwork?.takeIf { candidate -> candidates.any { it.first == candidate } }
        val preferred = activeBase ?: wifi ?: cellular ?: ethernet ?: candidates.first().first
        return arrayOf(preferred)
    }

    private fun updateActiveNetwork() {
        val activeNetwork = connectivity.activeNetwork
        DiagnosticsLogger.log(tag = TAG, message = activeNetwork?.let { "Active network: $it" } ?: "No active network")
        val activeCapabilities = activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        val activeIsVpn = activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        // An active VPN, such as this tunnel, is treated as no active network.
        val resolvedActive = if (activeIsVpn) null else activeNetwork
        logCheckpoint(
            StartupCheckpoint.NETWORK_MONITOR,
            CheckpointStatus.SUCCESS,
            resolvedActive?.let { "Detected network #$it" } ?: "No non-VPN active network"
        )
        refreshUnderlyingNetworks()
        updateNetworkProfile(if (activeIsVpn) null else activeCapabilities)
    }

    private fun computeNetworkFingerprint(networks: Array<Network>?): List<Long>? {
        if (networks == null) return null
        if (networks.isEmpty()) return emptyList()
        return networks.map { stableId(it) }.sorted()
    }

    private fun stableId(network: Network): Long = network.networkHandle

    private fun resolveEffectivePreset(): ConnectionPreset {
        if (activeProfile.separateTunnelSettingsByNetwork) {
            // The cached type takes precedence; detection runs only while it is null.
            val currentType = lastKnownNetworkType ?: detectActiveNetworkType()
            val presetForType = currentType?.let { type ->
                activeProfile.presets.firstOrNull { it.connectionType == type }
            }
            if (presetForType != null) {
                return presetForType
            }
        }
        // Presets must be non-empty, otherwise first() throws.
        return activeProfile.presets.firstOrNull { it.id == activeProfile.activePresetId }
            ?: activeProfile.presets.first()
    }

    private fun resolveDnsServers(preset: ConnectionPreset): List<String> {
        val now = System.currentTimeMillis()
        // Any non-empty list is reused for 120 s regardless of the preset argument. For example, a
        // list cached at t=0 is returned until t=119,999 ms.
        cachedDns?.let { (servers, timestamp) ->
            if (now - timestamp < 120_000L && servers.isNotEmpty()) {
                return servers
            }
        }
        val manualPrimary = activeProfile.advancedDnsPrimary.takeIf { it.isNotBlank() }
        val manualSecondary = activeProfile.advancedDnsSecondary.takeIf { it.isNotBlank() }
        val manualDns = listOfNotNull(manualPrimary, manualSecondary)

        val presetDns = listOfNotNull(
            preset.dnsPrimary.takeIf { it.isNotBlank() },
            preset.dnsSecondary.takeIf { it.isNotBlank() }
        )
        val filterDns = when (activeProfile.dnsFilterMode) {
            DnsFilterMode.CLEAN -> listOf("94.140.14.14", "94.140.15.15")
            DnsFilterMode.BALANCE -> listOf("1.1.1.1", "1.0.0.1")
            DnsFilterMode.PROFESSIONAL -> listOf("9.9.9.9", "149.112.112.112")
        }
        val candidatePairs = listOf(
            "1.1.1.1" to "1.0.0.1",
            "8.8.8.8" to "8.8.4.4",
            "9.9.9.9" to "149.112.112.112",
            "94.140.14.14" to "94.140.15.15"
        )
        // Probing is skipped during startup and whenever the preset supplies its own DNS.
        val startupFastest = if (isStartupInProgress() || presetDns.isNotEmpty()) emptyList() else {
            pickBestDnsPair(candidatePairs)?.let { listOf(it.first, it.second) }
                ?: emptyList()
        }

        // Priority is manual, then preset, then probed, then filter mode, then the fixed pairs.
        // distinct() keeps the first occurrence, so an earlier source wins its position.
        val combined = manualDns + presetDns + startupFastest + filterDns
        val fallback = candidatePairs.flatMap { listOf(it.first, it.second) }
        val dnsServers = (combined + fallback).distinct()
        val filteredByPreference = filterDnsByPreference(dnsServers)
        val resolved = if (filteredByPreference.isEmpty()) {
            listOf("1.1.1.1")
        } else {
            filteredByPreference
        }
        cachedDns = resolved to now
        return resolved
    }

    private fun filterDnsByPreference(entries: List<String>): List<String> {
        val ipv6Enabled = shouldEnableIpv6()
        val preferIpv6 = activeProfile.preferredIpType == IpPreference.IPV6
        return entries.filter { entry ->
            val isIpv6 = entry.contains(":")
            // With IPv6 off only IPv4 remains, with IPv6 preferred only IPv6 remains, and
            // otherwise both are kept.
            when {
                !ipv6Enabled -> !isIpv6
                preferIpv6 -> isIpv6
                else -> true
            }
        }
    }

    /**
     * IPv6 needs the advanced switch on and a preference other than IPV4.
     */
    private fun shouldEnableIpv6(): Boolean {
        if (!activeProfile.advancedIpv6Enabled) return false
        return activeProfile.preferredIpType != IpPreference.IPV4
    }

    private fun shouldCaptureIpv6(): Boolean {
        return shouldEnableIpv6()
    }

    private enum class CheckpointStatus(val prefix: String, val level: LogLevel) {
        STARTING("START", LogLevel.INFO),
        SUCCESS("OK", LogLevel.INFO),
        FAILURE("FAIL", LogLevel.ERROR)
    }

    enum class StartupCheckpoint(val label: String) {
        PROFILE("PROFILE"),
        NETWORK_MONITOR("NETWORK_MONITOR"),
        VPN_INTERFACE("VPN_INTERFACE"),
        DPI_PROXY("DPI_PROXY"),
        XRAY_CONFIG("XRAY_CONFIG"),
        TUN2SOCKS("TUN2SOCKS"),
        XRAY_CORE("XRAY_CORE"),
        CONNECTIVITY("CONNECTIVITY")
    }
}
