/*
 * Gates reconnect attempts with exponential backoff and a minimum spacing between scheduled
 * attempts. Requests that arrive during an attempt or too soon are remembered as pending.
 * `finishAttemptAndConsumePending` lets the caller retry once afterwards.
 */
package io.sellanor.sellanor.vpn.service

import kotlin.ranges.coerceAtMost

class ReconnectBackoff(
    private val initialDelayMs: Long,
    private val maxDelayMs: Long,
    private val minIntervalMs: Long
) {
    private val lock = Any()
    /**
     * The current delay starts at the initial value and doubles on each scheduled attempt.
     */
    private var delayMs: Long = initialDelayMs
    private var inProgress: Boolean = false
    private var pending: Boolean = false
    private var lastScheduledAt: Long = 0L

    fun isInProgress(): Boolean = synchronized(lock) { inProgress }

    // Returns delay for the next attempt, or null if this should be deferred.
    fun trySchedule(nowMs: Long): Long? {
        synchronized(lock) {
            if (inProgress) {
                pending = true
                return null
            }
            // `lastScheduledAt` starts at 0, so the first call passes this check unless `nowMs` is
            // below `minIntervalMs`.
            if (nowMs - lastScheduledAt < minIntervalMs) {
                pending = true
                return null
            }
            inProgress = true
            pending = false
            lastScheduledAt = nowMs
            val current = delayMs
            // The delay returned is the pre-doubling value. With initial 1000 and max 8000, the
            // calls return 1000, 2000, 4000, 8000 and then 8000 again until `onSuccess`.
            delayMs = (delayMs * 2).coerceAtMost(maxDelayMs)
            return current
        }
    }

    fun onSuccess() {
        synchronized(lock) {
            delayMs = initialDelayMs
            inProgress = false
            pending = false
        }
    }

    fun onStopped() {
        synchronized(lock) {
            inProgress = false
            pending = false
        }
    }

    /**
     * Ends the current attempt. It returns true exactly once if any request was deferred
     * meanwhile, so the caller can schedule again.
     */
    fun finishAttemptAndConsumePending(): Boolean {
        synchronized(lock) {
            inProgress = false
            if (pending) {
                pending = false
                return true
            }
            return false
        }
    }
}
