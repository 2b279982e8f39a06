/*
 * Holds the user profile, one data class carrying connection, routing, DNS, ping, MTU and
 * interface settings, each with a default so a bare Profile() is a full starting state. All fields
 * are val, so changing a setting needs a new instance, for example through copy(). Top-level
 * constants give a list of app names, two parallel tunneling markers and MTU bounds.
 */
package io.sellanor.sellanor

import android.os.Parcelable
import java.util.Locale
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * App names kept as plain display strings; Profile.excludedApps starts empty rather than from this
 * list.
 */
val defaultExcludedApps: List<String> = listOf(
    "Госуслуги",
    "СберБанк",
    "Тинькофф",
    "VK",
    "Мой налог"
)

/**
 * PARALLEL_COUNTRY_PREFIX ends in a colon, so it forms the start of a longer string, while
 * PARALLEL_AUTO_ID is a complete value on its own.
 */
internal const val PARALLEL_COUNTRY_PREFIX = "country:"
internal const val PARALLEL_AUTO_ID = "auto"

/**
 * The baseline 1450 lies inside 900..2000, but advancedMtu is not clamped in Profile, so any Int
 * can be stored there.
 */
internal const val ADVANCED_MTU_MIN = 900
internal const val ADVANCED_MTU_MAX = 2000
internal const val ADVANCED_MTU_BASELINE = 1450

@Parcelize
@Serializable
data class Profile(
    val profileName: String = "Основной профиль",
    val selectedServer: Server? = null,
    val manualServerSelection: Boolean = false,
    val avatarUri: String? = null,
    val presets: List<ConnectionPreset> = ConnectionPreset.defaultPresets(),
    val activePresetId: String = presets.first().id, // По умолчанию ставим первый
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
    val savedServers: List<Server> = emptyList(),
    val favoriteServerIds: List<String> = emptyList(),
    val allowLanAccess: Boolean = false,
    val autoStartVpn: Boolean = false,
    val languageCode: String = Locale.getDefault().language,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val preferredIpType: IpPreference = IpPreference.IPV4,
    val corePreference: CorePreference = CorePreference.AUTO,
    val serverCoreOverrides: Map<String, CorePreference> = emptyMap(),
    val fragmentationEnabled: Boolean = false,
    val muxEnabled: Boolean = false,
    val routingMode: RoutingMode = RoutingMode.AUTO,
    val autoPingOnLaunch: Boolean = true,
    val pingMethod: PingMethod = PingMethod.ICMP,
    val pingTimeoutMs: Int = 1500,
    val showPingOnMap: Boolean = true,
    val lanProxyPort: Int = 1080,
    val lanProxyAuthEnabled: Boolean = false,
    val autoStartMode: AutoStartMode = AutoStartMode.LAST_CONNECTED,
    val subscriptionUrls: List<String> = emptyList(),
    val uiAnimationsEnabled: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val adminModeEnabled: Boolean = false,
    val actionButtonsPlacement: ActionButtonsPlacement = ActionButtonsPlacement.BOTH,
    val useCenterControl: Boolean = true,
    val isRightHanded: Boolean = true,
    val uiFontScale: UiFontScale = UiFontScale.DEFAULT,
    val uiFontFamily: UiFontFamily = UiFontFamily.SANS,
    val advancedMtu: Int = ADVANCED_MTU_BASELINE,
    val autoMtuEnabled: Boolean = true,
    val fastTrackEnabled: Boolean = false,
    val fastTrackUdpPorts: String = "3074,3478-3480,3659,7777,27000-27100",
    val cdnEdgeEnabled: Boolean = false,
    val cdnEdgeSniCandidates: String = "",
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
    val parallelTunnelingEnabled: Boolean = false,
    val parallelAppMappings: Map<String, String> = emptyMap()
) : Parcelable
