/*
 * Exposes ProfileViewModel.addDpiDomain as a (String) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class DpiDomainAdder(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.addDpiDomain(p1)
    }
}
