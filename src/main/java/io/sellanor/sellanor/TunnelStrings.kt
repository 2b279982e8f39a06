/*
 * Bundles display text for a group of tunnel settings into one immutable value. It holds plain
 * strings for section titles, subtitles, descriptions, dialog titles and buttons, plus maps that
 * give a label for each value of four enum types. The class has no logic of its own: callers build
 * one instance and read its properties.
 */
package io.sellanor.sellanor

/**
 * Every property is a non-null String or Map with no default value, so each constructor call must
 * supply all of them, and adding a property breaks every place that builds an instance. Nearly all
 * parameters share the type String, so two swapped positional arguments still compile. The label
 * maps are not checked for completeness: reading an enum value that a map lacks with get or []
 * returns null instead of failing. As a data class, equals compares every field, and copy can
 * replace a single string.
 */
data class TunnelStrings(
    val screenTitle: String,
    val dnsSectionTitle: String,
    val primaryDnsLabel: String,
    val secondaryDnsLabel: String,
    val securitySectionTitle: String,
    val killSwitchTitle: String,
    val killSwitchSubtitle: String,
    val killSwitchDesc: String,
    val fragmentationTitle: String,
    val fragmentationSubtitle: String,
    val fragmentationDesc: String,
    val muxTitle: String,
    val muxSubtitle: String,
    val muxDesc: String,
    val autoStealthTitle: String,
    val autoStealthSubtitle: String,
    val autoStealthDesc: String,

    val gamingRoutingTitle: String,
    val gamingRoutingSubtitle: String,
    val gamingRoutingDesc: String,
    val coreSectionTitle: String,
    val corePreferenceTitle: String,
    val corePreferenceDesc: String,
    val corePreferenceDialogTitle: String,
    val coreServerTitle: String,
    val coreServerDesc: String,
    val coreServerDialogTitle: String,
    val coreServerEmpty: String,
    val networkSectionTitle: String,
    val splitByNetworkTitle: String,
    val splitByNetworkEnabled: String,
    val splitByNetworkDisabled: String,
    val ipPrefTitle: String,
    val ipPrefDesc: String,
    val ipPrefDialogTitle: String,
    val cancel: String,
    val help: String,
    val corePreferenceLabels: Map<CorePreference, String>,
    val ipPreferenceLabels: Map<IpPreference, String>,
    val transportPreferenceLabels: Map<TransportPreference, String>,
    val trafficGhostingModeLabels: Map<TrafficGhostingMode, String>,
    val advancedSettingsTitle: String,
    val advancedSettingsSubtitle: String,
    val advancedConfirmTitle: String,
    val advancedConfirmDesc: String,
    val advancedConfirmEnter: String,
    val advancedConfirmCancel: String,
    val pingMethodTitle: String,
    val pingMethodSubtitle: String,
    val pingTimeoutTitle: String,
    val pingTimeoutSubtitle: String,
    val autoPingTitle: String,
    val autoPingSubtitle: String,
    val autoMtuTitle: String,
    val autoMtuSubtitle: String,
    val advancedMtuTitle: String,
    val advancedMtuSubtitle: String,

    val fastTrackTitle: String,
    val fastTrackSubtitle: String,
    val fastTrackPortsTitle: String,
    val fastTrackPortsSubtitle: String,

    val cdnEdgeTitle: String,
    val cdnEdgeSubtitle: String,
    val cdnEdgeSniTitle: String,
    val cdnEdgeSniSubtitle: String,

    val trafficGhostingTitle: String,
    val trafficGhostingSubtitle: String,
    val trafficGhostingModeTitle: String,

    val dynamicMimicryTitle: String,
    val dynamicMimicrySubtitle: String,

    val advancedDnsTitle: String,
    val advancedDnsSubtitle: String,

    val advancedIpv6Title: String,
    val advancedIpv6Subtitle: String,

    val multipathTitle: String,
    val multipathSubtitle: String,

    val batterySaveMultipathTitle: String,

    val transportPreferenceTitle: String,

    val randomizePathTitle: String,

    val smartWarmingTitle: String,
)
