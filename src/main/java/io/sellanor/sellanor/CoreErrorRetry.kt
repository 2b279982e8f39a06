/*
 * Retries starting the Xray core after a local SOCKS port conflict. It stops the owner's active
 * core, waits for the port to be released, and otherwise asks the owner to recover it. It then
 * checks that the session is still current. If the port is free, it calls the shared start
 * function again with the same config; if not, it stops startup through the owner with the
 * original error.
 */
package io.sellanor.sellanor

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class CoreErrorRetry(
    private val owner: SellanorVpnService,
    private val localSocksPort: Int,
    private val sessionToken: Long,
    private val serverLabel: String,
    private val error: Throwable,
    private val startWithType: Ref.ObjectRef<(CoreType, String) -> Unit>,
    private val configToRetry: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(350)
        // A failure to stop is only logged, so the retry still goes on to the port check.
        runCatching { owner.activeCore?.stop() }
            .onFailure { retryStopError ->
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorVpnService",
                    "Failed to stop core before retry after SOCKS port conflict",
                    retryStopError
                )
            }
        val released = owner.waitForLocalSocksReleased(timeoutMs = 2_800, port = localSocksPort)
        // Recovery through the owner is tried only when the port is not released within 2,800 ms.
        val recovered = if (released) {
            true
        } else {
            owner.recoverBusyLocalSocksPort(
                sessionToken = sessionToken,
                serverLabel = serverLabel,
                stage = "before Xray retry",
                socksPort = localSocksPort
            )
        }
        // This is checked after the waits because the session may have been replaced or a stop
        // begun meanwhile; in either case nothing is started or failed.
        if (!owner.isCoreSessionCurrent(sessionToken) || owner.stopSessionInProgress) {
            return
        }
        if (recovered) {
            DiagnosticsLogger.log(
                tag = "SellanorVpnService",
                message = "Retrying Xray core start after local SOCKS port conflict (server=$serverLabel)"
            )
            // The start function is read from the shared reference at call time, so an unset
            // reference throws here instead of starting.
            val start = startWithType.element
                ?: throw UninitializedPropertyAccessException("lateinit property startWithType has not been initialized")
            start(CoreType.XRAY, configToRetry)
        } else {
            owner.failAndStop(
                step = SellanorVpnService.StartupCheckpoint.XRAY_CORE,
                reason = "Local SOCKS port $localSocksPort is still busy before Xray retry (server=$serverLabel)",
                error = error
            )
        }
    }
}
