/*
 * Font families a user can pick, serialized by short SerialName ids, while label carries the name
 * meant for display.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UiFontFamily(val label: String) {
    @SerialName("sans") SANS("Sans"),
    @SerialName("serif") SERIF("Serif"),
    @SerialName("mono") MONO("Monospace"),
    @SerialName("cursive") CURSIVE("Cursive"),
    @SerialName("space") SPACE_GROTESK("Space Grotesk")
}
