/*
 * Writes each routing snapshot from routingPersist to user preferences, suspending for as long as
 * the flow is collected.
 */
package io.sellanor.sellanor

internal suspend fun ProfileViewModel.observeRoutingPersistence() {
    routingPersist
        .collect { snapshot ->
            io.sellanor.sellanor.data.UserPreferences.saveSmartRoutingEnabled(appContext, snapshot.smartRoutingEnabled)
            io.sellanor.sellanor.data.UserPreferences.saveSmartRoutingMode(appContext, snapshot.smartRoutingMode)
            io.sellanor.sellanor.data.UserPreferences.saveExcludedApps(appContext, snapshot.excludedApps)
            io.sellanor.sellanor.data.UserPreferences.savePrioritizedApps(appContext, snapshot.prioritizedApps)
            io.sellanor.sellanor.data.UserPreferences.saveDpiEnabled(appContext, snapshot.dpiEnabled)
            io.sellanor.sellanor.data.UserPreferences.saveDpiMode(appContext, snapshot.dpiMode)
            io.sellanor.sellanor.data.UserPreferences.saveDpiSelectedApps(appContext, snapshot.dpiSelectedApps)
            io.sellanor.sellanor.data.UserPreferences.saveDpiSelectedDomains(appContext, snapshot.dpiSelectedDomains)
        }
}
