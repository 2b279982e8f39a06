/*
 * Maps a list index to the key computed for the server at that index.
 */
package io.sellanor.sellanor

internal class ServerItemKey(
    private val key: (Server) -> Any,
    private val items: List<Server>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
