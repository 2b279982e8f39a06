/*
 * Coroutine exception handler that logs each uncaught exception at error level under the service
 * tag, except cancellations, which it ignores. It takes its context key from the caller instead of
 * supplying one.
 */
package io.sellanor.sellanor

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ServiceExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (exception !is CancellationException) {
            DiagnosticsLogger.log(
                LogLevel.ERROR,
                "SellanorVpnService",
                "Unhandled service coroutine exception",
                exception
            )
        }
    }
}
