/*
 * Exposes ProfileViewModel.toggleExcludedApp as an (AppInfo) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class ExcludedAppToggler(private val viewModel: ProfileViewModel) : (AppInfo) -> Unit {
    override fun invoke(p1: AppInfo) {
        viewModel.toggleExcludedApp(p1)
    }
}
