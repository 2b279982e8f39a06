/*
 * Converts an expiry time into whole days left and picks one of three plural templates to format
 * that count.
 */
package io.sellanor.sellanor

import java.util.concurrent.TimeUnit

fun daysUntil(expiryMillis: Long?): Long? {
    if (expiryMillis == null) return null
    val remaining = expiryMillis - System.currentTimeMillis()
    if (remaining <= 0L) return 0L
    // Truncates, so 36 hours left gives 1.
    return TimeUnit.MILLISECONDS.toDays(remaining)
}

fun formatDaysLabel(daysLeft: Long, strings: MainStrings): String {
    if (daysLeft <= 0L) return strings.daysLessThanLabel
    val n = (daysLeft % 10).toInt()
    val nn = (daysLeft % 100).toInt()
    // Example: 21 picks one, 13 picks many, 23 picks few, 25 picks many.
    val template = when {
        n == 1 && nn != 11 -> strings.dayLabelOne
        n in 2..4 && (nn !in 12..14) -> strings.dayLabelFew
        else -> strings.dayLabelMany
    }
    return String.format(template, daysLeft)
}
