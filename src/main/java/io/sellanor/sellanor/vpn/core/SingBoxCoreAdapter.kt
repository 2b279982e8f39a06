/*
 * Drives the sing-box native library through a four-state lifecycle (IDLE, STARTING, RUNNING,
 * STOPPING) held under stateLock. A start call checks the library and TUN fd, stops any earlier
 * run, then claims a new runId and queues nativeStart on a single-thread executor. Every
 * completion, failure and end-of-task step compares its runId with activeRunId, so a run replaced
 * by a stop or newer start cannot change state or fire callbacks. A stop call runs nativeStop on a
 * separate executor with a timeout, then waits a bounded time for the start task to finish.
 * callbackLock keeps the pending onStarted callback, which fires at most once per run.
 */
package io.sellanor.sellanor.vpn.core

import android.content.Context
import android.os.Looper
import android.util.Log
import com.example.wortex_alpha_001.vpn.core.SingBoxCoreAdapter as NativeSingBoxCoreAdapter
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SingBoxCoreAdapter : IVpnCore {
    /**
     * A start moves IDLE to STARTING, and a zero native result moves STARTING to RUNNING. A stop
     * request moves STARTING or RUNNING to STOPPING. A finished stop, a start failure or the end
     * of the start task returns the state to IDLE.
     */
    private enum class CoreState {
        IDLE,
        STARTING,
        RUNNING,
        STOPPING
    }

    /**
     * Guards state, activeRunId and currentStartFuture; each state change under it calls
     * notifyAll.
     */
    private val stateLock = Object()
    /**
     * Guards pendingStartedCallback, pendingStartedRunId and startedSignalRunId as one unit.
     */
    private val callbackLock = Object()
    /**
     * Holding this lock around each native call means nativeStart and nativeStop never run on
     * nativeBridge at the same time.
     */
    private val nativeCallLock = Object()
    /**
     * One thread, so queued start tasks run one at a time in submission order.
     */
    private val startExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Stop commands run here so the caller can bound its wait with Future.get and a timeout.
     */
    private val controlExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set only while a start task runs, so requestStopAndAwait can tell it was called from that
     * task's own thread.
     */
    private val onStartExecutorThread = ThreadLocal<Boolean>()

    @Volatile
    private var state: CoreState = CoreState.IDLE

    /**
     * Increased by one for each accepted start. If run 1 is still queued when a restart makes this
     * 2, run 1 sees 1 != 2 and skips.
     */
    @Volatile
    private var activeRunId: Long = 0L

    @Volatile
    private var currentStartFuture: Future<*>? = null

    @Volatile
    private var pendingStartedCallback: (() -> Unit)? = null

    @Volatile
    private var pendingStartedRunId: Long = 0L

    /**
     * Run whose onStarted has already fired; 0 means none, which blocks a second call for the same
     * run.
     */
    @Volatile
    private var startedSignalRunId: Long = 0L

    private val nativeBridge = NativeSingBoxCoreAdapter()

    override fun start(
        context: Context,
        config: String,
        tunFd: Int?,
        onError: (Throwable) -> Unit,
        onStarted: () -> Unit
    ) {
        Log.d(TAG, "Starting SingBox with config length: ${config.length}")

        // A failed load changes no state and is reported only through onError.
        if (!loadLibraryOnce()) {
            onError(UnsatisfiedLinkError("singbox native library not available"))
            return
        }

        // A null fd becomes -1, so a missing fd and a negative fd are both rejected.
        val fd = tunFd ?: -1
        if (fd < 0) {
            onError(IllegalStateException("SingBox requires a valid TUN fd"))
            return
        }

        // Starting from STARTING, RUNNING or STOPPING first stops that run and gives up if the
        // stop times out.
        if (!ensureStoppedBeforeStart()) {
            val timeoutError = IllegalStateException("SingBox stop timeout")
            DiagnosticsLogger.log(
                level = LogLevel.ERROR,
                tag = TAG,
                message = "Rejecting start because stop-before-start failed",
                throwable = timeoutError
            )
            onError(timeoutError)
            return
        }

        // The IDLE check and the runId increment happen under one lock. If another thread left
        // IDLE after the stop above, the result is null and the next block tries stopping once
        // more.
        val runId = synchronized(stateLock) {
            if (state != CoreState.IDLE) {
                null
            } else {
                activeRunId += 1L
                state = CoreState.STARTING
                activeRunId
            }
        } ?: run {
            if (!ensureStoppedBeforeStart()) {
                val timeoutError = IllegalStateException("SingBox stop timeout")
                DiagnosticsLogger.log(
                    level = LogLevel.ERROR,
                    tag = TAG,
                    message = "Rejecting start because stop-before-start failed",
                    throwable = timeoutError
                )
                onError(timeoutError)
                return
            }
            synchronized(stateLock) {
                if (state != CoreState.IDLE) {
                    null
                } else {
                    activeRunId += 1L
                    state = CoreState.STARTING
                    activeRunId
                }
            }
        } ?: run {
            // Still not IDLE after the second stop attempt; the message shows the state read at
            // this point.
            val invalidStateError = IllegalStateException(
                "SingBox invalid state transition to STARTING from $state"
            )
            DiagnosticsLogger.log(
                level = LogLevel.ERROR,
                tag = TAG,
                message = "Rejecting start",
                throwable = invalidStateError
            )
            onError(invalidStateError)
            return
        }

        val basePath = context.filesDir.absolutePath
        // Falls back to internal filesDir when getExternalFilesDir returns null, for example when
        // shared storage is unavailable.
        val workingPath = context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath
        val tempPath = context.cacheDir.absolutePath

        // The callback is registered before the task is queued, so a fast success finds it.
        // startedSignalRunId is reset for the new run.
        synchronized(callbackLock) {
            pendingStartedCallback = onStarted
            pendingStartedRunId = runId
            startedSignalRunId = 0L
        }

        DiagnosticsLogger.log(
            tag = TAG,
            message = "Starting core (runId=$runId)"
        )

        // The task takes stateLock first, so it cannot run its check until currentStartFuture has
        // been assigned here.
        synchronized(stateLock) {
            currentStartFuture = startExecutor.submit {
                onStartExecutorThread.set(true)
                try {
                    // A newer start or a stop may have superseded this run while it was queued.
                    val isCurrentRun = synchronized(stateLock) {
                        runId == activeRunId && state == CoreState.STARTING
                    }
                    if (!isCurrentRun) {
                        DiagnosticsLogger.log(
                            level = LogLevel.WARN,
                            tag = TAG,
                            message = "Skipping stale SingBox start request (runId=$runId)"
                        )
                        clearStartCallback(runId)
                        return@submit
                    }

                    // Native logs are reset first, so a later lastNativeError read comes from
                    // after this reset.
                    SingBoxPlatform.resetNativeLogs()
                    val code = synchronized(nativeCallLock) {
                        nativeBridge.nativeStart(config, basePath, workingPath, tempPath, fd)
                    }
                    handleStartResult(runId, code, onError)
                } catch (t: Throwable) {
                    // Catches anything thrown by nativeStart or by the result handling.
                    handleStartThrowable(runId, t, onError)
                } finally {
                    // Always runs, even for skipped or failed runs. The ThreadLocal is cleared
                    // because the executor reuses its thread.
                    markRunFinished(runId)
                    onStartExecutorThread.remove()
                }
            }
        }
    }

    override fun stop() {
        Log.d(TAG, "Stopping SingBox")
        // Clears the callback of whatever run is pending, so onStarted cannot fire once a stop has
        // begun.
        clearStartCallback()
        // Without the library no native call is possible, so the state is simply forced to IDLE.
        if (!libraryLoaded) {
            synchronized(stateLock) {
                state = CoreState.IDLE
                stateLock.notifyAll()
            }
            return
        }
        val stopCompleted = requestStopAndAwait()
        if (!stopCompleted) {
            DiagnosticsLogger.log(
                level = LogLevel.WARN,
                tag = TAG,
                message = "SingBox stop did not complete within timeout"
            )
        }
    }

    /**
     * A zero result counts as a success only if the run is still current and STARTING. For
     * example, a stop during start sets STOPPING, so the completion is ignored and its callback
     * dropped.
     */
    private fun handleStartResult(runId: Long, result: Int, onError: (Throwable) -> Unit) {
        if (result == 0) {
            val shouldNotifyStarted = synchronized(stateLock) {
                if (activeRunId != runId || state != CoreState.STARTING) {
                    false
                } else {
                    state = CoreState.RUNNING
                    stateLock.notifyAll()
                    true
                }
            }
            if (shouldNotifyStarted) {
                notifyStartedIfNeeded(runId)
            } else {
                clearStartCallback(runId)
                DiagnosticsLogger.log(
                    level = LogLevel.WARN,
                    tag = TAG,
                    message = "Ignoring stale SingBox start completion (runId=$runId, state=$state)"
                )
            }
            return
        }
        // -1, -2 and -3 get a reason text; any other non-zero code is "unknown".
        val reason = when (result) {
            -3 -> "service start failed (created.Start)"
            -2 -> "service creation failed (libbox.NewService, config invalid/unsupported)"
            -1 -> "setup failed (libbox.Setup)"
            else -> "unknown"
        }
        // Native error text is appended only when it is non-blank, giving e.g. "code=-2 (...).
        // Native: ...".
        val nativeError = SingBoxPlatform.lastNativeError()
        val nativeDetails = nativeError
            ?.takeIf { it.isNotBlank() }
            ?.let { " Native: $it" }
            .orEmpty()
        val error = IllegalStateException("SingBox start failed: code=$result ($reason).$nativeDetails")
        // Only the current run in STARTING or RUNNING reports onError. In STOPPING the failure
        // came from the stop, so the state drops to IDLE silently.
        val shouldReportFailure = synchronized(stateLock) {
            if (activeRunId != runId) {
                false
            } else {
                when (state) {
                    CoreState.STARTING, CoreState.RUNNING -> {
                        state = CoreState.IDLE
                        stateLock.notifyAll()
                        true
                    }
                    CoreState.STOPPING -> {
                        state = CoreState.IDLE
                        stateLock.notifyAll()
                        false
                    }
                    CoreState.IDLE -> false
                }
            }
        }
        // Every failure path clears this run's callback, whether or not it reports the error.
        clearStartCallback(runId)
        if (shouldReportFailure) {
            DiagnosticsLogger.log(
                level = LogLevel.ERROR,
                tag = TAG,
                message = error.message ?: "SingBox start failed"
            )
            onError(error)
        } else {
            DiagnosticsLogger.log(
                level = LogLevel.WARN,
                tag = TAG,
                message = "Ignoring stale/stop-induced SingBox start failure (runId=$runId)"
            )
        }
    }

    /**
     * Same state rules as a non-zero native code, applied to a thrown exception.
     */
    private fun handleStartThrowable(runId: Long, throwable: Throwable, onError: (Throwable) -> Unit) {
        val shouldReportFailure = synchronized(stateLock) {
            if (activeRunId != runId) {
                false
            } else {
                when (state) {
                    CoreState.STARTING, CoreState.RUNNING -> {
                        state = CoreState.IDLE
                        stateLock.notifyAll()
                        true
                    }
                    CoreState.STOPPING -> {
                        state = CoreState.IDLE
                        stateLock.notifyAll()
                        false
                    }
                    CoreState.IDLE -> false
                }
            }
        }
        clearStartCallback(runId)
        if (shouldReportFailure) {
            DiagnosticsLogger.log(
                level = LogLevel.ERROR,
                tag = TAG,
                message = "SingBox start failed",
                throwable = throwable
            )
            onError(throwable)
        } else {
            DiagnosticsLogger.log(
                level = LogLevel.WARN,
                tag = TAG,
                message = "Ignoring stale/stop-induced SingBox start exception (runId=$runId)",
                throwable = throwable
            )
        }
    }

    /**
     * The callback fires only when it belongs to this run and has not fired yet. It is invoked
     * outside callbackLock, and its failure is only logged, so the start task does not treat it as
     * a start failure.
     */
    private fun notifyStartedIfNeeded(runId: Long) {
        val callback = synchronized(callbackLock) {
            if (pendingStartedRunId != runId || startedSignalRunId == runId) {
                null
            } else {
                startedSignalRunId = runId
                pendingStartedCallback.also {
                    pendingStartedCallback = null
                    pendingStartedRunId = 0L
                }
            }
        }
        runCatching { callback?.invoke() }
            .onFailure {
                DiagnosticsLogger.log(
                    level = LogLevel.WARN,
                    tag = TAG,
                    message = "onStarted callback failed",
                    throwable = it
                )
            }
    }

    /**
     * A null runId clears everything. Otherwise only fields owned by that run are cleared, so
     * clearStartCallback(1) leaves run 2's pending callback intact.
     */
    private fun clearStartCallback(runId: Long? = null) {
        synchronized(callbackLock) {
            if (runId == null || pendingStartedRunId == runId) {
                pendingStartedCallback = null
                pendingStartedRunId = 0L
            }
            if (runId == null || startedSignalRunId == runId) {
                startedSignalRunId = 0L
            }
        }
    }

    private fun ensureStoppedBeforeStart(): Boolean {
        // Volatile read without the lock; only a fast path, since start re-checks IDLE under
        // stateLock.
        val currentState = state
        if (currentState == CoreState.IDLE) {
            return true
        }
        DiagnosticsLogger.log(
            level = LogLevel.WARN,
            tag = TAG,
            message = "Start requested while core state=$currentState; waiting for stop before restart"
        )
        return requestStopAndAwait()
    }

    /**
     * Returns true at once when IDLE. Only the caller that moves the state to STOPPING sends the
     * native stop. A caller that finds STOPPING already set only waits on the same start future.
     */
    private fun requestStopAndAwait(): Boolean {
        val startFuture: Future<*>?
        val shouldIssueStop = synchronized(stateLock) {
            when (state) {
                CoreState.IDLE -> return true
                CoreState.STARTING, CoreState.RUNNING -> {
                    state = CoreState.STOPPING
                    startFuture = currentStartFuture
                    stateLock.notifyAll()
                    true
                }
                CoreState.STOPPING -> {
                    startFuture = currentStartFuture
                    false
                }
            }
        }

        val stopCommandCompleted = if (shouldIssueStop) {
            runCatching {
                controlExecutor.submit {
                    runCatching { callNativeStopSafely() }
                        .onFailure {
                            DiagnosticsLogger.log(
                                level = LogLevel.WARN,
                                tag = TAG,
                                message = "SingBox stop failed",
                                throwable = it
                            )
                        }
                }.get(STOP_COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }.fold(
                onSuccess = { true },
                onFailure = {
                    DiagnosticsLogger.log(
                        level = LogLevel.WARN,
                        tag = TAG,
                        message = if (it is TimeoutException) {
                            "SingBox stop command timeout"
                        } else {
                            "SingBox stop command failed"
                        },
                        throwable = it
                    )
                    false
                }
            )
        } else {
            // No command was sent by this caller, so that half of the stop counts as done.
            true
        }

        // Waiting on the start future from its own thread would deadlock, so that case counts as not exited.
        val isCallerOnStartThread = onStartExecutorThread.get() == true
        // A null future counts as exited. Any failure of get other than a timeout, such as an
        // exception from the task, also counts as exited.
        val startExitedOrUnknown = when (val future = startFuture) {
            null -> true
            else -> {
                if (isCallerOnStartThread) {
                    false
                } else {
                    runCatching { future.get(STOP_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
                        .fold(
                            onSuccess = { true },
                            onFailure = {
                                if (it is TimeoutException) {
                                    DiagnosticsLogger.log(
                                        level = LogLevel.WARN,
                                        tag = TAG,
                                        message = "Timed out waiting for SingBox start loop to exit"
                                    )
                                    false
                                } else {
                                    true
                                }
                            }
                        )
                }
            }
        }

        // Reports success only if the stop command finished and the start task exited within their
        // timeouts.
        val stopCompleted = stopCommandCompleted && startExitedOrUnknown

        // Moves to IDLE only if still STOPPING, so a state set by a newer start is kept. Only a
        // future that is done is dropped.
        synchronized(stateLock) {
            if (stopCompleted && state == CoreState.STOPPING) {
                state = CoreState.IDLE
                stateLock.notifyAll()
            }
            if (stopCompleted) {
                val activeFuture = currentStartFuture
                if (activeFuture == null || activeFuture.isDone) {
                    currentStartFuture = null
                }
            }
        }
        return stopCompleted
    }

    /**
     * RUNNING is left unchanged, since a successful run stays up until stop. STARTING or STOPPING
     * for this runId falls back to IDLE when the task ends.
     */
    private fun markRunFinished(runId: Long) {
        val shouldClearPendingStartCallback = synchronized(stateLock) {
            val transitionedToIdle = if (activeRunId == runId && (state == CoreState.STARTING || state == CoreState.STOPPING)) {
                state = CoreState.IDLE
                stateLock.notifyAll()
                true
            } else {
                false
            }
            currentStartFuture?.let { future ->
                if (future.isDone) {
                    currentStartFuture = null
                }
            }
            transitionedToIdle
        }
        if (shouldClearPendingStartCallback) {
            clearStartCallback(runId)
        }
    }

    /**
     * Off the main thread, nativeStop is called directly under nativeCallLock.
     */
    private fun callNativeStopSafely() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            synchronized(nativeCallLock) {
                nativeBridge.nativeStop()
            }
            return
        }

        // On the main thread, stop on a helper thread and wait only for a bounded time.
        val latch = CountDownLatch(1)
        var throwable: Throwable? = null
        val thread = Thread(
            {
                try {
                    synchronized(nativeCallLock) {
                        nativeBridge.nativeStop()
                    }
                } catch (t: Throwable) {
                    throwable = t
                } finally {
                    latch.countDown()
                }
            },
            "singbox-native-stop"
        )
        thread.isDaemon = true
        thread.start()

        // The latch countdown happens before await returns, so the throwable written by the helper
        // is visible below.
        val completed = latch.await(MAIN_THREAD_STOP_WAIT_MS, TimeUnit.MILLISECONDS)
        if (!completed) {
            DiagnosticsLogger.log(
                level = LogLevel.WARN,
                tag = TAG,
                message = "SingBox nativeStop timeout on main thread"
            )
            // On timeout, the method returns normally while the helper thread may still be running
            // nativeStop.
            return
        }

        // An exception thrown by the helper is rethrown on the calling thread.
        throwable?.let { throw it }
    }

    companion object {
        private const val TAG = "SingBoxCore"
        /**
         * Wait for the nativeStop command; together with STOP_WAIT_TIMEOUT_MS, one stop can block
         * for about 5 s.
         */
        private const val STOP_COMMAND_TIMEOUT_MS = 2_000L
        private const val STOP_WAIT_TIMEOUT_MS = 3_000L
        private const val MAIN_THREAD_STOP_WAIT_MS = 2_000L

        /**
         * Lives in the companion object, so all adapter instances share it.
         */
        @Volatile
        private var libraryLoaded = false

        /**
         * A failed load leaves the flag false, so the next start tries loading again.
         */
        private fun loadLibraryOnce(): Boolean {
            if (libraryLoaded) {
                return true
            }
            return runCatching {
                System.loadLibrary("singbox")
                libraryLoaded = true
                true
            }.getOrElse {
                DiagnosticsLogger.log(
                    level = LogLevel.ERROR,
                    tag = TAG,
                    message = "Failed to load singbox native library",
                    throwable = it
                )
                false
            }
        }
    }
}
