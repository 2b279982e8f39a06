/*
 * Exposes ProfileViewModel.toggleSmartRouting as a (Boolean) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class SmartRoutingToggler(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.toggleSmartRouting(p1)
    }
}
