/*
 * Decides whether the installed app should be updated by fetching a JSON manifest from a
 * build-time URL and comparing its version with the installed package. It can then download the
 * APK, check it and hand it to the system installer. check runs on the IO dispatcher: it rewrites
 * Drive links, fetches with caching disabled, reads the manifest through lenient key lookups and
 * maps the comparison to a ForcedUpdateCheckResult. downloadAndInstallApk needs the
 * unknown-sources permission first. It then downloads into the cache through a longer-timeout
 * client that follows up to two Drive HTML confirmation pages, and launches the installer only
 * after the package name matches and the signing digests overlap. The only mutable state is the
 * timestamp that throttles logging of transient manifest fetch failures.
 */
package io.sellanor.sellanor

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64

import androidx.core.content.FileProvider

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import io.sellanor.sellanor.network.HttpClientProvider

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object ForcedUpdateGate {
    private const val TAG = "ForcedUpdateGate"
    /**
     * Equals 5 * 60 * 1000 = 300000 ms. A transient failure that comes within this window of the
     * last logged one is not logged.
     */
    private const val TRANSIENT_FETCH_LOG_COOLDOWN_MS = 5 * 60 * 1000L

    /**
     * Built from the shared client on first use, so a manifest check alone never creates it.
     * newBuilder keeps the shared client's settings but lengthens the timeouts: a stalled read
     * fails after 3 minutes, and a whole download may take up to 15.
     */
    private val apkDownloadClient: OkHttpClient by lazy {
        HttpClientProvider.client()
            .newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.MINUTES)
            .writeTimeout(3, TimeUnit.MINUTES)
            .callTimeout(15, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Read and written inside synchronized(ForcedUpdateGate) in logManifestFetchFailure. Because
     * it starts at 0, now minus this value exceeds the cooldown on the first transient failure, so
     * that failure is logged.
     */
    @Volatile
    private var lastTransientFetchLogAt: Long = 0L

    /**
     * Matches a full Drive link that has /uc or /download and a confirm= parameter. The excluded
     * quote, angle-bracket and whitespace characters end the match at the edge of the attribute
     * value.
     */
    private val DRIVE_CONFIRM_ABSOLUTE_URL_REGEX =
        Regex(
            """(?i)(https://(?:drive\.google\.com|drive\.usercontent\.google\.com)[^"'<\s]*?(?:/uc|/download)[^"'<\s]*?\bconfirm=[^"'<\s]*)""",
        )

    /**
     * Fallback for root-relative /uc or /download links carrying confirm=. The match is later
     * placed onto the scheme and host of the page that contained it.
     */
    private val DRIVE_CONFIRM_RELATIVE_URL_REGEX =
        Regex(
            """(?i)(/(?:uc|download)[^"'<\s]*?\bconfirm=[^"'<\s]*)""",
        )

    /**
     * Captures the action of the form whose id is download-form. It matches only when id appears
     * before action inside the tag.
     */
    private val DRIVE_DOWNLOAD_FORM_ACTION_REGEX =
        Regex(
            """(?i)<form[^>]*\bid\s*=\s*["']download-form["'][^>]*\baction\s*=\s*["']([^"']+)["']""",
        )

    /**
     * Captures the name and value of hidden inputs. The attributes must appear in the order type,
     * name, value, and the s flag lets a tag span several lines.
     */
    private val DRIVE_HIDDEN_INPUT_REGEX =
        Regex(
            """(?is)<input[^>]*\btype\s*=\s*["']hidden["'][^>]*\bname\s*=\s*["']([^"']+)["'][^>]*\bvalue\s*=\s*["']([^"']*)["'][^>]*>""",
        )

    /**
     * Returns false only when the URL is empty or all whitespace, which is the same case in which
     * check returns Skipped.
     */
    fun isConfigured(): Boolean =
        BuildConfig.FORCED_UPDATE_MANIFEST_URL.trim().isNotEmpty()

    /**
     * Checked first by downloadAndInstallApk, which returns UnknownSourcesPermissionRequired
     * without downloading when this is false.
     */
    fun canInstallFromUnknownSources(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Errors from building the request, fetching it or parsing the body become Failed, carrying
     * the exception's message or its class name when the message is null. The installed-package
     * lookups after parsing are not wrapped, so their exceptions propagate to the caller.
     */
    suspend fun check(context: Context): ForcedUpdateCheckResult =
        withContext(Dispatchers.IO) {
            val manifestUrl = BuildConfig.FORCED_UPDATE_MANIFEST_URL.trim()
            if (manifestUrl.isBlank()) return@withContext ForcedUpdateCheckResult.Skipped

            // A Drive share link is rewritten to the direct uc download form, so the response is
            // the file itself. Any other URL passes through unchanged.
            val requestedManifestUrl = normalizeGoogleDriveDownloadUrl(manifestUrl)
            // Request.Builder.url throws on a malformed URL, so building the request is wrapped to
            // turn that into Failed.
            val request =
                runCatching {
                    // Caching is turned off both through CacheControl and through a raw header, so
                    // each check goes to the server instead of being answered from an OkHttp
                    // cache.
                    Request
                        .Builder()
                        .url(requestedManifestUrl)
                        .cacheControl(
                            CacheControl
                                .Builder()
                                .noCache()
                                .noStore()
                                .build(),
                        ).header("Cache-Control", "no-cache")
                        .get()
                        .build()
                }.getOrElse { throwable ->
                    DiagnosticsLogger.log(LogLevel.WARN, TAG, "Invalid update manifest URL", throwable)
                    return@withContext ForcedUpdateCheckResult.Failed(
                        throwable.localizedMessage ?: throwable.javaClass.simpleName,
                    )
                }

            val body =
                try {
                    // A non-2xx status is thrown here so it reaches the same catch and logging
                    // path as network errors. A missing body yields "", which then fails in
                    // parseManifest.
                    FirebasePerfOkHttpClient
                        .execute(HttpClientProvider.client().newCall(request))
                        .use { response ->
                            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                            // Reading the body inside use closes the response even when string()
                            // throws.
                            response.body?.string().orEmpty()
                        }
                } catch (throwable: Throwable) {
                    // Transient network errors are logged at most once per cooldown window, while
                    // other errors are logged every time.
                    logManifestFetchFailure(throwable)
                    return@withContext ForcedUpdateCheckResult.Failed(
                        throwable.localizedMessage ?: throwable.javaClass.simpleName,
                    )
                }

            // parseManifest throws JSONException for malformed JSON and IllegalArgumentException
            // for a missing or invalid version code or link; both end as Failed with that message.
            val manifest =
                runCatching { parseManifest(body) }
                    .getOrElse { throwable ->
                        DiagnosticsLogger.log(LogLevel.WARN, TAG, "Update manifest parse failed", throwable)
                        return@withContext ForcedUpdateCheckResult.Failed(
                            throwable.localizedMessage ?: throwable.javaClass.simpleName,
                        )
                    }

            val currentVersionCode = readInstalledVersionCode(context)
            val currentVersionName = readInstalledVersionName(context)
            // optStringTrimmed already returns null for a blank versionName. orEmpty turns that
            // into "", which selects the version-code comparison below.
            val targetVersionName = manifest.versionName?.trim().orEmpty()
            // When the manifest names a version, the installed name is compared with it part by
            // part, numerically, and only an older installed name counts as an update. Only when
            // versionName is absent or blank are the version codes compared numerically.
            val hasNewerVersion =
                if (targetVersionName.isNotEmpty()) {
                    compareVersionNames(currentVersionName, targetVersionName) < 0
                } else {
                    // Example: installed code 41 against minVersionCode 42 gives 41 < 42, so an
                    // update is reported. Installed code 42 does not.
                    currentVersionCode < manifest.minVersionCode
                }
            if (hasNewerVersion) {
                DiagnosticsLogger.log(
                    tag = TAG,
                    message =
                        "Update available: " +
                            "installedVersionName=$currentVersionName " +
                            "targetVersionName=$targetVersionName " +
                            "installedVersionCode=$currentVersionCode " +
                            "targetVersionCode=${manifest.minVersionCode} " +
                            "required=${manifest.isRequired}",
                )
                // parseManifest defaults isRequired to true, so a manifest with no recognisable
                // required flag produces Required.
                if (manifest.isRequired) {
                    ForcedUpdateCheckResult.Required(manifest)
                } else {
                    ForcedUpdateCheckResult.Optional(manifest)
                }
            } else {
                ForcedUpdateCheckResult.UpToDate
            }
        }

    /**
     * Only the digit runs of each name are compared, so letters and separators are ignored. For
     * example, "1.2.10-beta" gives [1, 2, 10] and "1.2.9" gives [1, 2, 9], so the first is newer
     * at the third part. Missing parts count as 0, so "1.2" equals "1.2.0". The result is negative
     * when left is older.
     */
    private fun compareVersionNames(
        left: String,
        right: String,
    ): Int {
        // A digit run too long for Long becomes 0 through toLongOrNull.
        val leftParts = Regex("\\d+").findAll(left).map { it.value.toLongOrNull() ?: 0L }.toList()
        val rightParts = Regex("\\d+").findAll(right).map { it.value.toLongOrNull() ?: 0L }.toList()
        for (i in 0 until maxOf(leftParts.size, rightParts.size)) {
            val cmp = leftParts.getOrElse(i) { 0L }.compareTo(rightParts.getOrElse(i) { 0L })
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * Non-transient errors are logged at WARN every time. Transient ones are logged at INFO, and
     * only when at least five minutes have passed since the last logged transient failure.
     */
    internal fun logManifestFetchFailure(error: Throwable) {
        if (!isTransientNetworkError(error)) {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Update manifest fetch failed", error)
            return
        }

        val now = System.currentTimeMillis()
        val shouldLog =
            synchronized(ForcedUpdateGate) {
                if (now - lastTransientFetchLogAt < TRANSIENT_FETCH_LOG_COOLDOWN_MS) {
                    false
                } else {
                    lastTransientFetchLogAt = now
                    true
                }
            }
        if (shouldLog) {
            DiagnosticsLogger.log(
                LogLevel.INFO,
                TAG,
                "Update manifest fetch failed (transient network issue; suppressing repeats for 5m)",
                error,
            )
        }
    }

    /**
     * Matches lowercase phrases from connection and DNS error messages. A null, empty or
     * whitespace-only reason is never transient. It works on text alone, so a message kept from an
     * earlier Failed result can be classified without its exception.
     */
    fun isLikelyTransientFailureReason(reason: String?): Boolean {
        val normalized = reason?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (normalized.isBlank()) return false
        return normalized.contains("timeout") ||
            normalized.contains("timed out") ||
            normalized.contains("failed to connect") ||
            normalized.contains("unable to resolve host") ||
            normalized.contains("no address associated with hostname") ||
            normalized.contains("returned no addresses") ||
            normalized.contains("network is unreachable") ||
            normalized.contains("enetunreach")
    }

    /**
     * Walks the cause chain starting at the error itself, and any transient link makes the whole
     * error transient. SocketTimeoutException is itself an InterruptedIOException, while its
     * subclass EOFException, a stream that ended early, is excluded from the
     * InterruptedIOException case. Exceptions of any other type are judged by their message text.
     */
    private fun isTransientNetworkError(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.any { cause ->
            when (cause) {
                is SocketTimeoutException,
                is UnknownHostException,
                is ConnectException,
                -> true
                is InterruptedIOException -> cause !is EOFException
                else -> isLikelyTransientFailureReason(cause.localizedMessage)
            }
        }

    /**
     * Drive links are rewritten to the viewer page rather than the download form, while other URLs
     * open as given. Returns false after logging when startActivity throws, for example because no
     * app handles the URL.
     */
    fun openUpdateLink(
        context: Context,
        url: String,
    ): Boolean {
        val resolvedUrl = normalizeGoogleDriveOpenUrl(url)
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl)).apply {
                // NEW_TASK lets the intent start from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        return runCatching { context.startActivity(intent) }
            .onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to open update link", throwable)
            }.isSuccess
    }

    /**
     * Each step returns early on failure, in this order: permission, download, package-name check,
     * signing check, installer launch. A signing-key mismatch gets its own UninstallRequired
     * result instead of Failed.
     */
    suspend fun downloadAndInstallApk(
        context: Context,
        info: ForcedUpdateInfo,
    ): ForcedUpdateInstallResult {
        if (!canInstallFromUnknownSources(context)) {
            return ForcedUpdateInstallResult.UnknownSourcesPermissionRequired
        }

        val apkFile =
            withContext(Dispatchers.IO) {
                // The Result is built on the IO dispatcher, and getOrElse then runs back in the
                // caller's context, where its return exits this function.
                runCatching {
                    downloadApkToCache(context, info)
                }
            }.getOrElse { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Direct APK download failed", throwable)
                return ForcedUpdateInstallResult.Failed(
                    throwable.localizedMessage ?: throwable.javaClass.simpleName,
                )
            }

        // A null from the package manager and any exception both become null here, and both are
        // reported as the same parse failure.
        val archivePackage =
            withContext(Dispatchers.IO) {
                runCatching { readApkPackageName(context, apkFile) }.getOrNull()
            }
        if (archivePackage.isNullOrBlank()) {
            val message = "Downloaded APK could not be parsed"
            DiagnosticsLogger.log(LogLevel.WARN, TAG, message)
            return ForcedUpdateInstallResult.Failed(message)
        }
        // Only an APK for this same package name is accepted. The message carries the name that
        // was found.
        if (archivePackage != context.packageName) {
            val message = "Downloaded APK package mismatch: $archivePackage"
            DiagnosticsLogger.log(LogLevel.WARN, TAG, message)
            return ForcedUpdateInstallResult.Failed(message)
        }

        // A failed read becomes an empty set instead of an early return, so both reads are
        // attempted and logged before the combined check below.
        val installedSignatures =
            withContext(Dispatchers.IO) {
                runCatching { readInstalledSigningDigests(context) }
                    .getOrElse { throwable ->
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            TAG,
                            "Failed to read installed app signing certificates",
                            throwable,
                        )
                        emptySet()
                    }
            }
        val downloadedSignatures =
            withContext(Dispatchers.IO) {
                runCatching { readApkSigningDigests(context, apkFile) }
                    .getOrElse { throwable ->
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            TAG,
                            "Failed to read downloaded APK signing certificates",
                            throwable,
                        )
                        emptySet()
                    }
            }
        // An empty set on either side leaves nothing to compare, and that is treated as failure,
        // not as a match.
        if (installedSignatures.isEmpty() || downloadedSignatures.isEmpty()) {
            val message = "Unable to verify signing certificates of the downloaded APK"
            DiagnosticsLogger.log(LogLevel.WARN, TAG, message)
            return ForcedUpdateInstallResult.Failed(message)
        }
        // One shared SHA-256 digest is enough. Example: installed {A} with downloaded {A, B}
        // passes, while downloaded {B} alone gives UninstallRequired.
        if (installedSignatures.intersect(downloadedSignatures).isEmpty()) {
            val message =
                "APK signed with a different key. Android blocks install as a package conflict. " +
                    "Sign the update APK with the same key, or uninstall the current app first."
            DiagnosticsLogger.log(LogLevel.WARN, TAG, message)
            return ForcedUpdateInstallResult.UninstallRequired(message)
        }

        // openDownloadedApkInstaller either returns true or throws, so false here comes only from
        // getOrDefault after an exception.
        val started =
            runCatching {
                openDownloadedApkInstaller(context, apkFile)
            }.onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to launch system installer", throwable)
            }.getOrDefault(false)

        return if (started) {
            ForcedUpdateInstallResult.InstallerStarted
        } else {
            ForcedUpdateInstallResult.Failed("Unable to open Android package installer")
        }
    }

    /**
     * The package: URI opens the install-unknown-apps setting for this app only. Returns false
     * after logging when the screen cannot be started.
     */
    fun openUnknownSourcesSettings(context: Context): Boolean {
        val intent =
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        return runCatching { context.startActivity(intent) }
            .onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to open unknown sources settings", throwable)
            }.isSuccess
    }

    /**
     * ACTION_DELETE with this app's package URI asks the system to show its uninstall
     * confirmation. Returns false after logging when that fails.
     */
    fun openSelfUninstallScreen(context: Context): Boolean {
        val intent =
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        return runCatching { context.startActivity(intent) }
            .onFailure { throwable ->
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "Failed to open self-uninstall screen", throwable)
            }.isSuccess
    }

    /**
     * Each field accepts several key spellings, tried in the order listed, and the first usable
     * value wins. Keys holding null, blank strings or unparsable numbers fall through to the next
     * spelling.
     */
    internal fun parseManifest(jsonBody: String): ForcedUpdateInfo {
        val json = JSONObject(jsonBody)
        val minVersionCode =
            json.optLongFlexible(
                "minVersionCode",
                "min_version_code",
                "requiredVersionCode",
                "required_version_code",
                "versionCode",
                "version_code",
            ) ?: throw IllegalArgumentException("minVersionCode is missing")
        // require throws IllegalArgumentException with this text, and check passes that text on as
        // the Failed reason.
        require(minVersionCode > 0L) { "minVersionCode must be > 0" }

        val apkFileId =
            json.optStringTrimmed(
                "apkFileId",
                "apk_file_id",
            )

        // An explicit link wins over apkFileId, and the generic url key is tried last. Given only
        // apkFileId "abc", the viewer link for abc is built here and then turned into the uc
        // download form for abc below.
        val apkUrl =
            json.optStringTrimmed(
                "apkUrl",
                "apk_url",
                "downloadUrl",
                "download_url",
                "url",
            ) ?: apkFileId?.let { "https://drive.google.com/file/d/$it/view" }
                ?: throw IllegalArgumentException("apkUrl is missing")

        // isRequired and showCancelButton both default to true when none of their keys holds a
        // recognised value. Unrecognised strings such as "maybe" fall through in the same way as
        // absent keys.
        return ForcedUpdateInfo(
            minVersionCode = minVersionCode,
            versionName =
                json.optStringTrimmed(
                    "versionName",
                    "version_name",
                ),
            apkUrl = normalizeGoogleDriveDownloadUrl(apkUrl),
            title =
                json.optStringTrimmed(
                    "title",
                    "name",
                    "updateTitle",
                    "update_title",
                ),
            message =
                json.optStringTrimmed(
                    "message",
                    "description",
                    "notes",
                ),
            isRequired =
                json.optBooleanFlexible(
                    "required",
                    "isRequired",
                    "is_required",
                    "mandatory",
                    "isMandatory",
                    "is_mandatory",
                    "force",
                    "forced",
                ) ?: true,
            showCancelButton =
                json.optBooleanFlexible(
                    "showCancelButton",
                    "show_cancel_button",
                    "allowCancel",
                    "allow_cancel",
                ) ?: true,
            updateButtonText =
                json.optStringTrimmed(
                    "updateButtonText",
                    "update_button_text",
                    "updateText",
                    "update_text",
                ),
            cancelButtonText =
                json.optStringTrimmed(
                    "cancelButtonText",
                    "cancel_button_text",
                    "cancelText",
                    "cancel_text",
                    "laterButtonText",
                    "later_button_text",
                ),
        )
    }

    /**
     * From TIRAMISU the PackageInfoFlags overload is used, and the int-flag overload before that.
     * From P, longVersionCode is read, which includes versionCodeMajor; below P only the int
     * versionCode exists. Lookup exceptions propagate to the caller.
     */
    @Suppress("DEPRECATION")
    internal fun readInstalledVersionCode(context: Context): Long {
        val packageManager = context.packageManager
        val packageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                packageManager.getPackageInfo(context.packageName, 0)
            }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Uses the same package lookup as readInstalledVersionCode and returns the name that
     * compareVersionNames works on.
     */
    @Suppress("DEPRECATION")
    internal fun readInstalledVersionName(context: Context): String {
        val packageManager = context.packageManager
        val packageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                packageManager.getPackageInfo(context.packageName, 0)
            }
        // A missing versionName becomes "". When the manifest names a version, "" compares as
        // older than it and so counts as an update.
        return packageInfo.versionName?.trim().orEmpty()
    }

    /**
     * GET_SIGNING_CERTIFICATES is requested from P onward and GET_SIGNATURES before that.
     * readSigningDigests reads whichever field matches the running release.
     */
    @Suppress("DEPRECATION")
    internal fun readInstalledSigningDigests(context: Context): Set<String> {
        val packageManager = context.packageManager
        val packageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            } else {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES,
                )
            }
        return packageInfo.readSigningDigests()
    }

    /**
     * Reads the certificates from the archive without installing it. A null PackageInfo, meaning
     * the file could not be parsed, becomes an empty set, which downloadAndInstallApk treats as
     * unverifiable.
     */
    @Suppress("DEPRECATION")
    internal fun readApkSigningDigests(
        context: Context,
        apkFile: File,
    ): Set<String> {
        val packageManager = context.packageManager
        val packageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            } else {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNATURES,
                )
            }
        return packageInfo?.readSigningDigests().orEmpty()
    }

    /**
     * Writes to the .part file first and gives the .apk name only to a download that finished and
     * is non-empty. HTTP errors, unresolvable HTML pages and empty bodies throw, and the caller
     * turns them into Failed.
     */
    internal fun downloadApkToCache(
        context: Context,
        info: ForcedUpdateInfo,
    ): File {
        val updatesDir = File(context.cacheDir, "updates")
        // If mkdirs fails, opening the .part file later throws, and that reaches the caller as a
        // download failure.
        if (!updatesDir.exists()) {
            updatesDir.mkdirs()
        }
        // Both file names are keyed by minVersionCode, so minVersionCode 42 gives
        // sellanor-update-42.part and then sellanor-update-42.apk. A retry for the same version
        // overwrites the earlier file.
        val targetFile = File(updatesDir, "sellanor-update-${info.minVersionCode}.apk")
        val tempFile = File(updatesDir, "sellanor-update-${info.minVersionCode}.part")

        // Normalising is idempotent: a uc?export=download&id=X link maps to the same link, so a
        // URL already normalised in parseManifest is unchanged.
        val requestedApkUrl = normalizeGoogleDriveDownloadUrl(info.apkUrl)
        val request =
            Request
                .Builder()
                .url(requestedApkUrl)
                .cacheControl(
                    CacheControl
                        .Builder()
                        .noCache()
                        .noStore()
                        .build(),
                ).header("Cache-Control", "no-cache")
                .get()
                .build()

        // The follow count starts at 0, and downloadApkResponseToFile calls itself once for each
        // Drive confirmation page it follows.
        downloadApkResponseToFile(request, tempFile, redirectFollowCount = 0)

        // An empty body cannot be an APK, so the .part file is deleted and no empty file is left
        // in the cache.
        if (tempFile.length() <= 0L) {
            tempFile.delete()
            throw IllegalStateException("Downloaded APK is empty")
        }

        // Deleting the old .apk first lets renameTo work on platforms that refuse to rename over
        // an existing file.
        if (targetFile.exists()) {
            targetFile.delete()
        }
        // renameTo can fail, for example across file systems. Copying with overwrite and then
        // deleting the .part file reaches the same end state.
        if (!tempFile.renameTo(targetFile)) {
            tempFile.copyTo(targetFile, overwrite = true)
            tempFile.delete()
        }
        return targetFile
    }

    /**
     * Sends at most three requests. HTML answers at counts 0 and 1 may each lead to one retry, but
     * at count 2 no link is extracted, so a third HTML answer throws. Any non-HTML success is
     * streamed into tempFile.
     */
    private fun downloadApkResponseToFile(
        request: Request,
        tempFile: File,
        redirectFollowCount: Int,
    ) {
        FirebasePerfOkHttpClient
            .execute(apkDownloadClient.newCall(request))
            .use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                val body = response.body ?: throw IllegalStateException("Empty response body")
                val contentType = body.contentType()?.toString().orEmpty()
                // A Content-Type containing text/html means the server sent a page rather than the
                // file.
                if (contentType.contains("text/html", ignoreCase = true)) {
                    // Google Drive may answer with an HTML confirmation page; follow its download link a limited number of times.
                    val html = body.string()
                    val confirmedUrl =
                        if (redirectFollowCount < 2) {
                            extractGoogleDriveConfirmedDownloadUrl(
                                baseUrl = response.request.url.toString(),
                                html = html,
                            )
                        } else {
                            null
                        }
                    // Comparing with the URL that produced the page stops a page that links back
                    // to itself from being requested again.
                    if (confirmedUrl.isNullOrBlank() || confirmedUrl == response.request.url.toString()) {
                        throw IllegalStateException("Server returned HTML instead of APK")
                    }
                    DiagnosticsLogger.log(
                        tag = TAG,
                        message = "Google Drive returned HTML for APK download; retrying with confirmed URL",
                    )
                    val retryRequest =
                        request
                            .newBuilder()
                            .url(confirmedUrl)
                            .build()
                    downloadApkResponseToFile(
                        request = retryRequest,
                        tempFile = tempFile,
                        redirectFollowCount = redirectFollowCount + 1,
                    )
                    return
                }

                // FileOutputStream truncates any earlier .part content for this version before the
                // bytes are copied.
                body.byteStream().use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }
            }
    }

    /**
     * The cached APK is shared as a content URI through the FileProvider with authority
     * packageName.fileprovider. getUriForFile throws unless that provider is declared with a path
     * covering cache/updates, and the read grant lets the installer open the URI.
     */
    private fun openDownloadedApkInstaller(
        context: Context,
        apkFile: File,
    ): Boolean {
        val apkUri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
        val installIntent =
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = apkUri
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Tells the installer not to return a result to the caller.
                @Suppress("DEPRECATION")
                putExtra(Intent.EXTRA_RETURN_RESULT, false)
            }
        try {
            context.startActivity(installIntent)
        } catch (_: ActivityNotFoundException) {
            val fallbackIntent =
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            context.startActivity(fallbackIntent)
        }
        // Reached only when one of the startActivity calls did not throw.
        return true
    }

    /**
     * Flags 0 suffice because only packageName is read. A null PackageInfo or a blank name returns
     * null, which downloadAndInstallApk reports as an unparsable APK.
     */
    @Suppress("DEPRECATION")
    internal fun readApkPackageName(
        context: Context,
        apkFile: File,
    ): String? {
        val packageManager = context.packageManager
        val packageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            }
        return packageInfo?.packageName?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Example: a drive.google.com link with /file/d/X/view or ?id=X becomes the uc export=download
     * link for X. A link on any host that lacks drive.google.com, or with no id, is returned as
     * given.
     */
    internal fun normalizeGoogleDriveDownloadUrl(rawUrl: String): String {
        val fileId = extractGoogleDriveFileId(rawUrl) ?: return rawUrl
        return "https://drive.google.com/uc?export=download&id=$fileId"
    }

    /**
     * The same id lookup as the download form, but it builds the file viewer link for opening in a
     * browser.
     */
    private fun normalizeGoogleDriveOpenUrl(rawUrl: String): String {
        val fileId = extractGoogleDriveFileId(rawUrl) ?: return rawUrl
        return "https://drive.google.com/file/d/$fileId/view"
    }

    /**
     * Tries three sources in order: an absolute Drive link with confirm=, a relative /uc or
     * /download link placed on the page's host, and the download-form action rebuilt from its
     * hidden inputs. Returns null when none gives a link, and the caller then reports HTML instead
     * of APK.
     */
    private fun extractGoogleDriveConfirmedDownloadUrl(
        baseUrl: String,
        html: String,
    ): String? {
        // Entities are decoded first so that links written with &amp; in the page yield real query
        // separators before the patterns are matched.
        val normalized = html.decodeBasicHtmlEntities()

        // Only the first match in page order is used.
        DRIVE_CONFIRM_ABSOLUTE_URL_REGEX
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.contains("confirm=", ignoreCase = true) }
            ?.let { return it }

        // Keeps the scheme, host and fragment of baseUrl and replaces its path and query with
        // those of the matched relative link.
        DRIVE_CONFIRM_RELATIVE_URL_REGEX
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.contains("confirm=", ignoreCase = true) }
            ?.let { path ->
                return Uri
                    .parse(baseUrl)
                    .buildUpon()
                    .encodedPath(Uri.parse(path).encodedPath)
                    .encodedQuery(Uri.parse(path).encodedQuery)
                    .build()
                    .toString()
            }

        // Without a download-form action there is nothing left to try, so null is returned.
        val actionUrl: String =
            DRIVE_DOWNLOAD_FORM_ACTION_REGEX
                .find(normalized)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return null
        // Any query already in the action is dropped. The query is rebuilt only from the hidden
        // inputs, in page order, and appendQueryParameter encodes each name and value.
        val actionUriBuilder = Uri.parse(actionUrl).buildUpon().clearQuery()
        val hiddenInputs = DRIVE_HIDDEN_INPUT_REGEX.findAll(normalized).toList()
        if (hiddenInputs.isEmpty()) return null
        var hasId = false
        var hasConfirm = false
        hiddenInputs.forEach { match ->
            val name = match.groupValues.getOrNull(1)?.trim().orEmpty()
            val value = match.groupValues.getOrNull(2)?.trim().orEmpty()
            // Inputs with an empty name are skipped, while an empty value is still appended.
            if (name.isEmpty()) return@forEach
            if (name.equals("id", ignoreCase = true)) hasId = true
            if (name.equals("confirm", ignoreCase = true)) hasConfirm = true
            actionUriBuilder.appendQueryParameter(name, value)
        }
        // Both an id input and a confirm input are required. Example: inputs id=X and
        // export=download without confirm give null.
        if (!hasId || !hasConfirm) return null
        return actionUriBuilder.build().toString()
    }

    /**
     * The id query parameter wins over the path; otherwise the segment after "d" is used, as in
     * /file/d/X/view. The host test is a substring match, and drive.usercontent.google.com does
     * not contain drive.google.com, so those links are left unchanged.
     */
    private fun extractGoogleDriveFileId(rawUrl: String): String? {
        val uri =
            runCatching { Uri.parse(rawUrl.trim()) }
                .getOrElse { return null }
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (!host.contains("drive.google.com")) return null

        uri.getQueryParameter("id")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        val segments = uri.pathSegments
        // indexOf finds the first "d" segment. When it is the last segment there is no id, and
        // null is returned.
        val dIndex = segments.indexOf("d")
        if (dIndex >= 0 && dIndex + 1 < segments.size) {
            return segments[dIndex + 1].trim().takeIf { it.isNotEmpty() }
        }
        return null
    }

    /**
     * Only these five entities are decoded. Because &amp; is replaced first, &amp;quot; becomes
     * &quot; and then a quote character.
     */
    private fun String.decodeBasicHtmlEntities(): String = replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")

    /**
     * optString converts values that are not strings, so a number 2 under title gives "2". Blank
     * strings fall through to the next key.
     */
    private fun JSONObject.optStringTrimmed(vararg keys: String): String? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = optString(key, "").trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }

    /**
     * Numbers are truncated by toLong, so 42.9 gives 42. Strings must be whole integers: "42"
     * gives 42, while "42.0" falls through to the next key, as do booleans and other types.
     */
    private fun JSONObject.optLongFlexible(vararg keys: String): Long? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val raw = opt(key)
            when (raw) {
                is Number -> return raw.toLong()
                is String -> raw.trim().toLongOrNull()?.let { return it }
            }
        }
        return null
    }

    /**
     * Numbers go through toInt before the zero test, so 0.5 becomes 0 and reads as false. Strings
     * are matched without regard to case, and any word outside the two lists falls through to the
     * next key.
     */
    private fun JSONObject.optBooleanFlexible(vararg keys: String): Boolean? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val raw = opt(key)
            when (raw) {
                is Boolean -> return raw
                is Number -> return raw.toInt() != 0
                is String -> when (raw.trim().lowercase(Locale.ROOT)) {
                    "1", "true", "yes", "y", "on" -> return true
                    "0", "false", "no", "n", "off" -> return false
                }
            }
        }
        return null
    }

    /**
     * From P, apkContentsSigners supplies the certificates the APK contents are signed with; below
     * P the older signatures array is read. Each certificate's bytes are hashed with SHA-256 and
     * Base64-encoded without line breaks, so the installed and downloaded sets compare as plain
     * strings.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.readSigningDigests(): Set<String> {
        val signatures: Array<Signature> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                this.signatures ?: emptyArray()
            }
        return signatures
            .map { signature ->
                Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()),
                    Base64.NO_WRAP,
                )
            }.toSet()
    }
}
