/*
 * Groups a fingerprint and three fragment settings, all strings, with creation time defaulting to
 * now.
 */
package io.sellanor.sellanor.vpn

data class DynamicMimicryConfig(
    val fingerprint: String,
    val fragmentPackets: String,
    val fragmentLength: String,
    val fragmentInterval: String,
    val createdAt: Long = System.currentTimeMillis()
)
