/*
 * Exposes ProfileViewModel.togglePrioritizedApp as an (AppInfo) -> Unit function value for
 * callers.
 */
package io.sellanor.sellanor

internal class PrioritizedAppToggler(private val viewModel: ProfileViewModel) : (AppInfo) -> Unit {
    override fun invoke(p1: AppInfo) {
        viewModel.togglePrioritizedApp(p1)
    }
}
