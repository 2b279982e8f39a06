package io.sellanor.sellanor

import io.sellanor.sellanor.util.PingUtils

/**
 * Pings the host once through the system ping with a fixed 1200 ms timeout.
 */
internal fun SellanorVpnService.probeMtuRtt(host: String, size: Int): Long {
    return PingUtils.systemPing(host, 1200, size, true)
}
