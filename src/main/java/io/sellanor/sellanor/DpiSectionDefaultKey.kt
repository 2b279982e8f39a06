/*
 * Key function that returns null for every item, so no item gets an explicit key.
 */
package io.sellanor.sellanor

@Suppress("UNCHECKED_CAST")
internal object DpiSectionDefaultKey : (Any?) -> Nothing? {
    override fun invoke(s1: Any?): Nothing? = null
}
