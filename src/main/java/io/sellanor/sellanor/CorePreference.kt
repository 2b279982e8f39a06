/*
 * Lists the core choices with their display labels; the serialized form uses the SerialName keys,
 * so renaming a constant leaves stored values readable.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CorePreference(val label: String) {
    @SerialName("auto") AUTO("Auto"),
    @SerialName("xray") XRAY("Xray"),
    @SerialName("singbox") SINGBOX("SingBox"),
}
