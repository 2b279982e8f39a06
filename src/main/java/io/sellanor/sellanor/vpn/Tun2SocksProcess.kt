/*
 * Runs a bundled native tun2socks executable as a child process and hands it the VPN interface's
 * file descriptor over a filesystem-namespace local socket. start first calls stop, then launches
 * the process and starts two threads: a watcher that clears the shared process field on exit, and
 * a reader that throttles the merged output into logs. It then waits for the socket file and sends
 * a duplicated descriptor, retrying on failure. The volatile fields describe the current run.
 * Helpers compare against the started Process by identity, so a run replaced by stop or a newer
 * start abandons its handoff.
 */
package io.sellanor.sellanor.vpn

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import android.util.Log
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import java.io.File
import java.util.concurrent.TimeUnit

class Tun2SocksProcess(private val context: Context) {

    @Volatile
    private var process: Process? = null

    @Volatile
    private var logThread: Thread? = null

    @Volatile
    private var watcherThread: Thread? = null

    @Volatile
    private var socketFile: File? = null

    val isAlive: Boolean
        get() {
            // Reads the field once into a local, so a concurrent stop or the watcher clearing it
            // cannot null it between the check and the isAlive call.
            val current = process
            return current != null && current.isAlive
        }

    fun start(
        vpnInterface: ParcelFileDescriptor,
        ipv4Address: String,
        ipv4Prefix: Int,
        ipv6Address: String?,
        socksPort: Int,
        socksUsername: String?,
        socksPassword: String?,
        mtu: Int
    ): Boolean {
        // Tears down any previous process, threads and socket file, because the new run reuses the
        // same socket path.
        stop()

        val binary = File(context.applicationInfo.nativeLibraryDir, BINARY_NAME)
        if (!binary.exists()) {
            Log.e(TAG, "libtun2socks binary not found at ${binary.absolutePath}")
            DiagnosticsLogger.log(LogLevel.ERROR, TAG, "libtun2socks not found (${binary.absolutePath})")
            return false
        }

        val sockFile = File(context.filesDir, SOCK_PATH)
        // Deletes a leftover socket file, so waitForSocket's existence check succeeds only once
        // the new process has created it.
        cleanupSocketFile(sockFile, stage = "prestart")
        socketFile = sockFile

        val command = mutableListOf(
            binary.absolutePath,
            "--netif-ipaddr", ipv4Address,
            "--netif-netmask", prefixToMask(ipv4Prefix),
            "--socks-server-addr", "127.0.0.1:$socksPort",
            "--tunmtu", mtu.toString(),
            "--sock-path", sockFile.absolutePath,
            "--enable-udprelay",
            "--loglevel", "notice"
        )

        // Credentials are passed only when both are non-blank; a username with a blank password
        // sends neither.
        if (!socksUsername.isNullOrBlank() && !socksPassword.isNullOrBlank()) {
            command += listOf("--username", socksUsername, "--password", socksPassword)
        }
        if (ipv6Address != null) {
            command += listOf("--netif-ip6addr", ipv6Address)
        }

        return try {
            // redirectErrorStream merges stderr into inputStream, so the single reader thread sees
            // both.
            process = ProcessBuilder(command)
                .directory(context.filesDir)
                .redirectErrorStream(true)
                .start()

            // Credential values are replaced by *** before the command line reaches either log.
            val redactedCommand = redactSensitiveArgs(command)
            Log.i(TAG, "tun2socks started: $redactedCommand")
            DiagnosticsLogger.log(tag = TAG, message = "tun2socks started: $redactedCommand")
            // Re-reads the field because a concurrent stop or the watcher may already have cleared
            // it.
            val startedProcess = process ?: return false
            // The watcher starts before the handoff, so an early exit clears process and makes
            // isCurrentProcessAlive fail fast in the wait loops.
            monitorProcessExit(startedProcess)

            captureLogs(startedProcess)

            val sent = runCatching {
                // use closes only the duplicate after sending; vpnInterface itself stays open and
                // owned by the caller.
                ParcelFileDescriptor.dup(vpnInterface.fileDescriptor).use { dupFd ->
                    sendFileDescriptorBlocking(dupFd, sockFile, startedProcess)
                }
            }.onFailure {
                DiagnosticsLogger.log(LogLevel.ERROR, TAG, "Failed to duplicate VPN fd for tun2socks handoff", it)
            }.getOrDefault(false)

            // A failed handoff stops the process, so no tun2socks is left running without a tun
            // device.
            if (!sent) {
                stop()
                return false
            }

            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start tun2socks", t)
            DiagnosticsLogger.log(LogLevel.ERROR, TAG, "Failed to start tun2socks", t)
            stop()
            false
        }
    }

    /**
     * Snapshots and clears every field first, so the threads and isCurrentProcessAlive see the run
     * as ended. With nothing running, it only deletes a socket file, if one is recorded. Worst
     * case it blocks about 1500 + 1000 + 400 + 400 = 3300 ms.
     */
    fun stop() {
        val current = process
        val currentLogThread = logThread
        val currentWatcherThread = watcherThread
        val sock = socketFile
        process = null
        logThread = null
        watcherThread = null
        socketFile = null

        // Interrupting does not by itself end a blocking stream read; the reader's onFailure
        // checks process == null so a read ended during stop is not reported.
        currentLogThread?.interrupt()
        currentWatcherThread?.interrupt()

        if (current != null) {
            runCatching {
                current.outputStream.close()
            }
            runCatching {
                current.inputStream.close()
            }
            runCatching {
                current.errorStream.close()
            }
            current.destroy()
            runCatching {
                // Waits up to 1500 ms for a graceful exit after destroy, then force-kills and
                // waits up to 1000 ms more.
                val finished = current.waitFor(PROCESS_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                if (!finished) {
                    current.destroyForcibly()
                    current.waitFor(PROCESS_FORCE_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                }
            }
            Log.i(TAG, "tun2socks stopped")
            DiagnosticsLogger.log(tag = TAG, message = "tun2socks stopped")
        }
        runCatching {
            currentLogThread?.join(THREAD_JOIN_TIMEOUT_MS)
        }
        runCatching {
            currentWatcherThread?.join(THREAD_JOIN_TIMEOUT_MS)
        }
        // Uses the snapshot taken above, because socketFile was already set to null.
        cleanupSocketFile(sock, stage = "stop")
    }

    /**
     * Blocks the calling thread: up to 4000 ms for the socket to appear, then up to 10 connect
     * attempts. Attempts 2 to 10 first sleep 100 × attempt ms, which adds 200 + 300 + … + 1000 =
     * 5400 ms at most.
     */
    private fun sendFileDescriptorBlocking(
        fd: ParcelFileDescriptor,
        socketFile: File,
        startedProcess: Process
    ): Boolean {
        if (!waitForSocket(socketFile, startedProcess)) {
            DiagnosticsLogger.log(
                LogLevel.ERROR,
                TAG,
                "Socket did not appear in time: ${socketFile.absolutePath}"
            )
            return false
        }

        val attempts = MAX_FD_ATTEMPTS
        for (attempt in 1..attempts) {
            // Stops retrying once stop or the watcher has replaced or cleared this run.
            if (!isCurrentProcessAlive(startedProcess)) {
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "tun2socks exited before receiving VPN fd (attempt=$attempt)")
                return false
            }

            runCatching {
                if (attempt > 1) {
                    Thread.sleep(FD_RETRY_DELAY_MS * attempt)
                }

                LocalSocket().use { socket ->
                    socket.connect(
                        LocalSocketAddress(
                            socketFile.absolutePath,
                            LocalSocketAddress.Namespace.FILESYSTEM
                        )
                    )
                    // The descriptor travels as ancillary data and needs at least one data byte
                    // written with it, hence the single write.
                    socket.setFileDescriptorsForSend(arrayOf(fd.fileDescriptor))
                    socket.outputStream.write(42)
                    socket.outputStream.flush()
                    socket.setFileDescriptorsForSend(null)
                    Log.i(TAG, "tun2socks received VPN fd (attempt=$attempt)")
                }
                DiagnosticsLogger.log(tag = TAG, message = "tun2socks received VPN fd (attempt=$attempt)")
                // runCatching is inline, so this returns from sendFileDescriptorBlocking itself
                // and skips onFailure.
                return true
            }.onFailure {
                Log.e(TAG, "Failed to send VPN fd to tun2socks (attempt $attempt)", it)
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to send tun2socks fd (attempt $attempt)", it)
            }
        }

        Log.e(TAG, "Giving up on sending VPN fd to tun2socks")
        DiagnosticsLogger.log(LogLevel.ERROR, TAG, "Failed to send tun2socks fd")
        return false
    }

    /**
     * Polls every 100 ms, about 40 checks within 4000 ms. It returns false as soon as the run is
     * no longer current or the sleep is interrupted, and does one last check after the loop.
     */
    private fun waitForSocket(socketFile: File, startedProcess: Process): Boolean {
        var waitedMs = 0L
        while (waitedMs < SOCKET_WAIT_TIMEOUT_MS) {
            if (!isCurrentProcessAlive(startedProcess)) {
                return false
            }
            if (socketFile.exists()) {
                DiagnosticsLogger.log(
                    tag = TAG,
                    message = "Socket ${socketFile.absolutePath} is ready, trying to send fd"
                )
                return true
            }
            runCatching {
                Thread.sleep(SOCKET_WAIT_POLL_MS)
            }.onFailure {
                return false
            }
            waitedMs += SOCKET_WAIT_POLL_MS
        }

        return socketFile.exists() && isCurrentProcessAlive(startedProcess)
    }

    private fun cleanupSocketFile(target: File?, stage: String) {
        // null happens when stop runs with no recorded socket file.
        target ?: return
        runCatching {
            if (target.exists()) {
                val deleted = target.delete()
                if (!deleted) {
                    DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unable to delete stale tun2socks socket ${target.absolutePath} (${stage})")
                }
            }
        }.onFailure {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to cleanup tun2socks socket ${target.absolutePath} (${stage})", it)
        }
    }

    /**
     * A line arriving within 120 ms of the last logged line is counted instead of logged, and the
     * next logged line first emits a summary. With lines at 0, 50, 100 and 130 ms, the lines at 50
     * and 100 are skipped, and at 130 "skipped 2 lines (last: …)" is logged before that line.
     * lastLogAt moves only when a line is logged.
     */
    private fun captureLogs(proc: Process?) {
        proc ?: return
        logThread?.interrupt()
        logThread = Thread {
            runCatching {
                proc.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    var lastLogAt = 0L
                    var suppressed = 0
                    var lastSuppressedLine: String? = null
                    lines.forEach { line ->
                        val now = System.currentTimeMillis()
                        if (now - lastLogAt < LOG_THROTTLE_MS) {
                            suppressed += 1
                            lastSuppressedLine = line
                            return@forEach
                        }
                        if (suppressed > 0) {
                            val details = lastSuppressedLine?.takeIf { it.isNotBlank() }?.let { " (last: $it)" }.orEmpty()
                            DiagnosticsLogger.log(tag = TAG, message = "tun2socks> skipped $suppressed lines$details")
                            suppressed = 0
                            lastSuppressedLine = null
                        }
                        Log.i(TAG, "tun2socks> $line")
                        DiagnosticsLogger.log(tag = TAG, message = "tun2socks> $line")
                        lastLogAt = now
                    }

                    // Reports lines still suppressed when the stream ends, so the final count is
                    // not lost.
                    if (suppressed > 0) {
                        val details = lastSuppressedLine?.takeIf { it.isNotBlank() }?.let { " (last: $it)" }.orEmpty()
                        DiagnosticsLogger.log(tag = TAG, message = "tun2socks> skipped $suppressed lines$details")
                    }
                }
            }.onFailure {
                // Failures after an interrupt, after stop cleared process, or after the child died
                // are expected stream closures and are not reported.
                if (Thread.currentThread().isInterrupted || this.process == null || !proc.isAlive) {
                    return@onFailure
                }
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to read tun2socks logs", it)
            }
        }.also {
            // Daemon threads do not keep the app's process alive if stop is never called.
            it.isDaemon = true
            it.start()
        }
    }

    private fun monitorProcessExit(proc: Process?) {
        proc ?: return
        watcherThread?.interrupt()
        watcherThread = Thread {
            runCatching {
                val exitCode = proc.waitFor()
                // The identity check keeps a watcher from an older run from clearing a newer
                // process.
                if (process === proc) {
                    process = null
                }
                Log.w(TAG, "tun2socks exited with code $exitCode")
                DiagnosticsLogger.log(tag = TAG, message = "tun2socks exited with code $exitCode")
            }.onFailure {
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to wait for tun2socks exit", it)
            }
        }.also {
            it.isDaemon = true
            it.start()
        }
    }

    private fun isCurrentProcessAlive(startedProcess: Process): Boolean {
        // Identity rather than mere liveness, so a handoff for a replaced run stops even while its
        // child is still alive.
        return process === startedProcess && startedProcess.isAlive
    }

    private fun prefixToMask(prefix: Int): String {
        // Kotlin's shl uses only the low 5 bits of the count, so 32 - 0 would shift by 0 and yield
        // all ones; prefix 0 is therefore special-cased.
        if (prefix <= 0) return "0.0.0.0"
        // For prefix 20, -1 shl 12 is 0xFFFFF000, and the bytes taken from high to low give
        // 255.255.240.0.
        val mask = (-1 shl (32 - prefix))
        return (0..3).map { byteIndex ->
            (mask ushr ((3 - byteIndex) * 8)) and 0xFF
        }.joinToString(".")
    }

    private fun redactSensitiveArgs(command: List<String>): String {
        if (command.isEmpty()) return ""
        val out = command.toMutableList()
        var i = 0
        // Stops before the last element, so a trailing flag without a value is left unchanged.
        while (i < out.size - 1) {
            when (out[i]) {
                "--username", "--password" -> {
                    out[i + 1] = "***"
                    // Skips past the value, so a value that happens to equal "--password" is not
                    // treated as a flag.
                    i += 2
                }
                else -> i += 1
            }
        }
        return out.joinToString(" ")
    }

    companion object {
        private const val TAG = "Tun2SocksProcess"
        /**
         * A file name relative to filesDir, not a full path.
         */
        private const val SOCK_PATH = "sock_path"
        private const val BINARY_NAME = "libtun2socks.so"
        private const val SOCKET_WAIT_TIMEOUT_MS = 4_000L
        private const val SOCKET_WAIT_POLL_MS = 100L
        private const val MAX_FD_ATTEMPTS = 10
        private const val FD_RETRY_DELAY_MS = 100L
        private const val LOG_THROTTLE_MS = 120L
        private const val PROCESS_STOP_TIMEOUT_MS = 1500L
        private const val PROCESS_FORCE_STOP_TIMEOUT_MS = 1000L
        private const val THREAD_JOIN_TIMEOUT_MS = 400L
    }
}
