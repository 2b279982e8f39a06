/*
 * Pairs a package name with a label, compared by both fields.
 */
package io.sellanor.sellanor

data class AppInfo(
    val packageName: String,
    val label: String,
)
