/*
 * Listens for the auto-config payload broadcast and asks the profile view model to reload
 * subscriptions and servers. The pending-apply flag in UserPreferences is cleared before the
 * reload and set again if the reload fails. Once loading succeeds, a running tunnel reconnects to
 * the selected server.
 */
package io.sellanor.sellanor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import io.sellanor.sellanor.data.UserPreferences

class MainScreenConfigReceiver(
    private val context: Context,
    private val profileViewModel: ProfileViewModel,
    private val latestIsRunning: State<Boolean>,
    private val latestAttemptConnection: State<(Server) -> Boolean>,
    private val latestSelectedServer: State<Server>
) : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != "io.sellanor.sellanor.action.AUTO_CONFIG_PAYLOAD_UPDATED") return
        UserPreferences.markGoogleDrivePendingConfigApply(context, false)
        profileViewModel.refreshSubscriptionsAndServers(
            shouldApplyConfiguredIdentityName = true,
            onLoaded = {
                // Reconnect with the refreshed configuration if the tunnel is running
                if (latestIsRunning.value) {
                    latestAttemptConnection.value(latestSelectedServer.value)
                }
            },
            onError = {
                UserPreferences.markGoogleDrivePendingConfigApply(context, true)
            }
        )
    }
}
