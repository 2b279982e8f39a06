/*
 * Lists performance modes with display labels; @SerialName makes the serialized form the lowercase
 * name, not the constant name.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PerformanceMode(val label: String) {
    @SerialName("stable")
    STABLE("Stable"),

    @SerialName("balanced")
    BALANCED("Balanced"),

    @SerialName("aggressive")
    AGGRESSIVE("Aggressive")
}
