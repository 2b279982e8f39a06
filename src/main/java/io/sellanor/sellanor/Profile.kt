package io.sellanor.sellanor

val defaultExcludedApps: List<String> = listOf(
    "Госуслуги",
    "СберБанк",
    "Тинькофф",
    "VK",
    "Мой налог"
)

internal const val PARALLEL_COUNTRY_PREFIX = "country:"
internal const val PARALLEL_AUTO_ID = "auto"

/**
 * The allowed MTU range is 900..2000, and the 1450 baseline sits inside it.
 */
internal const val ADVANCED_MTU_MIN = 900
internal const val ADVANCED_MTU_MAX = 2000
internal const val ADVANCED_MTU_BASELINE = 1450
