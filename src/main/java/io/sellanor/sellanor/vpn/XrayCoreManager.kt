/*
 * Runs one Xray core loop per process through a libv2ray controller and keeps a small state
 * machine (IDLE, STARTING, RUNNING, STOPPING) so that starts, stops and core callbacks that arrive
 * late or out of order do not corrupt it. start initializes the core environment once, waits for
 * any earlier run to stop, takes a new run id and submits the startLoop call to a single-thread
 * start executor. The core reports back through startup and shutdown, which advance the state and
 * fire the caller's onStarted callback at most once per run id. stopLoop calls go through a
 * separate control executor, so every wait for them is bounded by a timeout. lifecycleLock guards
 * the state, run id and start future, and callbackLock guards the pending callback fields.
 */
package io.sellanor.sellanor.vpn

import android.content.Context
import android.provider.Settings
import android.util.Base64
import android.util.Log
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class XrayCoreManager private constructor() : CoreCallbackHandler {
    companion object {
        /**
         * A full stop() can wait up to 2000 + 4000 + 1200 = 7200 ms: the stop command, then the
         * loop exit, then the forced stop.
         */
        private const val STOP_LOOP_COMMAND_TIMEOUT_MS = 2_000L
        private const val STOP_LOOP_AWAIT_EXIT_TIMEOUT_MS = 4_000L
        private const val FORCE_STOP_LOOP_TIMEOUT_MS = 1_200L
        /**
         * Passed to startLoop where a file descriptor is expected; -1 is never a valid descriptor.
         */
        private const val XRAY_TUN_FD_UNUSED = -1
        /**
         * Kotlin's lazy is synchronized by default, so every caller gets the same single instance.
         */
        val instance: XrayCoreManager by lazy { XrayCoreManager() }

        /**
         * SHA-256 always yields 32 bytes, and unpadded URL-safe Base64 turns them into 43
         * characters (32 × 8 / 6 rounded up), so the same seed gives the same key on every launch.
         */
        private fun deriveBaseKey(seed: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            val key = Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
            // Fall back to a random key if encoding produced nothing
            return key.ifEmpty {
                val fallback = ByteArray(32)
                SecureRandom().nextBytes(fallback)
                Base64.encodeToString(fallback, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
            }
        }
    }

    private enum class CoreState {
        IDLE,
        STARTING,
        RUNNING,
        STOPPING
    }

    /**
     * Gates the one-time initCoreEnv call; it is set back to false on failure so a later start
     * retries.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * startLoop runs on this thread, while stopLoop goes to controlExecutor, so a stop is never
     * queued behind the running loop.
     */
    private val startExecutor = Executors.newSingleThreadExecutor()
    private val controlExecutor = Executors.newSingleThreadExecutor()
    @Volatile
    private var controller: CoreController? = null
    private val lifecycleLock = Any()
    private val callbackLock = Any()
    /**
     * Set only inside the start task, so requestStopAndAwait can tell it is running on that task's
     * own thread.
     */
    private val onStartExecutorThread = ThreadLocal<Boolean>()
    @Volatile
    private var coreState: CoreState = CoreState.IDLE
    /**
     * Incremented by each start; tasks and callbacks compare their captured id with it to detect
     * that they are stale. Ids begin at 1, so 0 means "no run" in the fields below.
     */
    @Volatile
    private var activeRunId: Long = 0L
    @Volatile
    private var currentStartFuture: Future<*>? = null
    @Volatile
    private var pendingStartedCallback: (() -> Unit)? = null
    /**
     * Run id that pendingStartedCallback belongs to; 0 when nothing is pending.
     */
    @Volatile
    private var pendingStartedRunId: Long = 0L
    /**
     * Run id whose onStarted has already fired; it blocks a second firing for the same run.
     */
    @Volatile
    private var startedSignalRunId: Long = 0L

    /**
     * Returns once the work is scheduled. onError may be called on the caller's thread or later on
     * the start executor thread.
     */
    fun start(
        context: Context,
        config: String,
        onError: (Throwable) -> Unit,
        onStarted: (() -> Unit)? = null
    ) {
        val envReady = try {
            ensureInitialized(context)
            true
        } catch (t: Throwable) {
            Log.e("XrayCore", "Init failed", t)
            DiagnosticsLogger.log(LogLevel.ERROR, "XrayCore", "Failed to initialize core env", t)
            onError(t)
            false
        }
        if (!envReady) {
            return
        }

        val controller = this.controller ?: run {
            val error = IllegalStateException("Core controller not initialized")
            Log.e("XrayCore", "Start failed", error)
            DiagnosticsLogger.log(LogLevel.ERROR, "XrayCore", "Core controller missing", error)
            onError(error)
            return
        }
        // The previous run must be fully IDLE first; otherwise two loops could share the one
        // controller.
        if (!ensureStoppedBeforeStart()) {
            val error = IllegalStateException("Previous Xray run did not stop in time")
            Log.e("XrayCore", "Start rejected: stop-before-start failed", error)
            DiagnosticsLogger.log(LogLevel.ERROR, "XrayCore", "Rejecting start because stop did not complete", error)
            onError(error)
            return
        }
        // For example, if activeRunId is 3, this run becomes 4, and anything still tagged 3 is
        // treated as stale from here on.
        val runId = synchronized(lifecycleLock) {
            val nextRunId = activeRunId + 1L
            activeRunId = nextRunId
            coreState = CoreState.STARTING
            nextRunId
        }
        // Registered before submission, so a startup callback that fires while startLoop runs can
        // already find the callback for this run id.
        synchronized(callbackLock) {
            pendingStartedCallback = onStarted
            pendingStartedRunId = runId
            startedSignalRunId = 0L
        }
        DiagnosticsLogger.log(tag = "XrayCore", message = "Starting core (runId=$runId)")
        // Assigned under the lock. The task takes the same lock before doing anything, so it
        // cannot finish before currentStartFuture is set.
        synchronized(lifecycleLock) {
            currentStartFuture = startExecutor.submit {
                onStartExecutorThread.set(true)
                try {
                    // A newer start or a stop may have superseded this run before it got scheduled
                    val shouldStart = synchronized(lifecycleLock) {
                        activeRunId == runId && coreState == CoreState.STARTING
                    }
                    if (!shouldStart) {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "XrayCore",
                            "Skipping stale Xray start request (runId=$runId)"
                        )
                        clearStartCallback(runId)
                        return@submit
                    }
                    // Completion of this task is treated as the loop having exited:
                    // requestStopAndAwait waits on this future after issuing stopLoop.
                    controller.startLoop(config, XRAY_TUN_FD_UNUSED)
                    DiagnosticsLogger.log(tag = "XrayCore", message = "startLoop returned (runId=$runId)")
                } catch (throwable: Throwable) {
                    clearStartCallback(runId)
                    Log.e("XrayCore", "Start failed", throwable)
                    // An old run's failure must not reach onError after a newer start has taken
                    // over.
                    if (isRunCurrent(runId)) {
                        DiagnosticsLogger.log(LogLevel.ERROR, "XrayCore", "Core start failure", throwable)
                        onError(throwable)
                    } else {
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "XrayCore",
                            "Ignoring stale Xray start failure (runId=$runId)",
                            throwable
                        )
                    }
                } finally {
                    // Runs on success, failure and the stale skip alike, so the state cannot stay
                    // STARTING or STOPPING after the task ends.
                    markRunFinished(runId)
                    onStartExecutorThread.remove()
                }
            }
        }
    }

    /**
     * Drops the pending onStarted for every run, tries a graceful stop, then always issues a
     * forced stopLoop. It warns only if both attempts failed.
     */
    fun stop() {
        clearStartCallback(null)
        val stopped = requestStopAndAwait()
        val forceStopped = forceStopLoopSync("stop()")
        if (!stopped && !forceStopped) {
            DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "Xray stop did not complete within timeout")
        }
    }

    private fun ensureInitialized(context: Context) {
        // compareAndSet lets only one caller run initCoreEnv. If ANDROID_ID is null, a random UUID
        // is used, so the key then changes from launch to launch.
        if (isInitialized.compareAndSet(false, true)) {
            val assetsDir = File(context.filesDir, "xray_assets")
            if (!assetsDir.exists()) assetsDir.mkdirs()
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: UUID.randomUUID().toString()
            val baseKey = deriveBaseKey(androidId)
            try {
                Libv2ray.initCoreEnv(assetsDir.absolutePath, baseKey)
            } catch (throwable: Throwable) {
                isInitialized.set(false)
                DiagnosticsLogger.log(LogLevel.ERROR, "XrayCore", "Core env initialization failed", throwable)
                throw throwable
            }
            DiagnosticsLogger.log(
                tag = "XrayCore",
                message = "Core env initialized (baseKey length=${baseKey.length})"
            )
        }
        // The controller is created once and kept; this registers this object as its callback
        // handler.
        if (controller == null) {
            controller = Libv2ray.newCoreController(this)
            DiagnosticsLogger.log(tag = "XrayCore", message = "Core controller initialized")
        }
    }

    /**
     * Core callback. Only the first call in STARTING moves the state to RUNNING and fires
     * onStarted; a 0 result marks the call as ignored. 0 is always returned to the core.
     */
    override fun startup(): Long {
        Log.d("XrayCore", "Core startup")
        DiagnosticsLogger.log(tag = "XrayCore", message = "Core startup callback")
        val runId = synchronized(lifecycleLock) {
            when (coreState) {
                CoreState.STARTING -> {
                    coreState = CoreState.RUNNING
                    activeRunId
                }
                CoreState.RUNNING -> {
                    DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "Ignoring duplicate startup callback")
                    0L
                }
                CoreState.STOPPING, CoreState.IDLE -> {
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "XrayCore",
                        "Ignoring stale startup callback while state=$coreState"
                    )
                    0L
                }
            }
        }
        if (runId != 0L) {
            notifyStartedIfNeeded(runId)
        }
        return 0
    }

    override fun shutdown(): Long {
        Log.d("XrayCore", "Core shutdown")
        DiagnosticsLogger.log(tag = "XrayCore", message = "Core shutdown callback")
        // A shutdown that arrives while STARTING is assumed to belong to an earlier run, so the
        // new run's state is left as it is.
        val runIdToClear = synchronized(lifecycleLock) {
            val runId = when (coreState) {
                CoreState.STARTING -> {
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "XrayCore",
                        "Ignoring shutdown callback while STARTING to avoid stale transition"
                    )
                    null
                }
                CoreState.STOPPING, CoreState.RUNNING -> {
                    coreState = CoreState.IDLE
                    activeRunId
                }
                CoreState.IDLE -> {
                    DiagnosticsLogger.log(
                        LogLevel.WARN,
                        "XrayCore",
                        "Ignoring stale shutdown callback in IDLE state"
                    )
                    null
                }
            }
            // The reference is dropped only once the task is done, so a loop that is still running
            // stays available for stop to wait on.
            currentStartFuture?.takeIf { it.isDone }?.let { currentStartFuture = null }
            runId
        }
        runIdToClear?.let { clearStartCallback(it) }
        return 0
    }

    /**
     * Logs only. This runId comes from the core and is not compared with activeRunId.
     */
    override fun onEmitStatus(runId: Long, status: String?): Long {
        Log.d("XrayCore", "Core status[$runId]: $status")
        DiagnosticsLogger.log(
            tag = "XrayCore",
            message = "Status [$runId]: ${status ?: "no data"}"
        )
        return 0
    }

    /**
     * Fires only when this run id still owns the pending callback and has not fired yet. For
     * example, with a duplicate startup for run 4, the first call records 4 and clears the pending
     * fields, and the second sees pendingStartedRunId = 0 and does nothing. The callback runs
     * outside callbackLock.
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
        try {
            callback?.invoke()
        } catch (throwable: Throwable) {
            DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "onStarted callback failed", throwable)
        }
    }

    /**
     * null clears everything. An id clears only the fields that match it, so a stale run 3 cannot
     * wipe run 4's callback.
     */
    private fun clearStartCallback(runId: Long?) {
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

    /**
     * Reads the state without the lock; STARTING, RUNNING and STOPPING all lead to a bounded
     * stop-and-wait.
     */
    private fun ensureStoppedBeforeStart(): Boolean {
        val currentState = coreState
        if (currentState == CoreState.IDLE) {
            return true
        }
        DiagnosticsLogger.log(
            LogLevel.WARN,
            "XrayCore",
            "Start requested while core state=$currentState; waiting for stop before restart"
        )
        return requestStopAndAwait()
    }

    private fun requestStopAndAwait(): Boolean {
        val (shouldStop, startFuture) = synchronized(lifecycleLock) {
            when (coreState) {
                // This return leaves requestStopAndAwait itself, because synchronized is inline.
                CoreState.IDLE -> return true
                // Another caller already issued stopLoop, so this one only waits for the loop to
                // exit.
                CoreState.STOPPING -> false to currentStartFuture
                CoreState.RUNNING, CoreState.STARTING -> {
                    coreState = CoreState.STOPPING
                    true to currentStartFuture
                }
            }
        }

        val stopIssued = if (shouldStop) {
            try {
                controlExecutor.submit {
                    try {
                        controller?.stopLoop()
                        DiagnosticsLogger.log(tag = "XrayCore", message = "Xray stopLoop command issued")
                    } catch (throwable: Throwable) {
                        Log.e("XrayCore", "Stop failed", throwable)
                        DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "Failed to stop core cleanly", throwable)
                    }
                }.get(STOP_LOOP_COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                true
            } catch (timeout: TimeoutException) {
                DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "Xray stopLoop command timeout", timeout)
                false
            } catch (throwable: Throwable) {
                DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "Xray stopLoop command failed", throwable)
                false
            }
        } else {
            true
        }

        // Waiting on the start future from its own thread would deadlock
        val calledFromStartExecutor = onStartExecutorThread.get() == true
        val exited = when {
            startFuture == null -> true
            calledFromStartExecutor -> false
            else -> {
                try {
                    startFuture.get(STOP_LOOP_AWAIT_EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    true
                } catch (timeout: TimeoutException) {
                    DiagnosticsLogger.log(LogLevel.WARN, "XrayCore", "Timed out waiting for Xray loop exit")
                    false
                } catch (_: Throwable) {
                    // An ExecutionException or cancellation means the task is no longer running,
                    // which counts as exited.
                    true
                }
            }
        }

        // The state goes to IDLE only when both steps succeeded and no other transition has
        // replaced STOPPING in the meantime.
        val done = stopIssued && exited
        synchronized(lifecycleLock) {
            if (done && coreState == CoreState.STOPPING) {
                coreState = CoreState.IDLE
            }
            if (done) {
                currentStartFuture?.takeIf { it.isDone }?.let { currentStartFuture = null }
            }
        }
        return done
    }

    /**
     * Calls stopLoop whatever the state, then forces IDLE even on timeout. It returns true when no
     * controller exists, since there is nothing to stop.
     */
    private fun forceStopLoopSync(reason: String): Boolean {
        val controller = controller ?: return true
        val issued = try {
            controlExecutor.submit {
                runCatching { controller.stopLoop() }
                    .onSuccess {
                        DiagnosticsLogger.log(
                            tag = "XrayCore",
                            message = "Force stopLoop command issued ($reason)"
                        )
                    }
                    .onFailure { throwable ->
                        DiagnosticsLogger.log(
                            LogLevel.WARN,
                            "XrayCore",
                            "Force stopLoop command failed ($reason)",
                            throwable
                        )
                    }
            }.get(FORCE_STOP_LOOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            true
        } catch (timeout: TimeoutException) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "XrayCore",
                "Force stopLoop command timeout ($reason)",
                timeout
            )
            false
        } catch (throwable: Throwable) {
            DiagnosticsLogger.log(
                LogLevel.WARN,
                "XrayCore",
                "Force stopLoop command crashed ($reason)",
                throwable
            )
            false
        }
        synchronized(lifecycleLock) {
            coreState = CoreState.IDLE
            currentStartFuture?.takeIf { it.isDone }?.let { currentStartFuture = null }
        }
        return issued
    }

    /**
     * Called when a start task ends. A stale id, or a state that is already IDLE, changes nothing.
     * Otherwise the state becomes IDLE, and the callback is cleared only if the loop ended while
     * STARTING or STOPPING. From RUNNING, notifyStartedIfNeeded has already consumed it.
     */
    private fun markRunFinished(runId: Long) {
        val clearCallbacks = synchronized(lifecycleLock) {
            val currentRunId = activeRunId
            val shouldClear = if (currentRunId != runId || coreState == CoreState.IDLE) {
                false
            } else {
                val stateWasTransitioning = coreState == CoreState.STARTING || coreState == CoreState.STOPPING
                coreState = CoreState.IDLE
                stateWasTransitioning
            }
            currentStartFuture?.takeIf { it.isDone }?.let { currentStartFuture = null }
            shouldClear
        }
        if (clearCallbacks) {
            clearStartCallback(runId)
        }
    }

    /**
     * Read under lifecycleLock so it sees the latest start's increment.
     */
    private fun isRunCurrent(runId: Long): Boolean {
        return synchronized(lifecycleLock) { activeRunId == runId }
    }
}
