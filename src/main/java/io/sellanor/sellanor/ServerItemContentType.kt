/*
 * Turns a per-server content-type function into an index-based one by reading the server at that
 * list index.
 */
package io.sellanor.sellanor

internal class ServerItemContentType(
    private val contentType: (Server) -> Any?,
    private val items: List<Server>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
