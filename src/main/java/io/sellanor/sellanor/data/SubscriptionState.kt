/*
 * Tracks consumed bytes against an optional byte limit and an optional expiry time.
 */
package io.sellanor.sellanor.data

import kotlin.ranges.coerceAtLeast

data class SubscriptionState(
    val usedBytes: Long = 0L,
    val limitBytes: Long? = null,
    val expiryAtMillis: Long? = null
) {
    /**
     * With a limit of 100 and 150 used this gives 0, not -50.
     */
    val remainingBytes: Long?
        get() = limitBytes?.let { (it - usedBytes).coerceAtLeast(0L) }
}
