/*
 * Maps an index to the content type of the server at that position.
 */
package io.sellanor.sellanor

class SmartRoutingContentTypeProvider(
    private val contentType: (Server) -> Any?,
    private val items: List<Server>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
