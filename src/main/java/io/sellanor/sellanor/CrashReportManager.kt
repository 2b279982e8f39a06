/*
 * Captures three kinds of failure reports: uncaught fatal crashes, rate-limited non-fatal errors
 * reported by callers, and abrupt terminations, which are detected at startup when the previous
 * session's foreground marker is still set. Each report is written as a text file under
 * filesDir/crash_reports and also queued as a JSON entry under pending_uploads. A background
 * flush, started by install and after each non-fatal report, posts queued entries oldest first to
 * a user-configured endpoint, deletes each one that gets a 2xx answer, and halts at the first
 * other result. install must run first, because it stores the context that reportNonFatalError
 * needs and chains the uncaught-exception handler. File writes share ioLock, flushes are
 * serialized by flushLock, and both report files and queue entries are capped by trimming the
 * oldest.
 */
package io.sellanor.sellanor

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import io.sellanor.sellanor.data.UserPreferences
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object CrashReportManager {
    private const val TAG = "CrashReportManager"
    /**
     * Null until install runs; while it is null, reportNonFatalError returns without doing
     * anything.
     */
    @Volatile
    private var applicationContext: Context? = null
    /**
     * Guards report files and the pending queue so the crash handler and non-fatal worker threads
     * do not interleave their writes.
     */
    private val ioLock = Any()
    /**
     * Makes flushes run one after another, so a later flush lists the directory only after the
     * earlier one has deleted the entries it uploaded.
     */
    private val flushLock = Any()

    /**
     * The handler that was in place before install; the new handler calls it after reporting, so
     * the earlier crash behaviour still happens.
     */
    @Volatile
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Lets install run only once; every later call returns immediately.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Allows at most one non-fatal worker thread at a time; reports that arrive while one runs are
     * dropped, not queued.
     */
    private val nonFatalInFlight = AtomicBoolean(false)
    /**
     * Time of the last accepted non-fatal report. With the 7000 ms interval, after a report
     * accepted at t=10000 a call at 16999 is dropped and one at 17000 passes.
     */
    @Volatile private var lastNonFatalReportedAt: Long = 0L

    fun install(context: Context) {
        if (!installed.compareAndSet(false, true)) return

        val appContext = context.applicationContext
        applicationContext = appContext
        // A failure to read the marker counts as no previous session, so startup never fails on
        // it.
        val hadActiveForegroundSession = runCatching {
            UserPreferences.getAppForegroundMarker(appContext)
        }.getOrDefault(false)
        if (hadActiveForegroundSession) {
            // Cleared before the report is built, so the next start does not report this same
            // session again.
            runCatching { UserPreferences.saveAppForegroundMarker(appContext, false) }
            handleAbruptTermination(appContext)
        }
        // Read before it is replaced, so the new handler can delegate to it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Runs on the crashing thread: it saves and queues the report, logs it, then hands off.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleFatalCrash(appContext, thread, throwable)
            val delegate = previousHandler
            if (delegate != null) {
                delegate.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler the process ends here with exit code 10.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
        // Uploads entries queued in earlier runs, plus any abrupt-termination entry queued just
        // above, without blocking the caller on network.
        flushPendingUploadsAsync(appContext)
    }

    /**
     * Checks happen in order: context, interval, then in-flight flag. The timestamp moves only
     * after the flag is claimed, so calls dropped while a report is in flight do not push back the
     * window.
     */
    fun reportNonFatalError(tag: String, message: String, error: Throwable?) {
        val appContext = applicationContext ?: return
        val now = System.currentTimeMillis()
        if (now - lastNonFatalReportedAt < NON_FATAL_MIN_INTERVAL_MS) return
        if (!nonFatalInFlight.compareAndSet(false, true)) return
        lastNonFatalReportedAt = now
        Thread {
            try {
                // Names have one-second resolution, which the 7000 ms interval keeps unique for
                // this prefix.
                val filename = "error_${fileTimestamp(now)}.txt"
                val report = buildNonFatalReport(
                    context = appContext,
                    tag = tag,
                    message = message,
                    error = error
                )
                // A failed save is swallowed; the report is still queued for upload below.
                synchronized(ioLock) {
                    runCatching {
                        saveReport(
                            directory = File(appContext.filesDir, "crash_reports"),
                            fileName = filename,
                            report = report,
                            latestAlias = "latest_error.txt",
                            prefix = "error_"
                        )
                    }
                }
                queuePendingUpload(appContext, filename, report, "non_fatal_error")
                flushPendingUploadsAsync(appContext)
            } finally {
                // Released in finally, so a failure while building or saving cannot leave later
                // reports blocked forever.
                nonFatalInFlight.set(false)
            }
        }.start()
    }

    /**
     * Runs on the thread calling install. Its log tail comes from diagnostics.log on disk, whereas
     * the other two reports use DiagnosticsLogger.formattedLog().
     */
    private fun handleAbruptTermination(context: Context) {
        val filename = "abrupt_${fileTimestamp(System.currentTimeMillis())}.txt"
        val report = buildAbruptTerminationReport(context)
        synchronized(ioLock) {
            runCatching {
                saveReport(
                    directory = File(context.filesDir, "crash_reports"),
                    fileName = filename,
                    report = report,
                    latestAlias = "latest_abrupt.txt",
                    prefix = "abrupt_"
                )
            }
        }
        queuePendingUpload(context, filename, report, "abrupt_termination")
    }

    /**
     * Runs before the previous handler is called. The save and the log calls are each wrapped in
     * runCatching, so failures there are swallowed before the handoff.
     */
    private fun handleFatalCrash(
        context: Context,
        thread: Thread,
        error: Throwable
    ) {
        val filename = "crash_${fileTimestamp(System.currentTimeMillis())}.txt"
        val report = buildCrashReport(
            context = context,
            thread = thread,
            error = error
        )
        // Holds a path only if saveReport returned a file; if it stays empty, the second log
        // message below is chosen.
        val crashFilePaths = mutableListOf<String>()

        synchronized(ioLock) {
            runCatching {
                saveReport(
                    directory = File(context.filesDir, "crash_reports"),
                    fileName = filename,
                    report = report,
                    latestAlias = "latest_crash.txt",
                    prefix = "crash_"
                )?.also { crashFilePaths += it.absolutePath }
            }
        }
        // Sent by the flush at the next start.
        queuePendingUpload(context, filename, report, "fatal_crash")

        if (crashFilePaths.isNotEmpty()) {
            runCatching {
                DiagnosticsLogger.log(
                    level = LogLevel.ERROR,
                    tag = TAG,
                    message = "Fatal crash report saved to: ${crashFilePaths.joinToString(" | ")}",
                    throwable = error
                )
            }
        } else {
            runCatching {
                DiagnosticsLogger.log(
                    level = LogLevel.ERROR,
                    tag = TAG,
                    message = "Fatal crash captured but report file was not written",
                    throwable = error
                )
            }
        }
    }

    /**
     * Returns null when the directory cannot be created or the main write fails. A failed write to
     * the latest alias is ignored, and trimming always follows a successful main write.
     */
    private fun saveReport(
        directory: File,
        fileName: String,
        report: String,
        latestAlias: String,
        prefix: String
    ): File? {
        runCatching { directory.mkdirs() }
        if (!directory.exists() || !directory.isDirectory) return null

        val file = File(directory, fileName)
        runCatching { file.writeText(report) }.onFailure { return null }
        // Overwritten by each report. Its name does not start with the prefix (latest_crash.txt
        // against crash_), so trimming never deletes it.
        runCatching { File(directory, latestAlias).writeText(report) }
        trimOldReports(directory, prefix)
        return file
    }

    /**
     * Keeps the MAX_REPORT_FILES newest files for each prefix by modification time; with 23 crash_
     * files, the 3 oldest are deleted. error_ files do not count toward the crash_ cap. A null
     * listing ends the method.
     */
    private fun trimOldReports(directory: File, prefix: String) {
        val files = directory.listFiles { file ->
            file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".txt")
        } ?: return

        files
            .sortedByDescending { it.lastModified() }
            .drop(MAX_REPORT_FILES)
            .forEach { runCatching { it.delete() } }
    }

    private fun buildCrashReport(
        context: Context,
        thread: Thread,
        error: Throwable
    ): String {
        // If package info cannot be read, both version fields print "unknown".
        val packageInfo = readPackageInfo(context)
        val versionName = packageInfo?.versionName ?: "unknown"
        val versionCode = packageInfo?.let(::readVersionCode) ?: "unknown"
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between the crash thread and worker threads.
        val generatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())

        return buildString {
            appendLine("Sellanor Crash Report")
            appendLine("generatedAt=$generatedAt")
            appendLine("packageName=${context.packageName}")
            appendLine("versionName=$versionName")
            appendLine("versionCode=$versionCode")
            appendLine("pid=${Process.myPid()}")
            appendLine("thread=${thread.name} (${thread.id})")
            appendLine("androidVersion=${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("brand=${Build.BRAND}")
            appendLine("fingerprint=${Build.FINGERPRINT}")
            appendLine()
            appendLine("exception=${error.javaClass.name}: ${error.message ?: "no message"}")
            appendLine()
            appendLine("stacktrace:")
            appendLine(error.stackTraceToString())
            appendLine()
            appendLine("diagnostics_tail:")
            appendLine(DiagnosticsLogger.formattedLog())
        }
    }

    /**
     * Same header as the crash report but with tag and message. The exception and stack trace
     * sections appear only when error is non-null.
     */
    private fun buildNonFatalReport(
        context: Context,
        tag: String,
        message: String,
        error: Throwable?
    ): String {
        val packageInfo = readPackageInfo(context)
        val versionName = packageInfo?.versionName ?: "unknown"
        val versionCode = packageInfo?.let(::readVersionCode) ?: "unknown"
        val generatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())

        return buildString {
            appendLine("Sellanor Error Report")
            appendLine("generatedAt=$generatedAt")
            appendLine("packageName=${context.packageName}")
            appendLine("versionName=$versionName")
            appendLine("versionCode=$versionCode")
            appendLine("pid=${Process.myPid()}")
            appendLine("tag=$tag")
            appendLine("message=$message")
            appendLine("androidVersion=${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            if (error != null) {
                appendLine()
                appendLine("exception=${error.javaClass.name}: ${error.message ?: "no message"}")
                appendLine()
                appendLine("stacktrace:")
                appendLine(error.stackTraceToString())
            }
            appendLine()
            appendLine("diagnostics_tail:")
            appendLine(DiagnosticsLogger.formattedLog())
        }
    }

    private fun buildAbruptTerminationReport(context: Context): String {
        val packageInfo = readPackageInfo(context)
        val versionName = packageInfo?.versionName ?: "unknown"
        val versionCode = packageInfo?.let(::readVersionCode) ?: "unknown"
        val generatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())
        // Read before the report is built; the text holds whatever the previous process left in
        // the log file.
        val diagnosticsTail = readDiagnosticsTailFromDisk(context)

        return buildString {
            appendLine("Sellanor Abrupt Termination Report")
            appendLine("generatedAt=$generatedAt")
            appendLine("packageName=${context.packageName}")
            appendLine("versionName=$versionName")
            appendLine("versionCode=$versionCode")
            appendLine("pid=${Process.myPid()}")
            appendLine("androidVersion=${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine()
            appendLine("message=Previous foreground session terminated unexpectedly")
            appendLine()
            appendLine("diagnostics_tail:")
            appendLine(diagnosticsTail)
        }
    }

    private fun readDiagnosticsTailFromDisk(context: Context): String {
        val logFile = File(context.filesDir, "diagnostics.log")
        val lines = runCatching { logFile.readLines() }.getOrDefault(emptyList())
        if (lines.isEmpty()) return "No logs yet"
        return lines.takeLast(200).joinToString(separator = "\n")
    }

    /**
     * Reports its result as a status string instead of throwing: "disabled", "missing_url",
     * "bad_url", "ok:<code>" for 2xx, "http:<code>" otherwise, or "failed:<ExceptionClass>". Only
     * "ok:" lets the flush delete an entry.
     */
    private fun uploadReportIfConfigured(
        context: Context,
        fileName: String,
        report: String,
        event: String
    ): String {
        val enabled = runCatching { UserPreferences.isCrashUploadEnabled(context) }.getOrDefault(false)
        if (!enabled) return "disabled"

        val rawEndpoint = runCatching { UserPreferences.getCrashUploadUrl(context) }
            .getOrNull()
            .orEmpty()
            .trim()
        if (rawEndpoint.isBlank()) return "missing_url"

        val endpoint = normalizeEndpoint(rawEndpoint)
        val endpointUrl = runCatching { URL(endpoint) }.getOrNull() ?: return "bad_url"

        // The tunnel password is fetched only for tunnel hosts. When the fetch fails it is null,
        // and then no password headers are sent and no cookie priming happens.
        val localTunnelPassword = if (isLocalTunnelEndpoint(endpointUrl)) {
            fetchLocalTunnelPassword()
        } else {
            null
        }

        val result = runCatching {
            val payload = JSONObject().apply {
                put("event", event)
                put("packageName", context.packageName)
                put("filename", fileName)
                // This is the upload time in milliseconds, not the time the report was written.
                put("generatedAt", System.currentTimeMillis())
                put("report", report)
            }
            val payloadBytes = payload.toString().toByteArray(Charsets.UTF_8)
            // A null cookie does not stop the upload; the POST goes ahead with only the headers it
            // has.
            val localTunnelCookie = localTunnelPassword?.let { password ->
                primeLocalTunnelSession(endpointUrl, password)
            }

            val connection = FirebasePerfUrlConnection.instrument(
                endpointUrl.openConnection()
            ) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")
            connection.setRequestProperty("X-Sellanor-Crash", "1")
            applyLocalTunnelAuthHeaders(connection, localTunnelPassword, localTunnelCookie)

            // disconnect sits in finally, so the connection is released even when writing or
            // reading the status throws. A thrown error becomes "failed:..." below.
            val code = try {
                connection.outputStream.use { stream ->
                    stream.write(payloadBytes)
                }

                connection.responseCode
            } finally {
                connection.disconnect()
            }
            // 204 gives "ok:204", 302 gives "http:302".
            val prefix = if (code in 200..299) "ok" else "http"
            "$prefix:$code"
        }

        return result.getOrElse { error -> "failed:${error.javaClass.simpleName}" }
    }

    /**
     * Matches host suffixes case-insensitively. The leading dot means a bare "loca.lt" host does
     * not match.
     */
    private fun isLocalTunnelEndpoint(url: URL): Boolean {
        val host = url.host
        return host.endsWith(".loca.lt", ignoreCase = true) ||
            host.endsWith(".localtunnel.me", ignoreCase = true)
    }

    /**
     * GETs a fixed URL and uses the trimmed body as the password. A blank body or any error,
     * including a non-2xx status that makes inputStream throw, gives null.
     */
    private fun fetchLocalTunnelPassword(): String? = runCatching {
        val passwordUrl = URL(LOCALTUNNEL_PASSWORD_URL)
        val connection = FirebasePerfUrlConnection.instrument(
            passwordUrl.openConnection()
        ) as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "text/plain, */*")

        val password = try {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
        password.trim().takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * The base URL keeps only scheme and host, so path, port and query are dropped. It tries a GET
     * with password headers first and, only if that yields no cookie, a form POST; it returns the
     * session cookie or null.
     */
    private fun primeLocalTunnelSession(endpointUrl: URL, password: String): String? {
        val baseUrl = "${endpointUrl.protocol}://${endpointUrl.host}/"

        val getResult = runCatching {
            val connection = FirebasePerfUrlConnection.instrument(
                URL(baseUrl).openConnection()
            ) as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
            applyLocalTunnelAuthHeaders(connection, password = password, cookie = null)
            // Reading the header fields sends the request; the input stream is then closed only to
            // release the response.
            val cookie = sessionCookie(connection)
            runCatching { connection.inputStream.close() }
            connection.disconnect()
            cookie
        }.getOrNull()
        if (!getResult.isNullOrBlank()) return getResult

        return runCatching {
            // Form-encodes the password, for example turning spaces into "+".
            val encodedPassword = URLEncoder.encode(password, Charsets.UTF_8.name())
            val formPayload = "password=$encodedPassword".toByteArray(Charsets.UTF_8)
            val connection = FirebasePerfUrlConnection.instrument(
                URL(baseUrl).openConnection()
            ) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            applyLocalTunnelAuthHeaders(connection, password = password, cookie = null)
            try {
                connection.outputStream.use { stream ->
                    stream.write(formPayload)
                }
                val cookie = sessionCookie(connection)
                runCatching { connection.inputStream.close() }
                cookie
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Cuts each Set-Cookie to its name=value part and joins them, so "a=1; Path=/" and "b=2;
     * HttpOnly" give "a=1; b=2". If the header is missing or all parts are blank, the result is
     * null.
     */
    private fun sessionCookie(connection: HttpURLConnection): String? =
        connection.headerFields["Set-Cookie"]
            ?.map { it.substringBefore(';').trim() }
            ?.filter { it.isNotBlank() }
            ?.joinToString("; ")
            ?.takeIf { it.isNotBlank() }

    /**
     * The reminder-bypass header is always sent in two casings. With a password, four password
     * headers are added plus one Cookie header. Without one, only a non-blank session cookie is
     * sent.
     */
    private fun applyLocalTunnelAuthHeaders(
        connection: HttpURLConnection,
        password: String?,
        cookie: String?
    ) {
        connection.setRequestProperty("Bypass-Tunnel-Reminder", "true")
        connection.setRequestProperty("bypass-tunnel-reminder", "true")

        if (!password.isNullOrBlank()) {
            connection.setRequestProperty("X-LT-Password", password)
            connection.setRequestProperty("x-lt-password", password)
            connection.setRequestProperty("Tunnel-Password", password)
            connection.setRequestProperty("x-tunnel-password", password)
            val cookieValue = listOf(
                "tunnel_password=$password",
                "lt_tunnel_password=$password",
                "password=$password"
            ).joinToString("; ")
            // With password p and cookie "a=1" this gives "tunnel_password=p;
            // lt_tunnel_password=p; password=p; a=1". The session cookie comes last, and a null
            // one is left out.
            val finalCookie = listOfNotNull(cookieValue, cookie)
                .joinToString("; ")
                .takeIf { it.isNotBlank() }
            if (!finalCookie.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", finalCookie)
            }
        } else if (!cookie.isNullOrBlank()) {
            connection.setRequestProperty("Cookie", cookie)
        }
    }

    /**
     * Writes "<millis>_<event>_<fileName>.json" under ioLock and then trims the queue. Any failure
     * is swallowed, so the report stays only in its text file.
     */
    private fun queuePendingUpload(
        context: Context,
        fileName: String,
        report: String,
        event: String
    ) {
        synchronized(ioLock) {
            runCatching {
                val pendingDir = File(context.filesDir, "crash_reports/pending_uploads")
                pendingDir.mkdirs()
                val entry = File(
                    pendingDir,
                    "${System.currentTimeMillis()}_${event}_$fileName.json"
                )
                val payload = JSONObject().apply {
                    put("event", event)
                    put("filename", fileName)
                    put("report", report)
                    put("queuedAt", System.currentTimeMillis())
                }
                entry.writeText(payload.toString())
                trimPendingUploads(pendingDir)
            }
        }
    }

    /**
     * Keeps the MAX_PENDING_UPLOADS newest entries. The entry just written has the newest time and
     * survives, while with 61 entries the oldest is deleted even if it was never uploaded.
     */
    private fun trimPendingUploads(directory: File) {
        val files = directory.listFiles { file ->
            file.isFile && file.name.endsWith(".json")
        } ?: return
        files
            .sortedByDescending { it.lastModified() }
            .drop(MAX_PENDING_UPLOADS)
            .forEach { runCatching { it.delete() } }
    }

    /**
     * Starts a new thread on each call. A thread that finds another flush running waits on
     * flushLock, and any error ends that flush silently.
     */
    private fun flushPendingUploadsAsync(context: Context) {
        Thread {
            runCatching { synchronized(flushLock) { flushPendingUploads(context) } }
        }.start()
    }

    /**
     * Handles entries oldest first. Entries that cannot be parsed, or whose report is blank, are
     * deleted without an upload. A missing event or filename falls back to a default.
     */
    private fun flushPendingUploads(context: Context) {
        val pendingDir = File(context.filesDir, "crash_reports/pending_uploads")
        val files = pendingDir.listFiles { file ->
            file.isFile && file.name.endsWith(".json")
        } ?: return

        files
            .sortedBy { it.lastModified() }
            .forEach { file ->
                val payload = runCatching { JSONObject(file.readText()) }.getOrNull() ?: run {
                    runCatching { file.delete() }
                    return@forEach
                }
                val event = payload.optString("event", "unknown_event")
                val filename = payload.optString("filename", "report.txt")
                val report = payload.optString("report", "")
                if (report.isBlank()) {
                    runCatching { file.delete() }
                    return@forEach
                }

                val result = uploadReportIfConfigured(
                    context = context,
                    fileName = filename,
                    report = report,
                    event = event
                )
                if (result.startsWith("ok:")) {
                    runCatching { file.delete() }
                } else {
                    // Stop flushing after the first failed upload.
                    return
                }
            }
    }

    private fun normalizeEndpoint(raw: String): String {
        return when {
            raw.startsWith("http://", ignoreCase = true) -> raw
            raw.startsWith("https://", ignoreCase = true) -> raw
            else -> "http://$raw"
        }
    }

    /**
     * Uses the flags overload on API 33 and above and the int overload below it. Any failure gives
     * null, which the report builders print as "unknown".
     */
    private fun readPackageInfo(context: Context): PackageInfo? {
        val pm = context.packageManager
        return runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, 0)
            }
        }.getOrNull()
    }

    /**
     * longVersionCode exists only from API 28; older devices use the int field.
     */
    private fun readVersionCode(packageInfo: PackageInfo): String = if (Build.VERSION.SDK_INT >= 28) {
        packageInfo.longVersionCode.toString()
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toString()
    }

    /**
     * Second resolution in the device's default time zone, for example
     * "crash_yyyyMMdd_HHmmss.txt".
     */
    private fun fileTimestamp(timeMillis: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timeMillis))

    /**
     * Applies to each prefix separately, so crash, error and abrupt files are each capped at 20.
     */
    private const val MAX_REPORT_FILES = 20
    private const val MAX_PENDING_UPLOADS = 60
    /**
     * Each connection gets these limits on its own; an upload to a tunnel host can open up to four
     * connections (password, GET, POST, upload).
     */
    private const val CONNECT_TIMEOUT_MS = 7000
    private const val READ_TIMEOUT_MS = 7000
    private const val NON_FATAL_MIN_INTERVAL_MS = 7000L
    private const val LOCALTUNNEL_PASSWORD_URL = "https://loca.lt/mytunnelpassword"
}
