/*
 * Boolean callback that passes each toggle value to ProfileViewModel.updateKillSwitch.
 */
package io.sellanor.sellanor

internal class TunnelKillSwitchSetter(
    private val viewModel: ProfileViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.updateKillSwitch(enabled)
}
