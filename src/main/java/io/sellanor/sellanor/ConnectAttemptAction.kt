package io.sellanor.sellanor

import kotlin.jvm.internal.Ref

/** Connect action of one attempt; runs the attempt in the service with its state. */
class ConnectAttemptAction(
    private val service: SellanorVpnService,
    private val startedAt: Long,
    private val coreType: CoreType,
    private val onFailure: () -> Unit,
    private val server: Server,
    private val tag: String,
    private val owner: SellanorVpnService,
    private val done: Ref.BooleanRef,
    private val attempt: Int,
    private val pending: Ref.ObjectRef<*>,
) : () -> Unit {
    override fun invoke() {
        // Done and pending are refs, so changes made during the attempt are seen by every holder.
        SellanorVpnService.runConnectAttempt(service, startedAt, coreType, onFailure, server, tag, owner, done, attempt, pending)
    }
}
