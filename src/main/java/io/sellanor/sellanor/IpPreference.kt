/*
 * Defines IP family choices, each carrying a display label and a lowercase serialized name.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IpPreference(val label: String) {
    @SerialName("auto") AUTO("Auto"),
    @SerialName("ipv4") IPV4("IPv4"),
    @SerialName("ipv6") IPV6("IPv6")
}
