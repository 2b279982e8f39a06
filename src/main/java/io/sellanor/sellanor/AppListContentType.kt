/*
 * Turns a per-app content-type function into a lookup by list index.
 */
package io.sellanor.sellanor

class AppListContentType(
    private val contentType: (AppInfo) -> Any?,
    private val items: List<AppInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
