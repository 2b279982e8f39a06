/*
 * Turns a list index into the key that key computes for that server.
 */
package io.sellanor.sellanor

class AppBypassScreenItemKey14(
    private val key: (Server) -> Any,
    private val items: List<Server>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
