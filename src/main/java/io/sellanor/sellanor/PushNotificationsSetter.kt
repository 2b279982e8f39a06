/*
 * Exposes ProfileViewModel.setPushNotifications as a (Boolean) -> Unit function value for callers.
 */
package io.sellanor.sellanor

internal class PushNotificationsSetter(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.setPushNotifications(p1)
    }
}
