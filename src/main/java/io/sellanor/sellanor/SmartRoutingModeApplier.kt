/*
 * Exposes ProfileViewModel.applySmartRouting as a (SmartRoutingMode) -> Unit function value for
 * callers.
 */
package io.sellanor.sellanor

internal class SmartRoutingModeApplier(private val viewModel: ProfileViewModel) : (SmartRoutingMode) -> Unit {
    override fun invoke(p1: SmartRoutingMode) {
        viewModel.applySmartRouting(p1)
    }
}
