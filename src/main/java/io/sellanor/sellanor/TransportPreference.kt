/*
 * Serializable transport choice in which each entry pairs a fixed lowercase stored name with a
 * separate display label.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransportPreference(val label: String) {
    @SerialName("auto")
    AUTO("Auto"),

    @SerialName("ws")
    WS("WebSocket"),

    @SerialName("xhttp")
    XHTTP("HTTPUpgrade"),

    @SerialName("splithttp")
    SPLITHTTP("SplitHTTP"),
}
