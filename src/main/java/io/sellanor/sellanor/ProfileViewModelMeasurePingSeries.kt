/*
 * Takes a short series of ping samples from one server, trying the ping methods in a fallback
 * order. After each success it reports the running median, and it stops early if the scope is
 * cancelled.
 */
package io.sellanor.sellanor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ProfileViewModel.measurePingSeries(
    scope: CoroutineScope,
    server: Server,
    onSample: (samples: List<Int>, medianPing: Int) -> Unit
): List<Int> {
    // Uses the VLESS host, falls back to the IP address, and returns no samples if both are blank.
    val host = server.vless?.host?.takeIf { it.isNotBlank() }
        ?: server.ipAddress.takeIf { it.isNotBlank() }
        ?: return emptyList()
    val port = server.vless?.port?.takeIf { it > 0 } ?: 443
    // Clamps the timeout, so a 100 ms setting becomes 500.
    val timeout = _uiState.value.pingTimeoutMs.coerceIn(500, 5_000)
    val orderedMethods = when (_uiState.value.pingMethod) {
        PingMethod.TCP -> listOf(PingMethod.TCP, PingMethod.ICMP)
        PingMethod.HTTP -> listOf(PingMethod.HTTP, PingMethod.TCP, PingMethod.ICMP)
        PingMethod.ICMP -> listOf(PingMethod.ICMP, PingMethod.TCP)
    }
    val samples = ArrayList<Int>()
    val sampleCount = if (isLowEndDevice()) 4 else 6
    repeat(sampleCount) {
        if (!scope.isActive) return samples
        measurePingOnce(host = host, port = port, timeoutMs = timeout, orderedMethods = orderedMethods)
            ?.let { sample ->
                samples += sample
                // If medianOf returns null, the newest sample stands in for the median.
                onSample(samples.toList(), medianOf(samples) ?: sample)
            }
        delay(140L)
    }
    return samples
}
