/*
 * A function that ignores its argument and always returns null.
 */
package io.sellanor.sellanor

object AppListNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
