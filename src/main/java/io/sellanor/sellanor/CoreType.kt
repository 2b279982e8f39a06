/*
 * A serializable enum with two core kinds, XRAY and SINGBOX.
 */
package io.sellanor.sellanor

import kotlinx.serialization.Serializable

@Serializable
enum class CoreType {
    XRAY,
    SINGBOX
}
