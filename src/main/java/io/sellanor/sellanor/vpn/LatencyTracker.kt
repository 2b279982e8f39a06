/*
 * Keeps a sliding window of the 20 most recent integer samples. Each record call recomputes the
 * mean and the jitter for the current window.
 */
package io.sellanor.sellanor.vpn

import java.util.ArrayDeque
import kotlin.math.abs

data class LatencyTracker(
    val samples: ArrayDeque<Int> = ArrayDeque(),
    var rollingAverage: Float = 0f,
    var rollingJitter: Float = 0f
) {
    companion object {
        private const val WINDOW = 20
    }

    fun record(value: Int) {
        samples.addLast(value)
        // Only one sample is added per call, so dropping the oldest one keeps the window at 20;
        // the 21st sample evicts the first.
        if (samples.size > WINDOW) {
            samples.removeFirst()
        }
        rollingAverage = samples.average().toFloat()
        rollingJitter = calculateJitter()
    }

    // Mean absolute difference between consecutive samples.
    private fun calculateJitter(): Float {
        if (samples.size < 2) return 0f
        val iterator = samples.iterator()
        var previous = iterator.next()
        var sum = 0
        var count = 0
        for (next in iterator) {
            sum += abs(next - previous)
            previous = next
            count++
        }
        // Count is samples.size minus 1, which is at least 1 here because of the size check above.
        return sum.toFloat() / count
    }
}
