/*
 * Turns a server list into per-region outage reports. Enabled servers are grouped by an uppercase
 * region code, and each group's down count picks a severity through determineSeverity. Groups with
 * no severity are dropped. The rest become RegionProblem values with a description, per-server
 * statuses and a centroid averaged from server coordinates. Results are ordered most severe first.
 */
package io.sellanor.sellanor.monitor

import io.sellanor.sellanor.Server
import java.util.Locale

object RegionMonitor {

    fun analyze(servers: List<Server>): List<RegionProblem> {
        if (servers.isEmpty()) return emptyList()

        // Disabled servers are removed before grouping, so they never count toward totals or
        // appear in a report. The key uses a non-blank resolved code first, then a non-blank
        // country code, then the literal global. Locale.ROOT keeps the uppercasing the same
        // whatever the device locale is.
        val groups = servers
            .filter {
                it.isEnabled
            }
            .groupBy {
                (it.resolvedCountryCode.takeIf(String::isNotBlank) ?: it.countryCode.takeIf(String::isNotBlank) ?: "global")
                    .uppercase(Locale.ROOT)
            }

        return groups.mapNotNull { (regionCode, regionServers) ->
            if (regionServers.isEmpty()) {
                return@mapNotNull null
            }

            val total = regionServers.size
            val down = regionServers.count { !it.isAvailable }
            // A null severity means the region is healthy enough to skip, so no report is built
            // for it.
            val severity = determineSeverity(total, down) ?: return@mapNotNull null
            val centroidLat = regionServers.map { it.latitude.toDouble() }.averageOrNull() ?: 0.0
            val centroidLon = regionServers.map { it.longitude.toDouble() }.averageOrNull() ?: 0.0
            val description = formatDescription(regionCode, severity, down, total)
            val serverStatuses = regionServers.map {
                RegionServerStatus(
                    id = it.id,
                    displayName = it.displayName,
                    latitude = it.latitude.toDouble(),
                    longitude = it.longitude.toDouble(),
                    ping = it.ping,
                    isAvailable = it.isAvailable
                )
            }

            RegionProblem(
                regionCode = regionCode,
                regionName = deriveRegionName(regionServers),
                severity = severity,
                description = description,
                servers = serverStatuses,
                centroidLat = centroidLat,
                centroidLon = centroidLon
            )
        }.sortedWith(
            compareByDescending<RegionProblem> {
                // Sorting descending on enum declaration order puts HIGH first, and within one
                // severity, regions with fewer down servers come first.
                it.severity
            }.thenBy {
                it.downCount
            }
        )
    }

    // Uses the first server's clean name, falling back to its resolved country code.
    private fun deriveRegionName(servers: List<Server>): String {
        return servers.firstOrNull()?.cleanName()
            ?.ifBlank { servers.firstOrNull()?.resolvedCountryCode ?: "Unknown" }
            ?: "Unknown"
    }

    /**
     * Examples: 3 of 3 down gives HIGH, 3 of 5 is 0.6 and gives MEDIUM, 2 of 5 is 0.4 and gives
     * LOW, and 1 of 5 is 0.2 and gives null. The all-down check runs first, so a single-server
     * region that is down is HIGH.
     */
    private fun determineSeverity(total: Int, down: Int): RegionSeverity? {
        if (total == 0 || down == 0) return null
        val ratio = down.toDouble() / total.toDouble()
        return when {
            down == total -> RegionSeverity.HIGH
            ratio >= 0.6 -> RegionSeverity.MEDIUM
            ratio >= 0.35 -> RegionSeverity.LOW
            else -> null
        }
    }

    private fun formatDescription(
        regionCode: String,
        severity: RegionSeverity,
        down: Int,
        total: Int
    ): String {
        return when (severity) {
            RegionSeverity.HIGH ->
                "Все $total сервера в регионе $regionCode недоступны."

            RegionSeverity.MEDIUM ->
                "Проблемы на $down из $total серверов региона $regionCode."

            RegionSeverity.LOW ->
                "$down сервер${pluralize(down)} региона $regionCode испытывают перебои."
        }
    }

    /**
     * A count of 1 gets no suffix, and every other count, zero included, gets the extra letter.
     */
    private fun pluralize(count: Int): String {
        return if (count == 1) "" else "а"
    }

    /**
     * Returns null for an empty list and for a NaN average, so the caller falls back to 0.0.
     */
    private fun List<Double>.averageOrNull(): Double? {
        if (isEmpty()) return null
        return average().takeIf { !it.isNaN() }
    }
}
