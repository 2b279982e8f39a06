/*
 * Turns a per-item content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package io.sellanor.sellanor

@Suppress("UNCHECKED_CAST")
internal class DpiSectionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
