/*
 * Maps each Profile to a triple holding its presets, its active preset id and its flag for
 * separate tunnel settings per network, and emits it downstream.
 */
package io.sellanor.sellanor

internal class TunnelPresetMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Triple<List<ConnectionPreset>, String, Boolean>>
) : kotlinx.coroutines.flow.FlowCollector<Profile> {
    override suspend fun emit(profile: Profile) {
        collector.emit(
            Triple(
                profile.presets,
                profile.activePresetId,
                profile.separateTunnelSettingsByNetwork
            )
        )
    }
}
