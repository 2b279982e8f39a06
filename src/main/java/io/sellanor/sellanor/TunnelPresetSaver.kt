/*
 * A terminal collector that writes each preset triple to UserPreferences through the application
 * context.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.data.UserPreferences

internal class TunnelPresetSaver(
    private val appContext: android.app.Application
) : kotlinx.coroutines.flow.FlowCollector<Triple<List<ConnectionPreset>, String, Boolean>> {
    override suspend fun emit(value: Triple<List<ConnectionPreset>, String, Boolean>) {
        val (presets, activeId, separateTunnelByNetwork) = value
        // Three separate writes run in order; if one throws, the later values for that emission
        // are not saved.
        UserPreferences.saveTunnelPresets(appContext, presets)
        UserPreferences.saveActivePresetId(
            appContext,
            activeId
        )
        UserPreferences.saveSeparateTunnelSettingsByNetwork(
            appContext,
            separateTunnelByNetwork
        )
    }
}
