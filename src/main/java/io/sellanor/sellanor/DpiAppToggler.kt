/*
 * Exposes ProfileViewModel.toggleDpiApp as an (AppInfo) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class DpiAppToggler(private val viewModel: ProfileViewModel) : (AppInfo) -> Unit {
    override fun invoke(p1: AppInfo) {
        viewModel.toggleDpiApp(p1)
    }
}
