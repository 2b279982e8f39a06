/*
 * Serializable DNS filtering levels, each stored under a short lowercase name and carrying a
 * Russian user-facing description.
 */
package io.sellanor.sellanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DnsFilterMode(val description: String) {
    @SerialName("clean")
    CLEAN("Чистый интернет без блокировок"),

    @SerialName("balance")
    BALANCE("Баланс приватности и скорости"),

    @SerialName("pro")
    PROFESSIONAL("Агрессивная фильтрация рекламы")
}
