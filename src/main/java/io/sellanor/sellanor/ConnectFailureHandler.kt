package io.sellanor.sellanor

import kotlin.jvm.internal.Ref

/** Failure callback of a connect attempt; hands the error and the attempt's state to the service. */
class ConnectFailureHandler(
    private val coreType: CoreType,
    private val tag: String,
    private val server: Server,
    private val service: SellanorVpnService,
    private val startedAt: Long,
    private val done: Ref.BooleanRef,
    private val attempt: Int,
    private val pending: Ref.ObjectRef<*>,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Passes every field through unchanged; done and pending are refs shared with whoever
        // built this handler.
        SellanorVpnService.onConnectFailure(coreType, tag, server, service, startedAt, done, attempt, pending, error)
    }
}
