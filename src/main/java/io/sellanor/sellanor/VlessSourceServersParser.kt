/*
 * Parses an imported payload into servers through VlessImport.parseServers.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.data.VlessImport
import kotlinx.coroutines.CoroutineScope

internal class VlessSourceServersParser(private val importedPayload: String) {
    suspend operator fun invoke(scope: CoroutineScope): List<Server> =
        VlessImport.parseServers(importedPayload)
}
