/*
 * Measures one round trip to a host in milliseconds and returns -1 on any failure. A null payload
 * uses the icmp library and a positive payload uses the system ping.
 */
package io.sellanor.sellanor

import io.github.callefen.icmp4a.Icmp4a
import io.sellanor.sellanor.util.PingUtils

internal fun SellanorVpnService.pingOnce(host: String, timeoutMs: Int, payloadSize: Int?): Long {
    val clean = PingUtils.sanitizeHostToken(host) ?: return -1L
    // The timeout is clamped, so 50 becomes 200 and 9000 becomes 2500.
    val timeout = timeoutMs.coerceIn(200, 2500)

    if (payloadSize != null && payloadSize <= 0) return -1L

    if (payloadSize == null) {
        return try {
            val r = icmp.ping(clean, timeout.toLong()).result
            if (r is Icmp4a.PingResult.Success) r.ms.toLong() else -1L
        } catch (_: Throwable) {
            -1L
        }
    }

    return PingUtils.systemPing(clean, timeout, payloadSize)
}
