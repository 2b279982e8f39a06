/*
 * Reports the content type for a list index by applying the selector to that Server.
 */
package io.sellanor.sellanor

private class SmartRoutingContentTypeAt(
    private val contentType: (Server) -> Any?,
    private val items: List<Server>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
