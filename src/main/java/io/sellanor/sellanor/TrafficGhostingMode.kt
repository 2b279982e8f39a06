/*
 * Serializable traffic ghosting choice; SerialName fixes the lowercase stored names, so renaming
 * entries leaves saved values readable.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrafficGhostingMode(val label: String) {
    @SerialName("auto")
    AUTO("Auto"),

    @SerialName("chat")
    CHAT("Chat"),

    @SerialName("balanced")
    BALANCED("Balanced"),

    @SerialName("video")
    VIDEO("Video"),
}
