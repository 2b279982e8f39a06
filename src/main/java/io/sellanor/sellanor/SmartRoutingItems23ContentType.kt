/*
 * Maps a list index to the content type that contentType gives for the item at that index.
 */
package io.sellanor.sellanor

class SmartRoutingItems23ContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
