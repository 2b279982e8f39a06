/*
 * Groups the user-facing texts of the update flow into one immutable value: titles, description
 * patterns, button labels and status messages. Being a data class, two instances holding the same
 * texts compare equal.
 */
package io.sellanor.sellanor

data class UpdateStrings(
    val checkingForUpdates: String,
    val updateRequiredTitle: String,
    val updateAvailableTitle: String,
    val requiredDescriptionFormat: String,
    val availableDescriptionFormat: String,
    val updateButton: String,
    val downloadingButton: String,
    val retryCheckButton: String,
    val skipButton: String,
    val exitButton: String,
    val allowInstallFromSourceStatus: String,
    val downloadingApkStatus: String,
    val installerStartedStatus: String,
    val updateFailedPrefix: String,
    val unableOpenInstallSettings: String,
    val signatureConflictStatus: String,
    val unableOpenUpdatePage: String,
    val unableOpenUninstallScreen: String
)
