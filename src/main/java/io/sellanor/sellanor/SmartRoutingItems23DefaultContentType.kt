/*
 * Returns null for every item, so all items share one content type.
 */
package io.sellanor.sellanor

object SmartRoutingItems23DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}
