/*
 * Font size choices, each with a display label and a scale factor; DEFAULT serializes as "normal",
 * not its constant name.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UiFontScale(val label: String, val scale: Float) {
    @SerialName("small") SMALL("Small", 0.90f),
    @SerialName("normal") DEFAULT("Default", 1.0f),
    @SerialName("large") LARGE("Large", 1.10f)
}
