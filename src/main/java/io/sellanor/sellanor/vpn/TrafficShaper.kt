/*
 * Token-bucket byte limiter holding at most burstBytes tokens, refilled linearly at burstBytes per
 * windowMillis; a request passes and consumes its size only when enough tokens exist, otherwise it
 * is throttled without consuming. All state changes happen under lock.
 */
package io.sellanor.sellanor.vpn

class TrafficShaper(
    private val windowMillis: Long,
    private val burstBytes: Long
) {
    private var tokens: Double = burstBytes.toDouble()
    private var lastRefillMs: Long = System.currentTimeMillis()
    private val lock = Any()

    fun shouldThrottle(bytes: Long): Boolean {
        if (bytes <= 0L) return false
        val now = System.currentTimeMillis()
        synchronized(lock) {
            refill(now)
            // With burst 1000 and window 1000 ms the refill is 1 byte/ms; 300 ms after emptying, a
            // 500-byte request is throttled and tokens stay 300.
            if (bytes <= tokens) {
                tokens -= bytes.toDouble()
                return false
            }
            return true
        }
    }

    private fun refill(now: Long) {
        val elapsed = (now - lastRefillMs).coerceAtLeast(0L)
        // A clock moving backwards gives elapsed 0, which adds nothing and keeps the old
        // timestamp.
        if (elapsed == 0L) return
        val refillRate = burstBytes.toDouble() / windowMillis.coerceAtLeast(1L).toDouble()
        tokens = (tokens + elapsed * refillRate).coerceAtMost(burstBytes.toDouble())
        lastRefillMs = now
    }

    fun reset() =
        synchronized(lock) {
            tokens = burstBytes.toDouble()
            lastRefillMs = System.currentTimeMillis()
        }
}
