/*
 * Pairs a tutorial step's text with its spotlight; anchor and forceMapMode default to null, list
 * state to LIVE.
 */
package io.sellanor.sellanor

internal data class MainTutorialStep(
    val title: String,
    val description: String,
    val spotlight: MainTutorialSpotlight,
    val anchor: MainTutorialAnchor? = null,
    val forceMapMode: Boolean? = null,
    val listState: MainTutorialListState = MainTutorialListState.LIVE
)
