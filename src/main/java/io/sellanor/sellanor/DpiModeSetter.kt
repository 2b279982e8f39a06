/*
 * Exposes ProfileViewModel.setDpiMode as a (DpiMode) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class DpiModeSetter(private val viewModel: ProfileViewModel) : (DpiMode) -> Unit {
    override fun invoke(p1: DpiMode) {
        viewModel.setDpiMode(p1)
    }
}
