/*
 * Maps an index to the key of the server at that position.
 */
package io.sellanor.sellanor

class SmartRoutingKeyProvider(
    private val key: (Server) -> Any,
    private val items: List<Server>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key.invoke(items[i])
    }
}
