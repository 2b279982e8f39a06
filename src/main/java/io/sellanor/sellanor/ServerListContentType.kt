/*
 * Turns a per-server content-type function into a lookup by list index.
 */
package io.sellanor.sellanor

class ServerListContentType(
    private val contentType: (Server) -> Any?,
    private val items: List<Server>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
