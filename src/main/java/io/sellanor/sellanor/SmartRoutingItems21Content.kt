/*
 * Draws one row of the smart routing app list for a lazy list index. It reads the app from items,
 * its checked state from checkedResolver, and a label for its current tunnel from the profile's
 * parallelAppMappings. The toggle and edit callbacks are kept in the composer's remembered slots,
 * so a row whose inputs are unchanged hands RoutingAppRow the same instances across
 * recompositions. The edit callback writes the shared editingAppDelegate and
 * showServerSheetDelegate states.
 */
package io.sellanor.sellanor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart

class SmartRoutingItems21Content(
    private val items: List<AppInfo>,
    private val checkedResolver: Function1<AppInfo, Boolean>,
    private val profile: Profile,
    private val strings: SettingsStrings,
    private val servers: List<Server>,
    private val targetToggle: Function1<AppInfo, Unit>,
    private val editingAppDelegate: MutableState<AppInfo?>,
    private val showServerSheetDelegate: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition
        var dirty = changedFlags
        // Bits 0x6 hold the state of scope; when the caller supplied none, composer.changed sets
        // 0x4 for changed or 0x2 for unchanged.
        if ((changedFlags and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 marks it changed and 0x10 unchanged.
        if ((changedFlags and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The masked flags equal 0x92 only when scope and index are both unchanged and the caller
        // set bit 0x80; only then may the composer skip the row.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -0x1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The index must lie within items, or the list lookup throws
            // IndexOutOfBoundsException.
            val app = items[index]
            composer.startReplaceGroup(1096387799)
            sourceInformation(composer, "CN(app)*721@34112L21,725@34370L135,718@33970L561:SettingsScreen.kt#1ghgme")
            val checked = checkedResolver.invoke(app)

            // Label for the tunnel this app is currently routed through
            val mapping = profile.parallelAppMappings[app.packageName]
            // For example, "auto" gives mainTunnelDefault and "country:fr" gives
            // countryLabel("fr"). A server id gives that server's cleanName, or "?" when no server
            // matches, and a missing mapping gives null.
            val currentTarget = if (mapping == "auto") {
                strings.mainTunnelDefault
            } else if (mapping != null && mapping.startsWith("country:")) {
                countryLabel(mapping.removePrefix("country:"))
            } else if (mapping != null) {
                servers.firstOrNull { server -> server.id == mapping }?.cleanName() ?: "?"
            } else null
            sourceInformationMarkerStart(composer, -241702108, "CC(remember):SettingsScreen.kt#9igjgp")
            val toggleChanged = composer.changed(targetToggle)
            val appChanged = composer.changed(app)
            var rememberedToggle = composer.rememberedValue()
            // A new AppToggleAction is built when targetToggle or app differs from the last
            // composition, or when the slot is still empty; otherwise the stored one is reused.
            if (toggleChanged or appChanged || rememberedToggle == Composer.Companion.Empty) {
                val toggleAction = AppToggleAction(
                    targetToggle,
                    app
                )
                composer.updateRememberedValue(toggleAction)
                rememberedToggle = toggleAction
            }
            val onToggleChecked = rememberedToggle as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -241693738, "CC(remember):SettingsScreen.kt#9igjgp")
            // This action depends only on app, so a new SmartRoutingEditAppAction is made only
            // when this slot shows a different app or the slot is empty.
            val editAppChanged = composer.changed(app)
            var rememberedEdit = composer.rememberedValue()
            if (editAppChanged || rememberedEdit == Composer.Companion.Empty) {
                val editAction = SmartRoutingEditAppAction(
                    app,
                    editingAppDelegate,
                    showServerSheetDelegate
                )
                composer.updateRememberedValue(editAction)
                rememberedEdit = editAction
            }
            val onEdit = rememberedEdit as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // proMode is always true here, and the default label is strings.mainTunnelDefault, the
            // same text shown for an "auto" mapping.
            RoutingAppRow(
                app = app,
                checked = checked,
                onToggleChecked = onToggleChecked,
                proMode = true,
                currentTarget = currentTarget,
                defaultTargetLabel = strings.mainTunnelDefault,
                onEdit = onEdit,
                composer,
                0xc00,
                0x0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the row keeps what it drew last time, including the remembered
            // callbacks.
            composer.skipToGroupEnd()
        }
    }
}
