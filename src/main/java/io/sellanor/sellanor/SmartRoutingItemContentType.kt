/*
 * Turns a per-AppInfo content-type function into one taking a list index, looking up items[index]
 * first.
 */
package io.sellanor.sellanor

class SmartRoutingItemContentType(
    private val contentType: Function1<AppInfo, Any?>,
    private val items: List<AppInfo>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
