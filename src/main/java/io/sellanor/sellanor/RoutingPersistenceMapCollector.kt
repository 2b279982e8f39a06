/*
 * Turns each incoming Profile into a RoutingPersistenceSnapshot and sends it to the downstream
 * collector. App lists and DPI domains first pass through the view model's sanitizers, so only
 * cleaned selections go downstream.
 */
package io.sellanor.sellanor

internal class RoutingPersistenceMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<ProfileViewModel.RoutingPersistenceSnapshot>,
    private val viewModel: ProfileViewModel
) : kotlinx.coroutines.flow.FlowCollector<Profile> {
    override suspend fun emit(profile: Profile) {
        // Excluded and prioritized apps are normalized in one call that returns both lists as a
        // pair.
        val (sanitizedExcluded, sanitizedPrioritized) = viewModel.normalizeAppRoutingSelections(
            profile.excludedApps,
            profile.prioritizedApps
        )
        // Arguments are positional and must follow the snapshot's constructor order; the flags and
        // modes pass through unchanged.
        collector.emit(
            ProfileViewModel.RoutingPersistenceSnapshot(
                profile.smartRoutingEnabled,
                profile.smartRoutingMode,
                sanitizedExcluded,
                sanitizedPrioritized,
                profile.dpiEnabled,
                profile.dpiMode,
                viewModel.sanitizeStoredAppEntries(profile.dpiSelectedApps),
                viewModel.sanitizeDpiDomains(profile.dpiSelectedDomains)
            )
        )
    }
}
