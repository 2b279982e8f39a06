/*
 * Adapts the shared XrayCoreManager to the IVpnCore interface. Start and stop are forwarded to its
 * single instance, passing the context, config and both callbacks.
 */
package io.sellanor.sellanor.vpn.core

import android.content.Context
import io.sellanor.sellanor.vpn.XrayCoreManager

class XrayCoreAdapter : IVpnCore {
    override fun start(
        context: Context,
        config: String,
        tunFd: Int?,
        onError: (Throwable) -> Unit,
        onStarted: () -> Unit
    ) {
        XrayCoreManager.instance.start(context, config, onError, onStarted)
    }

    override fun stop() {
        XrayCoreManager.instance.stop()
    }
}
