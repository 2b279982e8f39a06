/*
 * A function object that ignores its argument and always returns null.
 */
package io.sellanor.sellanor

internal class NoContentType : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
