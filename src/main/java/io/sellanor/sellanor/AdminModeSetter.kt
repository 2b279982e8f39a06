/*
 * Wraps ProfileViewModel.setAdminModeEnabled as a plain (Boolean) -> Unit function value.
 */
package io.sellanor.sellanor

internal class AdminModeSetter(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAdminModeEnabled(enabled)
    }
}
