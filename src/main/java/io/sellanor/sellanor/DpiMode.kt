/*
 * Serializable DPI handling modes whose explicit snake_case serial names decouple stored values
 * from the constant names.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DpiMode {
    @SerialName("legacy_selected")
    LEGACY_SELECTED,

    @SerialName("dpi_then_vpn_selected")
    DPI_THEN_VPN_SELECTED,

    @SerialName("dpi_then_vpn_all")
    DPI_THEN_VPN_ALL
}
