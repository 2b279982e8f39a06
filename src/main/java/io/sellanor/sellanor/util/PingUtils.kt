/*
 * Runs the system ping command against a host and turns its output into a round-trip time in whole
 * milliseconds, with -1 meaning failure. systemPing checks the host token and payload size, then
 * tries each ping executable with one or two argument variants. It passes each full command to
 * runPingCommand and returns the first non-negative result. runPingCommand waits up to the
 * timeout, requires exit code 0 and parses the output with parsePingRttToLong. That parser prefers
 * a "time=" or "time<" value and falls back to the first positive "N ms" number.
 */
package io.sellanor.sellanor.util

import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

object PingUtils {
    private val pingRttRegex = Regex("time[=<]\\s*([0-9.]+)", RegexOption.IGNORE_CASE)
    private val pingMsRegex = Regex("([0-9.]+)\\s*ms", RegexOption.IGNORE_CASE)
    private val hostTokenRegex = Regex("[-A-Za-z0-9_.:]+")

    /**
     * The whole string must match, so a space or any character outside letters, digits, '-', '_',
     * '.' and ':' rejects the host.
     */
    fun isHostTokenValid(host: String): Boolean = hostTokenRegex.matches(host)

    fun sanitizeHostToken(host: String): String? {
        val trimmed = host.trim()
        return trimmed.takeIf { isHostTokenValid(it) }
    }

    fun parsePingRttToLong(output: String): Long? {
        val fromTime = pingRttRegex.find(output)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
            ?.takeIf { it > 0 }?.roundToLong()?.coerceAtLeast(1)
        // A sub-millisecond reply such as "time=0.4" is reported as 1 ms rather than rounding to
        // 0. The "ms" fallback treats such values the same way.
        if (fromTime != null && fromTime > 0) {
            return fromTime
        }

        return pingMsRegex.findAll(output)
            .mapNotNull {
                it.groupValues.getOrNull(1)?.toDoubleOrNull()
                    ?.takeIf { v -> v > 0 }?.roundToLong()?.coerceAtLeast(1)
            }
            .firstOrNull { it > 0 }
    }

    fun systemPing(
        host: String,
        timeoutMs: Int,
        payloadSize: Int? = null,
        forceDontFragment: Boolean = false
    ): Long {
        if (!isHostTokenValid(host)) {
            return -1
        }

        if (payloadSize != null && payloadSize <= 0) {
            return -1
        }

        val commands = listOf("/system/bin/ping", "ping")

        // Rounds the timeout to whole seconds for -W: 2500 ms gives 2699 / 1000 = 2, and 500 ms
        // gives 0, which is raised to 1.
        val deadlineSeconds = ((timeoutMs + 199) / 1000).coerceAtLeast(1)

        for (command in commands) {
            val tryBase = listOf(command, "-c", "1", "-W", "$deadlineSeconds")
            val candidates = mutableListOf<List<String>>()

            if (payloadSize != null) {
                // The don't-fragment variant is tried first; if it yields no latency, the plain -s
                // variant runs next.
                if (forceDontFragment) {
                    candidates += (tryBase + listOf("-M", "do", "-s", payloadSize.toString()))
                }
                candidates += (tryBase + listOf("-s", payloadSize.toString()))
            } else {
                candidates += tryBase
            }

            for (candidate in candidates) {
                val fullCommand = candidate + host
                val latency = runPingCommand(fullCommand, timeoutMs)

                if (latency >= 0) {
                    return latency
                }
            }
        }

        return -1
    }

    private fun runPingCommand(
        command: List<String>,
        timeoutMs: Int
    ): Long {
        val process = runCatching { ProcessBuilder(command).redirectErrorStream(true).start() }
            .getOrNull()
            ?: return -1

        try {
            // An exception while waiting counts as not finished, so the process is killed.
            val finished = runCatching { process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS) }
                .getOrDefault(false)

            if (!finished) {
                process.destroyForcibly()
                return -1
            }

            val output = runCatching { process.inputStream.bufferedReader().use { it.readText() } }
                .getOrDefault("")

            if (process.exitValue() != 0) {
                return -1
            }

            // Exit code 0 with no parseable time still yields -1.
            return parsePingRttToLong(output) ?: -1
        } finally {
            runCatching { process.destroy() }
        }
    }
}
