/*
 * Keeps a bounded diagnostics log, held in memory as an observable StateFlow and mirrored to one
 * line per entry in a file in app storage. init restores the newest saved entries from that file.
 * Until init runs, log still updates memory and logcat but writes nothing to disk. Each log call
 * is first filtered by the current mode. It then goes to memory, logcat and the file, and errors
 * are also passed on as non-fatal crash reports. All file access is serialized on one lock.
 */
package io.sellanor.sellanor

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object DiagnosticsLogger {
    private const val MAX_ENTRIES = 200
    /**
     * Once appending pushes the file past 512 KiB, trimFile cuts it to roughly the last 320 KiB,
     * so trims happen in batches rather than on every write.
     */
    private const val MAX_FILE_BYTES = 512 * 1024L
    private const val FILE_TRIM_TARGET_BYTES = 320 * 1024L
    private val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries

    private val ioLock = Any()
    @Volatile
    private var logFile: File? = null

    @Volatile
    private var mode: TunnelLogMode = TunnelLogMode.WARN_AND_ERROR

    fun init(context: Context) {
        synchronized(ioLock) {
            val file = File(context.applicationContext.filesDir, "diagnostics.log")
            logFile = file
            // A missing or unreadable file yields an empty list and leaves the in-memory entries
            // untouched; lines that fail to decode are dropped.
            val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
            if (lines.isNotEmpty()) {
                _entries.value = lines
                    .takeLast(MAX_ENTRIES)
                    .mapNotNull(::decodeEntry)
            }
        }
    }
    
    fun log(
        level: LogLevel = LogLevel.INFO,
        tag: String,
        message: String,
        throwable: Throwable? = null
    ) {
        if (!shouldWrite(level)) return
        val messageWithError = if (throwable != null) {
            "$message (${throwable.localizedMessage ?: throwable.javaClass.simpleName})"
        } else {
            message
        }
        val entry = LogEntry(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = messageWithError
        )
        
        // Keeps only the newest MAX_ENTRIES; update retries the lambda if another thread changed
        // the list meanwhile, so concurrent entries are not lost.
        _entries.update { it.plus(entry).takeLast(MAX_ENTRIES) }
        
        // Также в системный logcat
        when (level) {
            LogLevel.INFO -> Log.i(tag, messageWithError, throwable)
            LogLevel.WARN -> Log.w(tag, messageWithError, throwable)
            LogLevel.ERROR -> Log.e(tag, messageWithError, throwable)
        }
        appendToDisk(entry)

        if (level == LogLevel.ERROR) {
            CrashReportManager.reportNonFatalError(
                tag = tag,
                message = messageWithError,
                error = throwable
            )
        }
    }
    
    fun setMode(mode: TunnelLogMode) {
        this.mode = mode
    }

    fun currentMode(): TunnelLogMode = mode

    fun clear() {
        _entries.value = emptyList()
        synchronized(ioLock) {
            runCatching { logFile?.writeText("") }
        }
    }
    
    fun formattedLog(): String {
        val current = _entries.value
        if (current.isEmpty()) return "No logs yet"
        return current.joinToString(separator = "\n") { entry ->
            entry.asDisplayString(formatter)
        }
    }

    private fun appendToDisk(entry: LogEntry) {
        val file = logFile ?: return
        synchronized(ioLock) {
            runCatching {
                file.parentFile?.mkdirs()
                file.appendText(encodeEntry(entry) + "\n")
                if (file.length() > MAX_FILE_BYTES) {
                    trimFile(file)
                }
            }
        }
    }

    /**
     * For example, WARN_AND_ERROR passes WARN and ERROR but drops INFO; the check runs first, so a
     * filtered call touches neither memory, logcat nor disk.
     */
    private fun shouldWrite(level: LogLevel): Boolean {
        return when (mode) {
            TunnelLogMode.ERRORS_ONLY -> level == LogLevel.ERROR
            TunnelLogMode.WARN_AND_ERROR -> level != LogLevel.INFO
            TunnelLogMode.ALL -> true
        }
    }

    private fun trimFile(file: File) {
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return
        if (bytes.size <= FILE_TRIM_TARGET_BYTES) return
        // Example: a 530,000-byte file is kept from byte 530000 - 327680 = 202320, leaving its
        // last 327,680 bytes.
        val keepFrom = (bytes.size - FILE_TRIM_TARGET_BYTES.toInt()).coerceAtLeast(0)
        val kept = bytes.copyOfRange(keepFrom, bytes.size)
        // The cut may land mid-line or mid-character, so everything up to the first newline is
        // discarded; with no newline at all the file becomes empty.
        val normalized = kept.toString(Charsets.UTF_8).substringAfter('\n', "")
        runCatching { file.writeText(normalized) }
    }

    private fun encodeEntry(entry: LogEntry): String {
        // Line breaks are flattened so each entry stays on one file line, which the readLines call
        // in init relies on.
        val safeMessage = entry.message.replace('\n', ' ').replace('\r', ' ')
        return "${entry.timestamp}|${entry.level.name}|${entry.tag}|$safeMessage"
    }

    private fun decodeEntry(line: String): LogEntry? {
        // The limit of 4 lets the message itself contain pipes; malformed lines return null and
        // are skipped.
        val parts = line.split("|", limit = 4)
        if (parts.size != 4) return null
        val ts = parts[0].toLongOrNull() ?: return null
        val level = runCatching { LogLevel.valueOf(parts[1]) }.getOrNull() ?: return null
        return LogEntry(timestamp = ts, level = level, tag = parts[2], message = parts[3])
    }
}
