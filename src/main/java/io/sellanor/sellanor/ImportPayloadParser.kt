/*
 * Turns a raw import payload into a server list by handing it straight to
 * VlessImport.parseServers.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.data.VlessImport
import kotlinx.coroutines.CoroutineScope

internal class ImportPayloadParser(private val raw: String) {
    suspend operator fun invoke(scope: CoroutineScope): List<Server> {
        return VlessImport.parseServers(raw)
    }
}
