/*
 * Five serializable routing modes whose JSON names come from @SerialName and whose labels are
 * Russian display text.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SmartRoutingMode(val label: String) {
    /**
     * Shares serial names auto and full with RoutingMode, though the enums are separate types.
     */
    @SerialName("auto")     AUTO("Авто"),
    @SerialName("manual")   MANUAL("Ручной"),
    @SerialName("combined") COMBINED("Комбо"),
    @SerialName("full")     FULL("Всё через VPN"),
    @SerialName("bypass")   BYPASS("Обход"),
}
