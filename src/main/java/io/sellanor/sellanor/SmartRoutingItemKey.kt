/*
 * Turns a per-AppInfo key function into one taking a list index, looking up items[index] first.
 */
package io.sellanor.sellanor

class SmartRoutingItemKey(
    private val key: Function1<AppInfo, Any>,
    private val items: List<AppInfo>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
