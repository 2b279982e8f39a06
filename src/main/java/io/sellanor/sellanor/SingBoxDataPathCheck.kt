/*
 * Wraps the owner's sing-box data path validation as a suspend callable. It passes the session
 * token, server, shared retry flag, SOCKS port, shared start function and config straight through.
 * The scope argument is not used.
 */
package io.sellanor.sellanor

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class SingBoxDataPathCheck(
    private val configToUse: String,
    private val owner: SellanorVpnService,
    private val sessionToken: Long,
    private val server: Server,
    private val xrayBindRetryAttempted: Ref.BooleanRef,
    private val localSocksPort: Int,
    private val startWithType: Ref.ObjectRef<(CoreType, String) -> Unit>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.validateSingBoxDataPath(
            sessionToken,
            server,
            xrayBindRetryAttempted,
            localSocksPort,
            startWithType,
            configToUse
        )
    }
}
