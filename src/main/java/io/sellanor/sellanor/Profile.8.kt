/*
 * Holds one user's full set of app settings as a single immutable value. These settings cover
 * server choice and connection presets, routing, DNS, traffic shaping and interface options. The
 * Parcelize plugin generates Android parcel code so a Profile can pass between components.
 * kotlinx.serialization generates a serializer so it can be encoded to and decoded from formats
 * such as JSON. Changing any setting means building a new instance, usually with the data class
 * copy method.
 */
package io.sellanor.sellanor

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Both plugins build their code from the constructor parameters, so each nested class type, such
 * as Server and ConnectionPreset, must also be parcelable and serializable. The serializer keys
 * each value by its property name, so renaming a property means previously encoded data no longer
 * matches it. A renamed parameter with a default then takes the default, while a missing required
 * one, like profileName or presets, makes decoding fail. fastTrackUdpPorts keeps its ports as one
 * comma-separated string, four entries by default, rather than as a list.
 */
@Parcelize
@Serializable
data class Profile(
    val profileName: String,
    val selectedServer: Server?,
    val manualServerSelection: Boolean = false,
    val avatarUri: String?,
    val presets: List<ConnectionPreset>,
    val activePresetId: String,
    val separateTunnelSettingsByNetwork: Boolean,
    val isKillSwitchEnabled: Boolean,
    val pushNotificationsEnabled: Boolean,
    val smartRoutingEnabled: Boolean,
    val smartRoutingMode: SmartRoutingMode,
    val dpiEnabled: Boolean,
    val dpiMode: DpiMode,
    val dpiSelectedApps: List<String>,
    val dpiSelectedDomains: List<String>,
    val encryptionLevel: EncryptionLevel,
    val dnsFilterMode: DnsFilterMode,
    val excludedApps: List<String>,
    val prioritizedApps: List<String>,
    val savedServers: List<Server> = emptyList(),
    val favoriteServerIds: List<String> = emptyList(),
    val allowLanAccess: Boolean = false,
    val autoStartVpn: Boolean = false,
    val languageCode: String = "en",
    val themeMode: ThemeMode = ThemeMode.LIGHT,
    val preferredIpType: IpPreference = IpPreference.IPV4,
    val corePreference: CorePreference = CorePreference.XRAY_FIRST,
    val serverCoreOverrides: Map<String, CorePreference> = emptyMap(),
    val fragmentationEnabled: Boolean = false,
    val muxEnabled: Boolean = false,
    val routingMode: RoutingMode = RoutingMode.SMART_AUTO,
    val autoPingOnLaunch: Boolean = true,
    val pingMethod: PingMethod = PingMethod.TCP,
    val pingTimeoutMs: Int = 1500,
    val showPingOnMap: Boolean = false,
    val lanProxyPort: Int = 8080,
    val lanProxyAuthEnabled: Boolean = false,
    val autoStartMode: AutoStartMode = AutoStartMode.AUTO,
    val subscriptionUrls: List<String> = emptyList(),
    val uiAnimationsEnabled: Boolean = true,
    val notificationsEnabled: Boolean = false,
    val adminModeEnabled: Boolean = false,
    val actionButtonsPlacement: ActionButtonsPlacement = ActionButtonsPlacement.BOTH,
    val useCenterControl: Boolean = true,
    val isRightHanded: Boolean = false,
    val uiFontScale: UiFontScale = UiFontScale.NORMAL,
    val uiFontFamily: UiFontFamily = UiFontFamily.MANROPE,
    val advancedMtu: Int = 0,
    val autoMtuEnabled: Boolean = true,
    val fastTrackEnabled: Boolean = false,
    val fastTrackUdpPorts: String = "19302,3478,3479,443",
    val cdnEdgeEnabled: Boolean = false,
    val cdnEdgeSniCandidates: String = "",
    val smartWarmingEnabled: Boolean = true,
    val trafficGhostingEnabled: Boolean = false,
    val trafficGhostingMode: TrafficGhostingMode = TrafficGhostingMode.OFF,
    val dynamicMimicryEnabled: Boolean = false,
    val performanceMode: PerformanceMode = PerformanceMode.ADAPTIVE,
    val ruAppGuardEnabled: Boolean = false,
    val advancedDnsPrimary: String = "",
    val advancedDnsSecondary: String = "",
    val advancedIpv6Enabled: Boolean = false,
    val multiPathEnabled: Boolean = false,
    val batterySaveMultipathEnabled: Boolean = true,
    val dualConnectEnabled: Boolean = false,
    val transportPreference: TransportPreference = TransportPreference.GRPC_PREFERRED,
    val randomizeTransportPath: Boolean = true,
    val autoStealthOnFailure: Boolean = true,
    val gamingRoutingEnabled: Boolean = false,
    val parallelTunnelingEnabled: Boolean = false,
    val parallelAppMappings: Map<String, String> = emptyMap()
) : Parcelable
