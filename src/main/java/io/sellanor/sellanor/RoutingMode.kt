/*
 * Three serializable routing modes: JSON uses each @SerialName value, while label holds a readable
 * name.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RoutingMode(val label: String) {
    @SerialName("auto")   AUTO("Auto"),
    @SerialName("custom") CUSTOM("Custom"),
    @SerialName("full")   FULL("Full via VPN"),
}
