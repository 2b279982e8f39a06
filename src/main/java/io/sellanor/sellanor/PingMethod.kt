/*
 * Lists ping methods with display labels; serialized values are the lowercase @SerialName strings,
 * not constant names.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PingMethod(val label: String) {
    @SerialName("icmp")
    ICMP("ICMP"),

    @SerialName("tcp")
    TCP("TCP"),

    @SerialName("http")
    HTTP("HTTP")
}
