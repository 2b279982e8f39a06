/*
 * A cold flow over a Profile flow; each collect subscribes to the source and gets preset triples
 * through TunnelPresetMapCollector.
 */
package io.sellanor.sellanor

internal class TunnelPresetMapFlow(
    private val source: kotlinx.coroutines.flow.Flow<Profile>
) : kotlinx.coroutines.flow.Flow<Triple<List<ConnectionPreset>, String, Boolean>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Triple<List<ConnectionPreset>, String, Boolean>>) {
        source.collect(TunnelPresetMapCollector(collector))
    }
}
