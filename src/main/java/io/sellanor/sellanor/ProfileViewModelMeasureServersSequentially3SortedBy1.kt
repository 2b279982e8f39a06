package io.sellanor.sellanor

// Servers with a positive ping first, fastest first; unmeasured ones last.
internal fun orderedByPing(servers: List<Server>): List<Server> =
    servers.sortedBy { it.ping.takeIf { ping -> ping > 0 } ?: Int.MAX_VALUE }
