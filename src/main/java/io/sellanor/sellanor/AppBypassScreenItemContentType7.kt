/*
 * Maps a list index to the content type that contentType gives for the server there.
 */
package io.sellanor.sellanor

class AppBypassScreenItemContentType7(
    private val contentType: (Server) -> Any?,
    private val items: List<Server>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
