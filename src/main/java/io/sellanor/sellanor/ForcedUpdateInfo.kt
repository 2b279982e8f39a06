/*
 * Describes one update offer: minVersionCode, apkUrl and both Boolean flags are non-null, while
 * the version name and dialog texts may be null.
 */
package io.sellanor.sellanor

data class ForcedUpdateInfo(
    val minVersionCode: Long,
    val versionName: String?,
    val apkUrl: String,
    val title: String?,
    val message: String?,
    val isRequired: Boolean,
    val showCancelButton: Boolean,
    val updateButtonText: String?,
    val cancelButtonText: String?,
)
