/*
 * Measures round-trip latency to a server endpoint in three ways: ICMP through the Icmp4a library,
 * the system ping binary run as a subprocess, and a timed TCP connect. resolveServerEndpoint picks
 * the host and port from the server's vless settings or its IP address. icmpPingOnce uses the
 * library for unsized probes and hands sized probes to systemPing. systemPing runs each binary and
 * flag set through runPingCommand, and parsePingRtt reads the time from the output. Probe failures
 * come back as -1.
 */
package io.sellanor.sellanor.vpn

import io.github.callefen.icmp4a.Icmp4a
import io.sellanor.sellanor.Server
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkPingProber {
    private val PING_RTT_REGEX = Regex("time[=<]\\s*([0-9.]+)", RegexOption.IGNORE_CASE)
    private val PING_MS_REGEX = Regex("([0-9.]+)\\s*ms", RegexOption.IGNORE_CASE)
    /**
     * Allows only letters, digits and the characters - _ . : in a host. This admits names and IP
     * literals and rejects any value containing spaces.
     */
    private val HOST_TOKEN_REGEX = Regex("[-A-Za-z0-9_.:]+")

    private val icmp = Icmp4a()

    fun resolveServerEndpoint(server: Server): Pair<String, Int>? {
        val vless = server.vless
        // A missing or blank vless host falls back to the server IP. The port falls back to 443
        // unless vless gives a positive one.
        val host = vless?.host?.takeIf { it.isNotBlank() } ?: server.ipAddress
        val port = when {
            vless?.port != null && vless.port!! > 0 -> vless.port!!
            else -> 443
        }
        if (host.isNullOrBlank()) return null
        return host to port
    }

    suspend fun icmpPingOnce(host: String, timeoutMs: Int = 1_000, payloadSize: Int? = null): Long {
        return withContext(Dispatchers.IO) {
            val value = host.trim()
            if (!HOST_TOKEN_REGEX.matches(value)) return@withContext -1L

            // Clamps out-of-range values, so 50 becomes 200 and 5000 becomes 2500 ms.
            val safeTimeout = timeoutMs.coerceIn(200, 2500)
            when {
                payloadSize == null -> {
                    val normal = runCatching {
                        // A thrown exception or any result other than Success becomes -1.
                        icmp.ping(value, safeTimeout.toLong()).result
                    }.getOrNull()

                    when (normal) {
                        is Icmp4a.PingResult.Success -> normal.ms.toLong()
                        else -> -1L
                    }
                }
                // A non-positive payload size is rejected without sending a probe.
                payloadSize <= 0 -> -1L
                // Sized probes go through the system ping binary.
                else -> systemPing(value, safeTimeout, payloadSize)
            }
        }
    }

    fun systemPing(
        host: String,
        timeoutMs: Int,
        payloadSize: Int? = null,
        forceDontFragment: Boolean = false
    ): Long {
        if (!HOST_TOKEN_REGEX.matches(host)) return -1L

        // Tries the absolute path first, then a PATH lookup.
        val candidates = listOf("/system/bin/ping", "ping")
        // Converts milliseconds to whole seconds for -W: 1000 and 1800 give 1, 1801 gives 2, and
        // 800 gives 0, which is raised to 1.
        val seconds = ((timeoutMs + 199) / 1000).coerceAtLeast(1)
        candidates.forEach { bin ->
            val baseCmd = listOf(
                bin,
                "-c", "1",
                "-W", seconds.toString()
            )
            val attempts = mutableListOf<List<String>>()

            if (payloadSize != null && payloadSize > 0) {
                // With forceDontFragment, the -M do attempt runs first. If it fails, the same
                // payload is retried without that flag.
                if (forceDontFragment) {
                    attempts += baseCmd + listOf("-M", "do", "-s", payloadSize.toString())
                }
                attempts += baseCmd + listOf("-s", payloadSize.toString())
            } else {
                attempts += baseCmd
            }

            attempts.forEach { cmd ->
                val rtt = runPingCommand(cmd, timeoutMs)
                // The first non-negative RTT returns from systemPing at once and skips the
                // remaining attempts and binaries.
                if (rtt >= 0) return rtt
            }
        }

        return -1L
    }

    private fun runPingCommand(command: List<String>, timeoutMs: Int): Long {
        // If the process fails to start, such as a missing binary, the result is -1 and the caller
        // moves on to the next candidate.
        val process = runCatching {
            ProcessBuilder(command).redirectErrorStream(true).start()
        }.getOrNull() ?: return -1L

        return try {
            val finished = runCatching {
                process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            }.getOrDefault(false)

            // The wait uses the full timeoutMs, not the rounded -W seconds. A process still
            // running after that is killed.
            if (!finished) {
                process.destroyForcibly()
                return -1L
            }

            val stdout = runCatching {
                process.inputStream.bufferedReader().use { it.readText() }
            }.getOrDefault("")

            // A non-zero exit counts as failure even if the output contains a time.
            if (process.exitValue() != 0) return -1L
            parsePingRtt(stdout) ?: -1L
        } finally {
            // Runs on every path, including the early returns above.
            runCatching { process.destroy() }
        }
    }

    private fun parsePingRtt(output: String): Long? {
        val direct = PING_RTT_REGEX.find(output)
            ?.groupValues
            ?.getOrNull(1)
            ?.toDoubleOrNull()
            ?.takeIf { it > 0 }?.roundToLong()?.coerceAtLeast(1)
        // A zero or unparsable "time=" value falls back to the first positive "N ms" figure;
        // "time=12.6 ms" gives 13, and a sub-millisecond "time=0.4" gives 1.
        if (direct != null && direct > 0) return direct

        return PING_MS_REGEX.findAll(output)
            .mapNotNull { it.groupValues.getOrNull(1)?.toDoubleOrNull()?.takeIf { v -> v > 0 }?.roundToLong()?.coerceAtLeast(1) }
            .firstOrNull { it > 0 }
    }

    fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int, factory: (() -> Socket?)? = null): Long {
        val start = System.nanoTime()
        return runCatching {
            // A null factory, or a factory that returns null, falls back to a plain Socket.
            val socket = factory?.invoke() ?: Socket()
            socket.use {
                it.soTimeout = timeoutMs
                it.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // Elapsed time includes socket creation and connect. It is raised to at least 1, so a
            // 0.4 ms connect reports 1 and success is never 0.
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).coerceAtLeast(1L)
        }.getOrDefault(-1L)
    }
}
