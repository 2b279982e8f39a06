package io.sellanor.sellanor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DpiSectionItem(
    private val items: List<Any?>,
    private val selectedSet: Set<String>,
    private val onDpiAppToggle: (AppInfo) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at i is not an AppInfo.
        val app = items[i] as AppInfo
        // An app counts as selected if either its package name or its label is in the set
        val isSelected = selectedSet.contains(
            app.packageName.trim().lowercase()
        ) || selectedSet.contains(
            app.label.trim().lowercase()
        )
        RoutingAppRow(
            app = app,
            checked = isSelected,
            onCheckedChange = { onDpiAppToggle(app) }
        )
    }
}
