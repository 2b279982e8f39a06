/*
 * Turns a per-app key function into a lookup by list index.
 */
package io.sellanor.sellanor

class AppListKey(
    private val key: (AppInfo) -> Any,
    private val items: List<AppInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
