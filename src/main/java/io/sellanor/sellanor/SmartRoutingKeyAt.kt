/*
 * Turns a list index into the key the selector gives that Server.
 */
package io.sellanor.sellanor

private class SmartRoutingKeyAt(
    private val key: (Server) -> Any?,
    private val items: List<Server>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
