/*
 * Keeps process-wide state behind static-callable functions: the application context, a weakly
 * held VpnService, and the most recent log and error lines. `init` and `attachService` must run
 * before the lookups and `protectFd` can succeed. Until then, those calls return the fallbacks "",
 * -1 or false. `writeLog` records each non-blank line, and `lastNativeError` reports the best of
 * the saved lines. `resetNativeLogs` clears them between runs.
 */
package io.sellanor.sellanor.vpn.core

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.util.Log
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import java.lang.ref.WeakReference

object SingBoxPlatform {
    private const val TAG = "SingBox"
    @Volatile private var appContext: Context? = null
    /**
     * The service is held weakly, so holding it here does not stop it from being garbage-collected
     * once it is destroyed.
     */
    @Volatile private var vpnServiceRef: WeakReference<VpnService>? = null
    @Volatile private var lastNativeLogLine: String? = null
    @Volatile private var lastNativeErrorLine: String? = null

    @JvmStatic
    fun init(context: Context) {
        // The application context is stored rather than the caller's context, so an Activity or
        // Service is not kept alive by this object.
        appContext = context.applicationContext
    }

    @JvmStatic
    fun attachService(service: VpnService) {
        vpnServiceRef = WeakReference(service)
    }

    @JvmStatic
    fun detachService(service: VpnService? = null) {
        val currentRef = vpnServiceRef
        // A detach for a service other than the one attached is ignored. This way an old service
        // shutting down after a new one attached does not clear the new reference.
        if (service != null && currentRef?.get() !== service) return
        vpnServiceRef = null
    }

    @JvmStatic
    fun resetNativeLogs() {
        lastNativeLogLine = null
        lastNativeErrorLine = null
    }

    @JvmStatic
    fun lastNativeError(): String? = lastNativeErrorLine ?: lastNativeLogLine

    @JvmStatic
    fun protectFd(fd: Int): Boolean {
        // Without an attached service, or if `protect` throws, the socket is reported as not
        // protected.
        val service = vpnServiceRef?.get() ?: return false
        return try {
            service.protect(fd)
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun getPackageNameByUid(uid: Int): String {
        val context = appContext ?: return ""
        val pm: PackageManager = context.packageManager
        return runCatching {
            // A shared UID can map to several packages; only the first is returned, and "" on none
            // or failure.
            pm.getPackagesForUid(uid)?.firstOrNull()
        }.getOrNull().orEmpty()
    }

    @JvmStatic
    fun getUidByPackageName(packageName: String?): Int {
        val pkg = packageName?.trim().orEmpty()
        // A null or whitespace-only name gives -1 without asking PackageManager.
        if (pkg.isEmpty()) return -1
        val context = appContext ?: return -1
        val pm: PackageManager = context.packageManager
        return runCatching {
            // An unknown package makes `getApplicationInfo` throw, which `getOrElse` turns into
            // -1.
            pm.getApplicationInfo(pkg, 0).uid
        }.getOrElse { -1 }
    }

    @JvmStatic
    fun writeLog(message: String?) {
        val normalized = message?.takeIf { it.isNotBlank() } ?: return
        lastNativeLogLine = normalized
        // The keyword match ignores case, so "Connection FAILED" also becomes the last error line.
        if (
            normalized.contains("failed", ignoreCase = true) ||
            normalized.contains("error", ignoreCase = true) ||
            normalized.contains("invalid", ignoreCase = true) ||
            normalized.contains("unknown", ignoreCase = true)
        ) {
            lastNativeErrorLine = normalized
        }
        Log.i(TAG, normalized)
        DiagnosticsLogger.log(LogLevel.INFO, TAG, normalized)
    }
}
