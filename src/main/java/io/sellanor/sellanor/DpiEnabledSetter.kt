/*
 * Exposes ProfileViewModel.setDpiEnabled as a (Boolean) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class DpiEnabledSetter(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.setDpiEnabled(p1)
    }
}
