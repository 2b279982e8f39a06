/*
 * Holds a fixed set of twelve text values as one immutable data class, with no logic of its own.
 */
package io.sellanor.sellanor

data class AppBypassStrings(
    val screenTitle: String,
    val bypassVpnCardTitle: String,
    val bypassVpnCardDesc: String,
    val bypassVpnStats: String,
    val addRuButton: String,
    val bypassVpnChip: String,
    val throughVpnChip: String,
    val onlySelectedChip: String,
    val searchLabel: String,
    val recommendedTitle: String,
    val selectedTitle: String,
    val emptyListMessage: String,
)
