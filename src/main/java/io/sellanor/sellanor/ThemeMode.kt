/*
 * Serializable theme choice whose stored names are lowercase, while label holds the capitalized
 * display text.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode(val label: String) {
    @SerialName("system")
    SYSTEM("System"),
    @SerialName("light")
    LIGHT("Light"),
    @SerialName("dark")
    DARK("Dark")
}
