/*
 * Common start/stop contract for both core types; start reports its outcome through the onError
 * and onStarted callbacks.
 */
package io.sellanor.sellanor.vpn.core

import android.content.Context

interface IVpnCore {
    fun start(
        context: Context,
        config: String,
        tunFd: Int?,
        onError: (Throwable) -> Unit,
        onStarted: () -> Unit
    )

    fun stop()
}
