package io.sellanor.sellanor

import android.os.Parcelable
import java.util.Locale
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class Profile(
    val profileName: String = "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c",
    val selectedServer: Server? = null,
    val manualServerSelection: Boolean = false,
    val avatarUri: String? = null,
    val presets: List<ConnectionPreset> = ConnectionPreset.defaultPresets(),
    val activePresetId: String = presets.first().id, // Defaults to the first preset
    val separateTunnelSettingsByNetwork: Boolean = true,
    val isKillSwitchEnabled: Boolean = false,
    val pushNotificationsEnabled: Boolean = true,
    val smartRoutingEnabled: Boolean = true,
    val smartRoutingMode: SmartRoutingMode = SmartRoutingMode.FULL,
    val dpiEnabled: Boolean = false,
    val dpiMode: DpiMode = DpiMode.LEGACY_SELECTED,
    val dpiSelectedApps: List<String> = emptyList(),
    val dpiSelectedDomains: List<String> = emptyList(),
    val encryptionLevel: EncryptionLevel = EncryptionLevel.BALANCED,
    val dnsFilterMode: DnsFilterMode = DnsFilterMode.BALANCE,
    val excludedApps: List<String> = emptyList(),
    val prioritizedApps: List<String> = emptyList(),
    val savedServers: List<Server> = emptyList(), // User's saved servers
    val favoriteServerIds: List<String> = emptyList(), // IDs marked as favorite
    val allowLanAccess: Boolean = false,
    val autoStartVpn: Boolean = false,
    val languageCode: String = Locale.getDefault().language, // Language code (e.g. "en")
    val themeMode: ThemeMode = ThemeMode.DARK,
    val preferredIpType: IpPreference = IpPreference.IPV4,
    val corePreference: CorePreference = CorePreference.AUTO,
    val serverCoreOverrides: Map<String, CorePreference> = emptyMap(), // Per-server core override (serverId -> CorePreference)
    val fragmentationEnabled: Boolean = false, // Enable/disable packet fragmentation
    val muxEnabled: Boolean = false, // Enable/disable multiplexing
    val routingMode: RoutingMode = RoutingMode.AUTO, // Routing optimization mode
    val autoPingOnLaunch: Boolean = true,
    val pingMethod: PingMethod = PingMethod.ICMP,
    val pingTimeoutMs: Int = 1500,
    val showPingOnMap: Boolean = true,
    val lanProxyPort: Int = 1080, // Default LAN proxy port
    val lanProxyAuthEnabled: Boolean = false, // Enable authentication in LAN proxy
    val autoStartMode: AutoStartMode = AutoStartMode.LAST_CONNECTED,
    val subscriptionUrls: List<String> = emptyList(), // Custom subscription source URLs to load servers from
    val uiAnimationsEnabled: Boolean = true, // Enable/disable UI animations globally
    val notificationsEnabled: Boolean = true, // Enable/disable all app notifications
    val adminModeEnabled: Boolean = false,
    val actionButtonsPlacement: ActionButtonsPlacement = ActionButtonsPlacement.BOTH,
    val useCenterControl: Boolean = true,
    val isRightHanded: Boolean = true,
    val uiFontScale: UiFontScale = UiFontScale.DEFAULT, // App font scaling preference
    val uiFontFamily: UiFontFamily = UiFontFamily.SANS, // Selected app typography preference
    
    // Advanced Settings
    val advancedMtu: Int = 1450, // VPN tunnel MTU
    val autoMtuEnabled: Boolean = true, // Auto MTU tuning switch
    val fastTrackEnabled: Boolean = false,
    val fastTrackUdpPorts: String = "3074,3478-3480,3659,7777,27000-27100", // UDP ports and port ranges for fast track
    val cdnEdgeEnabled: Boolean = false,
    val cdnEdgeSniCandidates: String = "", // SNI candidates for CDN edge mode
    val smartWarmingEnabled: Boolean = false,
    val trafficGhostingEnabled: Boolean = false,
    val trafficGhostingMode: TrafficGhostingMode = TrafficGhostingMode.AUTO,
    val dynamicMimicryEnabled: Boolean = false,
    val performanceMode: PerformanceMode = PerformanceMode.STABLE,
    val ruAppGuardEnabled: Boolean = true,
    val advancedDnsPrimary: String = "",
    val advancedDnsSecondary: String = "",
    val advancedIpv6Enabled: Boolean = true,
    val multiPathEnabled: Boolean = false,
    val batterySaveMultipathEnabled: Boolean = false,
    val dualConnectEnabled: Boolean = false,
    val transportPreference: TransportPreference = TransportPreference.AUTO,
    val randomizeTransportPath: Boolean = false,
    val autoStealthOnFailure: Boolean = true,
    val gamingRoutingEnabled: Boolean = false,
    val parallelTunnelingEnabled: Boolean = false, // Per-app parallel tunneling
    val parallelAppMappings: Map<String, String> = emptyMap() // AppPackage -> ServerId
) : Parcelable
