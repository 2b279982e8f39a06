/*
 * Holds the text shown on a settings screen: option titles and subtitles, plus font-size labels
 * keyed by UiFontScale, which need not cover every scale.
 */
package io.sellanor.sellanor

data class UiDisplayStrings(
    val screenTitle: String,
    val animationsTitle: String,
    val animationsSubtitle: String,
    val notificationsTitle: String,
    val notificationsSubtitle: String,
    val adminModeTitle: String,
    val adminModeSubtitle: String,
    val fontSectionTitle: String,
    val fontScaleLabels: Map<UiFontScale, String>,
    val fontScaleSelectedLabel: String,
    val backToInterfaceButton: String
)
