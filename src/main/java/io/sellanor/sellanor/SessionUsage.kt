/*
 * Per-session byte counters and a start value, all defaulting to zero.
 */
package io.sellanor.sellanor

data class SessionUsage(
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val startedAt: Long = 0L,
) {
    /**
     * Recomputed on each read, e.g. 1000 rx plus 500 tx gives 1500.
     */
    val totalBytes: Long get() = rxBytes + txBytes
}
