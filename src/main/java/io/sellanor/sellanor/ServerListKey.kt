/*
 * Turns a per-server key function into a lookup by list index.
 */
package io.sellanor.sellanor

class ServerListKey(
    private val key: (Server) -> Any,
    private val items: List<Server>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
