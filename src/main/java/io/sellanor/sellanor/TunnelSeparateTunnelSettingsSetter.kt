/*
 * Boolean callback forwarding each value to ProfileViewModel.setSeparateTunnelSettingsByNetwork,
 * the same target as AdvancedSeparateTunnelSettingsSetter.
 */
package io.sellanor.sellanor

internal class TunnelSeparateTunnelSettingsSetter(
    private val viewModel: ProfileViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setSeparateTunnelSettingsByNetwork(enabled)
}
