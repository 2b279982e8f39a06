/*
 * Maps a list index to the key that key gives for the item at that index.
 */
package io.sellanor.sellanor

class SmartRoutingItems21Key(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
