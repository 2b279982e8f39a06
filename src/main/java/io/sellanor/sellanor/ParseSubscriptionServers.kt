/*
 * Parses the stored subscription payload text into servers by passing it to
 * VlessImport.parseServers on invocation.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.data.VlessImport

import kotlinx.coroutines.CoroutineScope

internal class ParseSubscriptionServers(
    private val selectedPayload: String
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Server> =
        VlessImport.parseServers(selectedPayload)
}
