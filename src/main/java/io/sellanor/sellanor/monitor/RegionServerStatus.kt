/*
 * Per-server snapshot copied into a region report, with coordinates as doubles.
 */
package io.sellanor.sellanor.monitor

data class RegionServerStatus(
    val id: String,
    val displayName: String,
    val latitude: Double,
    val longitude: Double,
    val ping: Int,
    val isAvailable: Boolean
)
