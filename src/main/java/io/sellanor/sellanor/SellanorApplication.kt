/*
 * Runs process-wide setup when the application is created: crash reporting, stored locale, the Go
 * runtime context, diagnostics logging, proxy authentication and the dependency container are set
 * up in order on the main thread. WorkManager warm-up and remote config scheduling run afterwards
 * on a background scope, and their failures are only logged as warnings. A process lifecycle
 * observer mirrors foreground and background transitions into an in-memory flag and a stored
 * marker.
 */
package io.sellanor.sellanor

import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import go.Seq
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.di.AppContainer
import io.sellanor.sellanor.network.CoreProxyAuth
import io.sellanor.sellanor.work.GoogleDriveRemoteConfigScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SellanorApplication : Application() {
    /**
     * Background supervisor scope for deferred, non-critical startup work.
     */
    private val startupScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        CrashReportManager.install(this)
        LocaleUtils.applyStoredLocale(this)
        // The Go runtime needs an Android context; failure is logged and startup continues.
        runCatching { Seq.setContext(this) }
            .onFailure { error ->
                Log.e("SellanorApplication", "Failed to init Go runtime context", error)
            }
        DiagnosticsLogger.init(this)
        // Logger init comes first, then its mode is taken from the stored tunnel log mode
        // preference.
        DiagnosticsLogger.setMode(UserPreferences.getTunnelLogMode(this))
        CoreProxyAuth.install(this)
        AppContainer.init(this)

        // Launched without waiting, so onCreate returns before this work finishes; both steps
        // share one runCatching, so if the WorkManager warm-up throws, scheduling is skipped, and
        // the SupervisorJob keeps that failure from cancelling the scope.
        startupScope.launch {
            runCatching {
                warmUpWorkManager()
                GoogleDriveRemoteConfigScheduler.ensureScheduled(this@SellanorApplication)
            }.onFailure { error ->
                DiagnosticsLogger.log(
                    LogLevel.WARN,
                    "SellanorApplication",
                    "Deferred startup init failed",
                    error
                )
            }
        }

        // Track whether the app process is in the foreground.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ProcessLifecycleOwner reports ON_START and ON_STOP for the app as a whole rather
                // than per activity; the flag and the stored marker are always updated together so
                // both agree.
                Lifecycle.Event.ON_START -> {
                    AppForegroundState.setForeground(true)
                    UserPreferences.saveAppForegroundMarker(this@SellanorApplication, true)
                }
                Lifecycle.Event.ON_STOP -> {
                    AppForegroundState.setForeground(false)
                    UserPreferences.saveAppForegroundMarker(this@SellanorApplication, false)
                }
                else -> Unit
            }
        }
        // The observer is never removed, so it stays active for the life of the process.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    private fun warmUpWorkManager() {
        // Obtaining the instance initializes WorkManager ahead of first use.
        WorkManager.getInstance(this)
    }
}
