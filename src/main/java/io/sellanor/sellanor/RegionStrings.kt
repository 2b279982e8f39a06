/*
 * Groups the text labels for the server region screen, one string field per label: title, search
 * hint, ping refresh, empty state, filters, connect button, country fallback and test progress.
 */
package io.sellanor.sellanor

data class RegionStrings(
    val screenTitle: String,
    val searchPlaceholder: String,
    val refreshPingTitle: String,
    val refreshPingSubtitle: String,
    val emptyStateTitle: String,
    val emptyStateDesc: String,
    val filterFastest: String,
    val filterStable: String,
    val filterReality: String,
    val filterSaved: String,
    val connectButton: String,
    val countryFallback: String,
    val testInProgress: String,
)
