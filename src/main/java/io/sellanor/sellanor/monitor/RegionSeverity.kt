/*
 * Outage levels, ranked by declaration order, so HIGH sorts first descending.
 */
package io.sellanor.sellanor.monitor

enum class RegionSeverity {
    LOW,
    MEDIUM,
    HIGH
}
