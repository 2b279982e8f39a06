/*
 * Checks whether a host answers within a timeout and returns the wall-clock time taken, a timeout,
 * or an error message, each wrapped in Status.
 */
package io.github.callefen.icmp4a

import java.net.InetAddress

class Icmp4a {
    sealed class PingResult {
        data class Success(val ms: Double) : PingResult()
        object Timeout : PingResult()
        data class Error(val message: String) : PingResult()
    }

    data class Status(val result: PingResult)

    fun ping(host: String, timeout: Long): Status {
        return try {
            val start = System.currentTimeMillis()
            // The start time is taken before the name lookup, so DNS resolution counts toward the
            // measured time. The Long timeout is cut to Int.
            val reachable = InetAddress.getByName(host).isReachable(timeout.toInt())
            if (reachable) {
                // A reply measured at 0 ms is reported as 1.0, so a success never shows zero.
                val ms = (System.currentTimeMillis() - start).coerceAtLeast(1L).toDouble()
                Status(PingResult.Success(ms))
            } else {
                Status(PingResult.Timeout)
            }
        } catch (e: Exception) {
            // Any exception, such as an unknown host, becomes Error, and a null message falls back
            // to "icmp error".
            Status(PingResult.Error(e.message ?: "icmp error"))
        }
    }
}
