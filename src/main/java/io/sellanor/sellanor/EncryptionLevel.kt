/*
 * Serializable encryption strength levels from fast to maximum, each with a short serial name and
 * Russian display label.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EncryptionLevel(val label: String) {
    @SerialName("fast")
    FAST("Быстрый"),

    @SerialName("balanced")
    BALANCED("Сбалансированный"),

    @SerialName("hard")
    HARD("Повышенная защита"),

    @SerialName("max")
    MAXIMUM("Максимальная защита")
}
