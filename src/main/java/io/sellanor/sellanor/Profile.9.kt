/*
 * Holds one user profile of connection, routing, DNS, proxy and UI settings as an immutable data
 * class, so a change is made by copying it with new values. Every property has a default, so
 * `Profile()` is a complete profile and a caller sets only the fields it needs. The class can be
 * encoded with kotlinx.serialization and written to an Android Parcel. `writeToParcel` writes
 * every field in one fixed order, so any code that reads it back must read the same fields, in the
 * same order, with the same encodings.
 */
package io.sellanor.sellanor

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization's default settings, a property missing from the input takes its
 * declared default when decoded. A property still equal to its default is left out when encoded,
 * so changing a default also changes what older saved data decodes to.
 */
@Serializable
data class Profile(
    val profileName: String = "",
    val selectedServer: Server? = null,
    val manualServerSelection: Boolean = false,
    val avatarUri: String? = null,
    val presets: List<ConnectionPreset> = emptyList(),
    val activePresetId: String = "",
    val separateTunnelSettingsByNetwork: Boolean = false,
    val isKillSwitchEnabled: Boolean = false,
    val pushNotificationsEnabled: Boolean = false,
    val smartRoutingEnabled: Boolean = false,
    val smartRoutingMode: SmartRoutingMode = SmartRoutingMode.EXCLUDE,
    val dpiEnabled: Boolean = false,
    val dpiMode: DpiMode = DpiMode.ALL,
    val dpiSelectedApps: List<String> = emptyList(),
    val dpiSelectedDomains: List<String> = emptyList(),
    val encryptionLevel: EncryptionLevel = EncryptionLevel.AES_256,
    val dnsFilterMode: DnsFilterMode = DnsFilterMode.OFF,
    val excludedApps: List<String> = emptyList(),
    val prioritizedApps: List<String> = emptyList(),
    val savedServers: List<Server> = emptyList(),
    val favoriteServerIds: List<String> = emptyList(),
    val allowLanAccess: Boolean = false,
    val autoStartVpn: Boolean = false,
    val languageCode: String = "",
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val preferredIpType: IpPreference = IpPreference.AUTO,
    val corePreference: CorePreference = CorePreference.AUTO,
    /** Per-server core overrides: serverId -> core backend */
    val serverCoreOverrides: Map<String, CorePreference> = emptyMap(),
    /** Packet fragmentation. */
    val fragmentationEnabled: Boolean = false,
    /** Mux multiplexing. */
    val muxEnabled: Boolean = false,
    /** Split-tunnel routing mode. */
    val routingMode: RoutingMode = RoutingMode.NO_RU,
    /** Ping servers automatically on launch. */
    val autoPingOnLaunch: Boolean = false,
    /** Latency-probe method. */
    val pingMethod: PingMethod = PingMethod.ICMP,
    /** Timeout for a single latency probe, in milliseconds. */
    val pingTimeoutMs: Int = PingTimeout.DEFAULT_MS,
    /** Show ping results on the map. */
    val showPingOnMap: Boolean = false,
    /** Listen port for the LAN proxy. */
    val lanProxyPort: Int = 9970,
    /** Require authentication for the LAN proxy. */
    val lanProxyAuthEnabled: Boolean = false,
    /** What is started automatically on launch. */
    val autoStartMode: AutoStartMode = AutoStartMode.NONE,
    /** Subscription URLs registered by the user. */
    val subscriptionUrls: List<String> = emptyList(),
    /** Enable/disable UI animations across the app. */
    val uiAnimationsEnabled: Boolean = true,
    /** Show notifications. */
    val notificationsEnabled: Boolean = true,
    /** Enable admin mode. */
    val adminModeEnabled: Boolean = false,
    /** Placement of the action buttons. */
    val actionButtonsPlacement: ActionButtonsPlacement = ActionButtonsPlacement.BOTTOM_NAV,
    /** Use the centre control. */
    val useCenterControl: Boolean = true,
    /** Right-handed layout. */
    val isRightHanded: Boolean = true,
    /** Interface text-size scale. */
    val uiFontScale: UiFontScale = UiFontScale.NORMAL,
    /** Interface font family. */
    val uiFontFamily: UiFontFamily = UiFontFamily.DEFAULT,
    /** Advanced connection settings. */
    val advancedMtu: Int = 1280,
    val autoMtuEnabled: Boolean = false,
    val fastTrackEnabled: Boolean = false,
    val fastTrackUdpPorts: String = "",
    val cdnEdgeEnabled: Boolean = false,
    val cdnEdgeSniCandidates: String = "",
    val smartWarmingEnabled: Boolean = false,
    /** Traffic ghosting. */
    val trafficGhostingEnabled: Boolean = false,
    val trafficGhostingMode: TrafficGhostingMode = TrafficGhostingMode.BALANCED,
    /** Dynamic transport mimicry. */
    val dynamicMimicryEnabled: Boolean = false,
    /** Performance mode. */
    val performanceMode: PerformanceMode = PerformanceMode.BALANCED,
    val ruAppGuardEnabled: Boolean = false,
    val advancedDnsPrimary: String = "",
    val advancedDnsSecondary: String = "",
    val advancedIpv6Enabled: Boolean = false,
    /** Multi-path routing. */
    val multiPathEnabled: Boolean = false,
    val batterySaveMultipathEnabled: Boolean = false,
    val dualConnectEnabled: Boolean = false,
    /** Transport selection + stealth features. */
    val transportPreference: TransportPreference = TransportPreference.AUTO,
    val randomizeTransportPath: Boolean = false,
    val autoStealthOnFailure: Boolean = false,
    /** Gaming-aware routing. */
    val gamingRoutingEnabled: Boolean = false,
    /** Parallel app tunneling master switch. See [Profile.parallelAppMappings]. */
    val parallelTunnelingEnabled: Boolean = false,
    /** Per-app outbound mapping for parallel tunneling: package name -> outbound id. */
    val parallelAppMappings: Map<String, String> = emptyMap()
) : Parcelable {
    // The companion object declares no members. It exists only so that companion extension
    // functions can be declared on `Profile`.
    companion object;

    // Returns 0 because no file descriptors are written into the parcel.
    override fun describeContents(): Int {
        return 0
    }

    // Encodes fields positionally with no names or tags. Booleans become ints 1 or 0, and enums
    // become their constant `name` strings. A list of `Server` or `ConnectionPreset` becomes a
    // count followed by each element, and a map becomes a count followed by alternating key and
    // value strings. If a field is added, moved or removed here, the matching read must change at
    // the same position, or every later field is misread.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(profileName)
        // Nullable server is prefixed with a presence flag
        if (selectedServer == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            selectedServer.writeToParcel(dest, flags)
        }
        dest.writeInt(if (manualServerSelection) 1 else 0)
        // `avatarUri` may be null, and `writeString` accepts null, so no presence flag is needed
        // here.
        dest.writeString(avatarUri)
        // The count comes first so a reader knows how many preset records follow. An empty list
        // writes only 0.
        dest.writeInt(presets.size)
        for (preset in presets) {
            preset.writeToParcel(dest, flags)
        }
        dest.writeString(activePresetId)
        dest.writeInt(if (separateTunnelSettingsByNetwork) 1 else 0)
        dest.writeInt(if (isKillSwitchEnabled) 1 else 0)
        dest.writeInt(if (pushNotificationsEnabled) 1 else 0)
        dest.writeInt(if (smartRoutingEnabled) 1 else 0)
        // Enums are stored by constant name rather than ordinal. Reordering constants keeps old
        // parcels readable, but renaming a constant breaks any reader that looks names up.
        dest.writeString(smartRoutingMode.name)
        dest.writeInt(if (dpiEnabled) 1 else 0)
        dest.writeString(dpiMode.name)
        // `writeStringList` writes its own length before the strings, so no separate count is
        // written for these lists.
        dest.writeStringList(dpiSelectedApps)
        dest.writeStringList(dpiSelectedDomains)
        dest.writeString(encryptionLevel.name)
        dest.writeString(dnsFilterMode.name)
        dest.writeStringList(excludedApps)
        dest.writeStringList(prioritizedApps)
        // Saved servers use the same count-then-records layout as presets. For example, two
        // servers write 2 and then two `Server` records.
        dest.writeInt(savedServers.size)
        for (server in savedServers) {
            server.writeToParcel(dest, flags)
        }
        dest.writeStringList(favoriteServerIds)
        dest.writeInt(if (allowLanAccess) 1 else 0)
        dest.writeInt(if (autoStartVpn) 1 else 0)
        dest.writeString(languageCode)
        dest.writeString(themeMode.name)
        dest.writeString(preferredIpType.name)
        dest.writeString(corePreference.name)
        // For example, a map with two entries writes 2, then key1, name1, key2, name2, in the
        // map's iteration order. Each value is the override's enum name, not an ordinal.
        dest.writeInt(serverCoreOverrides.size)
        for ((key, value) in serverCoreOverrides) {
            dest.writeString(key)
            dest.writeString(value.name)
        }
        dest.writeInt(if (fragmentationEnabled) 1 else 0)
        dest.writeInt(if (muxEnabled) 1 else 0)
        dest.writeString(routingMode.name)
        dest.writeInt(if (autoPingOnLaunch) 1 else 0)
        dest.writeString(pingMethod.name)
        // The timeout is written as given, and this method checks no range.
        dest.writeInt(pingTimeoutMs)
        dest.writeInt(if (showPingOnMap) 1 else 0)
        // The port is written unchecked, so any Int is carried as is, including values outside the
        // valid TCP port range.
        dest.writeInt(lanProxyPort)
        dest.writeInt(if (lanProxyAuthEnabled) 1 else 0)
        dest.writeString(autoStartMode.name)
        dest.writeStringList(subscriptionUrls)
        dest.writeInt(if (uiAnimationsEnabled) 1 else 0)
        dest.writeInt(if (notificationsEnabled) 1 else 0)
        dest.writeInt(if (adminModeEnabled) 1 else 0)
        dest.writeString(actionButtonsPlacement.name)
        dest.writeInt(if (useCenterControl) 1 else 0)
        dest.writeInt(if (isRightHanded) 1 else 0)
        dest.writeString(uiFontScale.name)
        dest.writeString(uiFontFamily.name)
        // The MTU is written as stored, defaulting to 1280. The value is kept even when
        // `autoMtuEnabled` is set, because both fields are written separately.
        dest.writeInt(advancedMtu)
        dest.writeInt(if (autoMtuEnabled) 1 else 0)
        dest.writeInt(if (fastTrackEnabled) 1 else 0)
        // The UDP port list is one raw string and is not parsed or validated here.
        // `cdnEdgeSniCandidates` below is handled the same way.
        dest.writeString(fastTrackUdpPorts)
        dest.writeInt(if (cdnEdgeEnabled) 1 else 0)
        dest.writeString(cdnEdgeSniCandidates)
        dest.writeInt(if (smartWarmingEnabled) 1 else 0)
        dest.writeInt(if (trafficGhostingEnabled) 1 else 0)
        dest.writeString(trafficGhostingMode.name)
        dest.writeInt(if (dynamicMimicryEnabled) 1 else 0)
        dest.writeString(performanceMode.name)
        dest.writeInt(if (ruAppGuardEnabled) 1 else 0)
        // The DNS server strings are written verbatim, so the default empty strings are written as
        // empty strings too.
        dest.writeString(advancedDnsPrimary)
        dest.writeString(advancedDnsSecondary)
        dest.writeInt(if (advancedIpv6Enabled) 1 else 0)
        dest.writeInt(if (multiPathEnabled) 1 else 0)
        dest.writeInt(if (batterySaveMultipathEnabled) 1 else 0)
        dest.writeInt(if (dualConnectEnabled) 1 else 0)
        dest.writeString(transportPreference.name)
        dest.writeInt(if (randomizeTransportPath) 1 else 0)
        dest.writeInt(if (autoStealthOnFailure) 1 else 0)
        dest.writeInt(if (gamingRoutingEnabled) 1 else 0)
        // The master switch and the mappings are written independently, so the mappings survive
        // even while parallel tunneling is off.
        dest.writeInt(if (parallelTunnelingEnabled) 1 else 0)
        // This map is written last, as a count followed by key and value pairs. Unlike
        // `serverCoreOverrides`, each value is a plain string written directly rather than an enum
        // name.
        dest.writeInt(parallelAppMappings.size)
        for ((key, value) in parallelAppMappings) {
            dest.writeString(key)
            dest.writeString(value)
        }
    }

}
