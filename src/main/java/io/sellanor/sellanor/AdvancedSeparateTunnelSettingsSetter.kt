/*
 * Wraps ProfileViewModel as a Boolean callback that forwards each value to
 * setSeparateTunnelSettingsByNetwork.
 */
package io.sellanor.sellanor

internal class AdvancedSeparateTunnelSettingsSetter(
    private val viewModel: ProfileViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setSeparateTunnelSettingsByNetwork(enabled)
}
