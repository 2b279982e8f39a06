/*
 * Holds optional traffic and expiry figures reported for a subscription and derives combined usage
 * and a millisecond expiry from them.
 */
package io.sellanor.sellanor.data

data class SubscriptionRemoteInfo(
    val uploadBytes: Long? = null,
    val downloadBytes: Long? = null,
    val totalBytes: Long? = null,
    val expireSeconds: Long? = null
) {
    val usedBytes: Long?
        get() {
            if (uploadBytes == null && downloadBytes == null) return null
            return (uploadBytes ?: 0L) + (downloadBytes ?: 0L)
        }

    /**
     * Zero or negative seconds give null; for example 1700 becomes 1700000.
     */
    val expireMillis: Long?
        get() = expireSeconds?.takeIf { it > 0 }?.let { it * 1000 }
}
