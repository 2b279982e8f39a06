/*
 * Gives null as the content type for every server, whatever it holds.
 */
package io.sellanor.sellanor

object AppBypassScreenNullContentType5 : (Server) -> Any? {
    override fun invoke(item: Server): Any? = null
}
