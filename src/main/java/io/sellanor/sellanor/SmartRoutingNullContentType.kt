/*
 * A content-type function that returns null for every AppInfo, ignoring its argument.
 */
package io.sellanor.sellanor

object SmartRoutingNullContentType : Function1<AppInfo, Nothing?> {
    override fun invoke(item: AppInfo): Nothing? = null
}
