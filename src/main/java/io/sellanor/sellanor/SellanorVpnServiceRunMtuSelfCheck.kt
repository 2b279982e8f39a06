/*
 * Checks whether the tunnel MTU looks too large by sending two small and two large ICMP pings to
 * host and comparing their delay and loss. It logs the results, and on a suspected problem it
 * schedules automatic MTU optimization.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.delay

private suspend fun SellanorVpnService.runMtuSelfCheck(mtu: Int, networkType: ConnectionType?, host: String) {
    val safeMtu = mtu
    // The large payload is the MTU minus 60, raised to at least 512: MTU 1400 gives 1340, and MTU
    // 560 gives 512.
    val largePayload = (safeMtu - 60).coerceIn(512, safeMtu)
    val smallResults = mutableListOf<Long>()
    val largeResults = mutableListOf<Long>()
    var smallLoss = 0
    var largeLoss = 0
    repeat(2) {
        val rtt = icmpPingOnce(host, 1200)
        delay(120L)
        if (rtt >= 0L) {
            smallResults += rtt
        } else {
            smallLoss++
        }
    }
    repeat(2) {
        val rtt = icmpPingOnce(host, 1500, largePayload)
        delay(140L)
        if (rtt >= 0L) {
            largeResults += rtt
        } else {
            largeLoss++
        }
    }
    // The average is null when no reply came back, and it is then logged as -1.
    val smallAvg = smallResults.takeIf { it.isNotEmpty() }?.average()
    val largeAvg = largeResults.takeIf { it.isNotEmpty() }?.average()
    val smallJitter = computeJitterMillis(smallResults)
    val largeJitter = computeJitterMillis(largeResults)
    // With two probes per size, loss can only be 0, 50 or 100 percent.
    val smallLossPct = (smallLoss * 100) / 2
    val largeLossPct = (largeLoss * 100) / 2
    // With two probes, this holds when no small ping is lost and both large pings are lost, or
    // when the large average exceeds the small one by over 120 ms.
    val suspect = (smallLossPct <= 25 && largeLossPct >= 67) ||
        (smallAvg != null && largeAvg != null && (largeAvg - smallAvg) > 120.0)
    val netLabel = networkType?.name ?: "unknown"
    val message =
        "Self-check MTU=$safeMtu net=$netLabel host=$host small=${smallAvg?.toInt() ?: -1}ms loss=${smallLossPct}% jitter=${smallJitter}ms " +
            "| large=${largeAvg?.toInt() ?: -1}ms loss=${largeLossPct}% jitter=${largeJitter}ms payload=$largePayload"
    DiagnosticsLogger.log(tag = "SellanorVpnService", message = message)
    if (suspect) {
        DiagnosticsLogger.log(LogLevel.WARN, "SellanorVpnService", "MTU issue suspected")
        scheduleAutoMtuOptimization(host, networkType, safeMtu, true)
    }
}
