/*
 * Lists where action buttons are shown. Each value is serialized under its lowercase SerialName
 * and has a Russian display label.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ActionButtonsPlacement(val label: String) {
    @SerialName("map")
    MAP("На карте"),

    @SerialName("list")
    LIST("В списке"),

    @SerialName("both")
    BOTH("Везде")
}
