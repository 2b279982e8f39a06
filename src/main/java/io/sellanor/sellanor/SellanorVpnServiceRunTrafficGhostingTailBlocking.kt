package io.sellanor.sellanor

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs ghosting bursts with random pauses until durationMs passes, under an outer timeout one
 * second longer that returns null if it fires.
 */
internal suspend fun SellanorVpnService.runTrafficGhostingTailBlocking(durationMs: Long, plan: SellanorVpnService.GhostingPlan) =
    withTimeoutOrNull(durationMs + 1000L) {
        val deadline = System.currentTimeMillis() + durationMs
        while (isActive && System.currentTimeMillis() < deadline) {
            performGhostingBurst(plan, false)
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0L) {
                return@withTimeoutOrNull
            }
            // The pause is clipped to the remaining time so that the loop ends close to the
            // deadline.
            val delayMs = minOf(randomDelay(plan.minDelayMs, plan.maxDelayMs), remaining)
            delay(delayMs)
        }
    }
