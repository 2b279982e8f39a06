/*
 * Exposes ProfileViewModel.removeDpiDomain as a (String) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class DpiDomainRemover(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.removeDpiDomain(p1)
    }
}
