/*
 * Holds one region's outage report. The counts are derived from servers at construction, and
 * signature identifies the report's state.
 */
package io.sellanor.sellanor.monitor

data class RegionProblem(
    val regionCode: String,
    val regionName: String,
    val severity: RegionSeverity,
    val description: String,
    val servers: List<RegionServerStatus>,
    val centroidLat: Double,
    val centroidLon: Double,
    val timestamp: Long = System.currentTimeMillis()
) {

    val downCount: Int = servers.count { !it.isAvailable }

    val totalCount: Int = servers.size

    /**
     * The timestamp is left out, as in DE:HIGH:3:3, so repeated reports of the same state match.
     */
    val signature: String
        get() = listOf(regionCode, severity.name, downCount, totalCount).joinToString(separator = ":")
}
