package io.sellanor.sellanor

// Servers with a positive ping first, fastest first; unmeasured ones last.
internal fun sortedByMeasuredPing(servers: List<Server>): List<Server> =
    servers.sortedBy { if (it.ping > 0) it.ping else Int.MAX_VALUE }
