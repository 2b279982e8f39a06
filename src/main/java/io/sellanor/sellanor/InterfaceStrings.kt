/*
 * Groups the user-facing label text for a settings interface into one immutable value, including
 * an ordered list of language pairs and a label per ThemeMode.
 */
package io.sellanor.sellanor

/**
 * Being a data class, two instances with equal texts compare equal, and copy() can replace single
 * labels. Nothing forces themeModeLabels to cover every ThemeMode, so a lookup for a missing mode
 * returns null.
 */
data class InterfaceStrings(
    val screenTitle: String,
    val languageTitle: String,
    val systemLanguageValue: String,
    val themeTitle: String,
    val avatarTitle: String,
    val avatarDefaultValue: String,
    val avatarDialogTitle: String,
    val handednessTitle: String,
    val handednessCenter: String,
    val handednessRight: String,
    val handednessLeft: String,
    val handednessDialogTitle: String,
    val actionButtonsTitle: String,
    val actionButtonsDialogTitle: String,
    val actionButtonsMap: String,
    val actionButtonsList: String,
    val actionButtonsBoth: String,
    val uiExtrasTitle: String,
    val uiExtrasValue: String,
    val tunnelSectionTitle: String,
    val tunnelSettingsTitle: String,
    val tunnelSettingsValue: String,
    val languageDialogTitle: String,
    val themeDialogTitle: String,
    val closeButton: String,
    val availableLanguages: List<Pair<String, String>>,
    val themeModeLabels: Map<ThemeMode, String>
)
