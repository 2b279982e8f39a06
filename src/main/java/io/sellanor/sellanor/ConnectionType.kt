/*
 * Lists connection kinds with their display labels; kotlinx.serialization reads and writes each
 * one by its lowercase SerialName key, not by the constant name.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionType(val label: String) {
    @SerialName("wifi") WIFI("Wi-Fi"),
    @SerialName("mobile") MOBILE("Мобильная сеть"),
    @SerialName("work") WORK("Рабочая"),
    @SerialName("home") HOME("Домашняя"),
}
