/*
 * A cold flow: each collect subscribes to the Profile source and maps every emission to a routing
 * snapshot through RoutingPersistenceMapCollector.
 */
package io.sellanor.sellanor

internal class RoutingPersistenceMapFlow(
    private val source: kotlinx.coroutines.flow.Flow<Profile>,
    private val viewModel: ProfileViewModel
) : kotlinx.coroutines.flow.Flow<ProfileViewModel.RoutingPersistenceSnapshot> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ProfileViewModel.RoutingPersistenceSnapshot>) {
        source.collect(RoutingPersistenceMapCollector(collector, viewModel))
    }
}
