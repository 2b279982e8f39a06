/*
 * Key selector that returns null for every item it receives.
 */
package io.sellanor.sellanor

private object SmartRoutingNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
