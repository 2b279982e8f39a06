/*
 * Starts a local SOCKS proxy through the ByeDpiProxy JNI wrapper by trying argument variants one
 * after another until one both listens on the requested port and carries HTTPS probes. start
 * builds a probe plan and an ordered variant list, moves the last successful strategy to the
 * front, then runs each variant on its own daemon worker thread while the calling thread polls the
 * port and sends probes through the proxy. The worker thread and the caller share outcome fields:
 * exit code, thrown error and probe failure. start reads these fields to build a failure reason. A
 * variant that works is cached in memory and in SharedPreferences for later starts. stop, and
 * start itself, tear down the current worker first, so only one runs at a time.
 */
package io.sellanor.sellanor.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import io.github.ralretec.byedpi.core.ByeDpiProxy
import io.sellanor.sellanor.DiagnosticsLogger
import io.sellanor.sellanor.LogLevel
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Locale

/**
 * start blocks its caller through socket connects, sleeps and HTTP requests until a variant passes
 * or the startup budget runs out.
 */
class DpiProxyProcess(
    private val context: Context,
) {
    /**
     * baseUrls must all succeed, and at least one of requiredUrls must succeed when that list is
     * non-empty. attemptUrls is the list actually fetched in each round. canaryUrls are only named
     * in failure summaries.
     */
    private data class ProbePlan(
        val baseUrls: List<String>,
        val requiredUrls: List<String>,
        val canaryUrls: List<String>,
        val attemptUrls: List<String>,
    )

    /**
     * Set by start and cleared by stop or after a failed start; stopRunningProxy keeps it, so one
     * JNI instance serves every variant of a start call.
     */
    @Volatile
    private var proxy: ByeDpiProxy? = null

    @Volatile
    private var workerThread: Thread? = null

    /**
     * The worker thread writes this field and the calling thread reads it, so it is volatile;
     * start resets it before each variant.
     */
    @Volatile
    private var workerExitCode: Int? = null

    @Volatile
    private var workerStartError: Throwable? = null

    /**
     * Written by waitForProxyTraffic after each failed round and read by start when it builds the
     * socks_probe_failed reason.
     */
    @Volatile
    private var workerProbeFailure: String? = null

    /**
     * After a failed start this holds the first and last variant reasons joined as "first=… |
     * last=…", or just one reason when they match.
     */
    @Volatile
    var lastFailureReason: String? = null
        private set

    fun start(
        port: Int,
        requiredProbeUrls: List<String> = emptyList(),
        startupBudgetMs: Long = STARTUP_BUDGET_MS,
        verifyTrafficProbe: Boolean = true,
    ): Boolean {
        // Releases any earlier worker and its port before a new variant tries to bind the same
        // port.
        stop()
        lastFailureReason = null

        val probePlan = buildProbePlan(requiredProbeUrls)
        // Short budgets are raised, so a caller passing 200 ms still gets 900 ms.
        val budgetMs = startupBudgetMs.coerceAtLeast(MIN_STARTUP_BUDGET_MS)
        val preferredKey = resolvePreferredStrategyKey()
        // The fast and strict flags can't both be true, because fast requires that no messaging
        // keyword is present and strict requires one.
        val preferFastProfiles = shouldPreferFastProfileOrder(requiredProbeUrls)
        val preferStrictProfiles = shouldPreferStrictProfileOrder(requiredProbeUrls)
        val nativeLibraryDir = context.applicationInfo.nativeLibraryDir
        // A constructor failure becomes a jni_init_error reason that names the native library
        // directory, and start returns false instead of throwing.
        val jniInitError = runCatching { ByeDpiProxy() }
            .onFailure { DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi JNI init failed", it) }
        val createdProxy = jniInitError.getOrNull()
        if (createdProxy == null) {
            val fallbackReason = sanitizeReason(jniInitError.exceptionOrNull()?.message)
            lastFailureReason = buildString {
                append("jni_init_error:nativeDir=")
                append(nativeLibraryDir)
                if (!fallbackReason.isNullOrBlank()) {
                    append(":")
                    append(fallbackReason)
                }
            }
            return false
        }

        proxy = createdProxy
        // One deadline covers all variants, and every later wait is capped by the time left before
        // it.
        val budgetDeadlineMs = System.currentTimeMillis() + budgetMs
        // If a cached strategy matches a variant, that variant moves to the front and the rest
        // keep their order.
        val variants = prioritizeVariants(
            buildArgumentVariants(port, preferFastProfiles, preferStrictProfiles),
        )
        var firstFailure: String? = null
        var lastFailure: String? = null

        DiagnosticsLogger.log(
            tag = TAG,
            message = "byedpi launch mode=JNI candidates=${variants.size} probes=${probePlan.attemptUrls.size} required=${probePlan.requiredUrls.size} " +
                "budget=${budgetMs}ms preferred=${if (preferredKey.isNullOrBlank()) "none" else "cached"} " +
                "order=${resolveProfileOrderLabel(preferFastProfiles, preferStrictProfiles)} " +
                "nativeDir=$nativeLibraryDir",
        )
        Log.e(
            TRACE_TAG,
            "byedpi launch candidates=${variants.size} probes=${probePlan.attemptUrls.size} required=${probePlan.requiredUrls.size} " +
                "budget=${budgetMs}ms preferred=${if (preferredKey.isNullOrBlank()) "none" else "cached"} " +
                "order=${resolveProfileOrderLabel(preferFastProfiles, preferStrictProfiles)} " +
                "nativeDir=$nativeLibraryDir",
        )

        for ((index, variantArgs) in variants.withIndex()) {
            // The budget is checked only before a variant starts; a variant already running gets
            // its waits shortened rather than being cut off.
            if (System.currentTimeMillis() >= budgetDeadlineMs) {
                val budgetReason = "startup_budget_exceeded:${budgetMs}ms"
                if (firstFailure == null) {
                    firstFailure = budgetReason
                }
                lastFailure = budgetReason
                lastFailureReason = budgetReason
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi startup budget exceeded before variant ${index + 1}")
                break
            }

            // Clears the shared outcome fields so the classification below reflects only this
            // variant.
            workerExitCode = null
            workerStartError = null
            workerProbeFailure = null

            val worker = Thread(
                {
                    // startProxy blocks for as long as the proxy runs, so a live worker thread
                    // means a running proxy; its return value or exception is stored for the
                    // caller.
                    runCatching { createdProxy.startProxy(variantArgs) }
                        .onSuccess { exitCode ->
                            workerExitCode = exitCode
                            DiagnosticsLogger.log(
                                if (exitCode == 0) LogLevel.INFO else LogLevel.WARN,
                                TAG,
                                "byedpi JNI thread exited with code $exitCode",
                            )
                        }
                        .onFailure { error ->
                            workerStartError = error
                            DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi JNI thread failed", error)
                        }
                },
                "byedpi-jni-${index + 1}",
            ).apply {
                // Daemon, so a stuck native call does not keep the process alive at shutdown.
                isDaemon = true
                start()
            }
            workerThread = worker

            // Capped by the remaining budget; with 400 ms left the port wait gets 400 ms rather
            // than 900 ms.
            val initialReadyTimeoutMs = remainingBudgetMs(budgetDeadlineMs).coerceAtMost(PORT_READY_TIMEOUT_MS)
            val portReady = waitForPortReady(
                worker = worker,
                port = port,
                timeoutMs = initialReadyTimeoutMs,
            )
            if (portReady) {
                // When probing is off, an open port alone counts as success and the variant is
                // cached.
                if (!verifyTrafficProbe) {
                    rememberSuccessfulVariant(variantArgs)
                    DiagnosticsLogger.log(
                        tag = TAG,
                        message = "byedpi started (variant=${index + 1}, args=${variantArgs.joinToString(" ")}, probe=skipped)",
                    )
                    Log.e(TRACE_TAG, "byedpi started variant=${index + 1} probe=skipped")
                    return true
                }

                // Traffic probing gets at most 1600 ms, and less if the budget is nearly spent.
                val probeTimeoutMs = remainingBudgetMs(budgetDeadlineMs).coerceAtMost(SOCKS_READY_TIMEOUT_MS)
                val trafficReady = waitForProxyTraffic(
                    worker = worker,
                    port = port,
                    timeoutMs = probeTimeoutMs,
                    probePlan = probePlan,
                )
                if (trafficReady) {
                    rememberSuccessfulVariant(variantArgs)
                    val message = "byedpi started (variant=${index + 1}, args=${variantArgs.joinToString(" ")})"
                    DiagnosticsLogger.log(tag = TAG, message = message)
                    Log.e(TRACE_TAG, "byedpi started variant=${index + 1}")
                    return true
                }

                // If no probe round stored a reason, the failure is reported as
                // traffic_probe_timeout.
                val probeFailure = workerProbeFailure.orEmpty().ifBlank { "traffic_probe_timeout" }
                val reason = buildFailureReason(index, variants.size, "socks_probe_failed:$probeFailure")
                if (firstFailure == null) {
                    firstFailure = reason
                }
                lastFailure = reason
                lastFailureReason = reason
                DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi variant ${index + 1} failed: $reason")
                Log.e(TRACE_TAG, "byedpi variant ${index + 1} failed: $reason")
                // Stops this variant before the next one tries the same port.
                stopRunningProxy()
                continue
            }

            // Checks run in this order: thrown error, then exit code, then a still-running worker,
            // then unknown. For example, startProxy returning 1 on the second of 30 variants gives
            // "variant_2_of_30_exit_before_bind:code=1@jni".
            val reason = when {
                workerStartError != null -> {
                    buildFailureReason(
                        index = index,
                        total = variants.size,
                        base = "jni_exception:${workerStartError?.javaClass?.simpleName}:${sanitizeReason(workerStartError?.message).orEmpty()}",
                    )
                }

                workerExitCode != null -> {
                    buildFailureReason(
                        index = index,
                        total = variants.size,
                        base = "exit_before_bind:code=$workerExitCode",
                    )
                }

                // The worker is still running but the port never accepted a connection within the
                // wait.
                worker.isAlive -> {
                    buildFailureReason(
                        index = index,
                        total = variants.size,
                        base = "port_not_ready_timeout",
                    )
                }

                else -> {
                    buildFailureReason(
                        index = index,
                        total = variants.size,
                        base = "unknown_start_failure",
                    )
                }
            }
            if (firstFailure == null) {
                firstFailure = reason
            }
            lastFailure = reason
            lastFailureReason = reason
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi variant ${index + 1} failed: $reason")
            Log.e(TRACE_TAG, "byedpi variant ${index + 1} failed: $reason")
            stopRunningProxy()
        }

        // Merges the first and last reasons so a log shows both how the run began failing and how
        // it ended.
        if (!firstFailure.isNullOrBlank() && !lastFailure.isNullOrBlank()) {
            lastFailureReason = if (firstFailure != lastFailure) {
                "first=$firstFailure | last=$lastFailure"
            } else {
                lastFailure
            }
        } else if (lastFailureReason == null) {
            lastFailureReason = "unknown_start_failure"
        }

        // The last variant's worker was already stopped inside the loop; only the instance
        // reference is left to drop.
        proxy = null
        DiagnosticsLogger.log(LogLevel.ERROR, TAG, "Unable to start byedpi on port $port")
        Log.e(TRACE_TAG, "byedpi failed on port=$port reason=${lastFailureReason ?: "unknown"}")
        return false
    }

    fun stop() {
        stopRunningProxy()
        proxy = null
    }

    /**
     * True only while a worker thread runs and an instance is held, so it is false after stop or a
     * failed start.
     */
    fun isAlive(): Boolean = workerThread?.isAlive == true && proxy != null

    /**
     * Clears workerThread first, asks the proxy to stop, and joins for up to 2000 ms. If the
     * worker is still alive, it calls jniForceClose and joins for up to 1200 ms more, so one call
     * can block for about 3.2 s. It leaves proxy set so start can reuse the instance.
     */
    private fun stopRunningProxy() {
        val worker = workerThread
        workerThread = null
        val activeProxy = proxy

        runCatching { activeProxy?.stopProxy() }
            .onFailure { DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi stopProxy failed", it) }

        if (worker != null) {
            // An interrupted join counts as not stopped, which leads to the force-close path.
            val stopped = runCatching {
                worker.join(PROCESS_STOP_TIMEOUT_MS)
                !worker.isAlive
            }.getOrDefault(false)

            if (!stopped) {
                runCatching { activeProxy?.jniForceClose() }
                    .onFailure { DiagnosticsLogger.log(LogLevel.WARN, TAG, "byedpi jniForceClose failed", it) }
                runCatching { worker.join(FORCE_CLOSE_TIMEOUT_MS) }
            }
        }

        workerExitCode = null
        workerStartError = null
        workerProbeFailure = null
    }

    private fun waitForPortReady(
        worker: Thread,
        port: Int,
        timeoutMs: Long,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Uses <= so even a zero timeout gets one connect attempt.
        while (System.currentTimeMillis() <= deadline) {
            if (!worker.isAlive) return false

            val connected = runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 350)
                }
                true
            }.getOrDefault(false)

            if (connected) {
                return true
            }

            // The flag is true when the sleep completes; an InterruptedException yields false and
            // ends polling.
            val interrupted = runCatching {
                Thread.sleep(PORT_POLL_MS)
                true
            }.getOrDefault(false)
            if (!interrupted) break
        }
        return false
    }

    /**
     * Each round fetches every attempt URL one after another through the SOCKS port, with 850 ms
     * connect and read timeouts. The deadline is checked only between rounds, so the last round
     * can overrun it.
     */
    private fun waitForProxyTraffic(
        worker: Thread,
        port: Int,
        timeoutMs: Long,
        probePlan: ProbePlan,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() <= deadline) {
            if (!worker.isAlive) {
                workerProbeFailure = "worker_exited"
                return false
            }

            val succeeded = linkedSetOf<String>()
            val failed = linkedMapOf<String, String>()
            probePlan.attemptUrls.forEach { probeUrl ->
                val probeError = probeHttpsViaSocks(
                    socksPort = port,
                    probeUrl = probeUrl,
                    timeoutMs = SOCKS_PROBE_CONNECT_TIMEOUT_MS,
                )
                if (probeError == null) {
                    succeeded += probeUrl
                } else {
                    failed[probeUrl] = probeError
                }
            }

            // Example: base [gstatic] and required [api.telegram.org]. If gstatic answers but the
            // second host fails, baseMet is true, requiredMet is false, and the round fails.
            val requiredMet = probePlan.requiredUrls.isEmpty() || probePlan.requiredUrls.any { it in succeeded }
            val baseMet = probePlan.baseUrls.all { it in succeeded }
            if (baseMet && requiredMet) {
                return true
            }

            // Overwritten each round, so start sees the summary from the last completed round.
            workerProbeFailure = summarizeProbeFailure(
                probePlan = probePlan,
                succeeded = succeeded,
                failures = failed,
            )

            val interrupted = runCatching {
                Thread.sleep(SOCKS_POLL_MS)
                true
            }.getOrDefault(false)
            if (!interrupted) {
                // Stops retrying when interrupted and records probe_interrupted.
                workerProbeFailure = "probe_interrupted"
                break
            }
        }
        return false
    }

    private fun buildProbePlan(requiredProbeUrls: List<String>): ProbePlan {
        val baseUrls = PROBE_URLS.take(1)
        val baseFastCanaries = PROBE_URLS.drop(1).take(1)
        val requiredUrls = requiredProbeUrls
            .mapNotNull(::normalizeProbeUrl)
            .distinct()
            .take(MAX_REQUIRED_PROBE_URLS)
        // distinct makes a required URL equal to the base URL get fetched only once per round.
        val attemptUrls = if (requiredUrls.isNotEmpty()) {
            (baseUrls + requiredUrls).distinct()
        } else {
            baseUrls
        }
        return ProbePlan(
            baseUrls = baseUrls,
            requiredUrls = requiredUrls,
            canaryUrls = baseFastCanaries,
            attemptUrls = attemptUrls,
        )
    }

    private fun normalizeProbeUrl(raw: String?): String? {
        val value = raw?.trim()
            .orEmpty()
        if (value.isBlank()) return null
        if (!value.startsWith("http://") && !value.startsWith("https://")) return null
        return value
    }

    /**
     * Builds space-separated sections for missing base, required and canary hosts, plus at most
     * two host:error pairs in probe order. Example: "required_missing=api.telegram.org
     * fail=api.telegram.org:timeout". If every section is empty, it returns
     * probe_requirements_not_met.
     */
    private fun summarizeProbeFailure(
        probePlan: ProbePlan,
        succeeded: Set<String>,
        failures: Map<String, String>,
    ): String {
        val baseMissing = probePlan.baseUrls
            .filterNot { it in succeeded }
            .map(::shortProbeLabel)
        val requiredMissing = probePlan.requiredUrls
            .filterNot { it in succeeded }
            .map(::shortProbeLabel)
        // Canary hosts are reported only when the caller passed no required URLs.
        val canaryMissing = if (probePlan.requiredUrls.isEmpty()) {
            probePlan.canaryUrls
                .filterNot { it in succeeded }
                .map(::shortProbeLabel)
        } else {
            emptyList()
        }
        val failureHint = failures.entries
            .take(2)
            .joinToString(",") { (url, reason) ->
                "${shortProbeLabel(url)}:$reason"
            }

        return buildString {
            if (baseMissing.isNotEmpty()) {
                append("base_missing=")
                append(baseMissing.joinToString(","))
            }
            if (requiredMissing.isNotEmpty()) {
                if (isNotEmpty()) append(" ")
                append("required_missing=")
                append(requiredMissing.joinToString(","))
            }
            if (canaryMissing.isNotEmpty()) {
                if (isNotEmpty()) append(" ")
                append("canary_missing=")
                append(canaryMissing.joinToString(","))
            }
            if (failureHint.isNotBlank()) {
                if (isNotEmpty()) append(" ")
                append("fail=")
                append(failureHint)
            }
        }.ifBlank { "probe_requirements_not_met" }
    }

    private fun shortProbeLabel(url: String): String {
        val host = url
            .substringAfter("://")
            .substringBefore('/')
        return host.ifBlank { url }
    }

    /**
     * Returns null when a status from 200 to 499 comes back, so a redirect or a 404 still counts
     * as passing the proxy. Other codes give "http_<code>", and exceptions give their cleaned
     * message or else the class name.
     */
    private fun probeHttpsViaSocks(
        socksPort: Int,
        probeUrl: String,
        timeoutMs: Int,
    ): String? = runCatching {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        // The connection is wrapped by Firebase Performance instrumentation before use.
        val connection = (FirebasePerfUrlConnection.instrument(URL(probeUrl).openConnection(proxy)) as HttpURLConnection)
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // Redirects are not followed, so one request measures one hop through the proxy.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "Sellanor-DPI-Probe/1.0")
            connection.setRequestProperty("Accept", "*/*")
            connection.connect()
            // Reading responseCode sends the request and waits for the status line.
            val responseCode = connection.responseCode
            // inputStream throws for error statuses and errorStream can be null; both closes are
            // wrapped so neither can turn a reached host into a failure.
            runCatching { connection.inputStream?.close() }
            runCatching { connection.errorStream?.close() }
            if (responseCode !in 200..499) "http_$responseCode" else null
        } finally {
            connection.disconnect()
        }
    }.getOrElse { error ->
        sanitizeReason(error.message) ?: error.javaClass.simpleName
    }

    private fun buildArgumentVariants(
        port: Int,
        preferFastProfiles: Boolean,
        preferStrictProfiles: Boolean,
    ): List<Array<String>> {
        val variants = mutableListOf<Array<String>>()
        val variantKeys = linkedSetOf<String>()
        val bundledProfiles = loadBundledStrategyProfiles()
        val stableProfiles = listOf(
            "-Ku -a1 -An -At,r,s",
            "-Ku -a1 -An -o1 -At,r,s -d1",
            "-Ku -a1 -An -o1 -At,r,s",
            "-Ku -An -At,r,s",
            "-Ku -An -o1 -At,r,s -d1",
            "-At,r,s,n",
            "-A t,r,s",
            "-At,r",
        )
        val fastProfiles = listOf(
            "-s1+s -d3+s -a1",
            "-d1 -s3+s -a1",
            "-o1+s -d3+s -a1",
            "-s1 -f-1 -S -a1",
            "-o1 -s4 -s6 -a1",
        )
        // The empty profile yields variants that carry only the listen address and port.
        val combinedFallbackProfiles = listOf("")
        // Strict order skips the fast profiles entirely. Fast order tries them first. The default
        // tries them after the stable and bundled profiles.
        val profilePlan = if (preferStrictProfiles) {
            (stableProfiles + bundledProfiles + combinedFallbackProfiles).distinct()
        } else if (preferFastProfiles) {
            (fastProfiles + stableProfiles + bundledProfiles + combinedFallbackProfiles).distinct()
        } else {
            (stableProfiles + bundledProfiles + fastProfiles + combinedFallbackProfiles).distinct()
        }
        val binaryNames = listOf("byedpi", "ciadpi")

        fun addArgumentVariant(
            binaryName: String,
            profileTokens: List<String>,
            useSplitPortIpTokens: Boolean,
        ) {
            // When a profile already sets the address or port, nothing is added for it, so the
            // joined and split variants become identical and the second is dropped as a duplicate.
            val hasIpArg = hasIpArgument(profileTokens)
            val hasPortArg = hasPortArgument(profileTokens)

            val argsList = mutableListOf<String>()
            argsList += binaryName
            if (!hasIpArg) {
                if (useSplitPortIpTokens) {
                    argsList += listOf("-i", "127.0.0.1")
                } else {
                    argsList += "-i127.0.0.1"
                }
            }
            if (!hasPortArg) {
                if (useSplitPortIpTokens) {
                    argsList += listOf("-p", port.toString())
                } else {
                    argsList += "-p$port"
                }
            }
            argsList += profileTokens

            // Joins with a control character so different token splits can't produce the same key.
            val key = argsList.joinToString("\u0001")
            if (variantKeys.add(key)) {
                variants += argsList.toTypedArray()
            }
        }

        binaryNames.forEach { binaryName ->
            profilePlan.forEach { profile ->
                val profileTokens = tokenizeProfile(profile)
                addArgumentVariant(
                    binaryName = binaryName,
                    profileTokens = profileTokens,
                    useSplitPortIpTokens = false,
                )
                addArgumentVariant(
                    binaryName = binaryName,
                    profileTokens = profileTokens,
                    useSplitPortIpTokens = true,
                )
            }
        }

        return variants
    }

    /**
     * Keeps lines with the text after '#' removed. A line is kept only when it is non-empty, has
     * no braces, starts with '-' and contains "-a1". Kept lines are sorted shortest first, with
     * equal lengths staying in file order, and at most 14 are returned. A missing or unreadable
     * asset gives an empty list and a warning.
     */
    private fun loadBundledStrategyProfiles(
        maxProfiles: Int = 14,
    ): List<String> {
        return runCatching {
            context.assets.open(BUNDLED_STRATEGIES_ASSET).bufferedReader().useLines { lines ->
                lines.mapNotNull { rawLine ->
                    rawLine.substringBefore('#').trim().takeIf { it.isNotEmpty() }
                }
                    .filterNot { profile ->
                        profile.contains('{') || profile.contains('}')
                    }
                    .filter { profile -> profile.startsWith("-") }
                    .filter { profile ->
                        profile.contains("-a1")
                    }
                    .sortedBy(String::length)
                    .take(maxProfiles)
                    .toList()
            }
        }.onFailure { error ->
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unable to load bundled DPI strategies", error)
        }.getOrDefault(emptyList())
    }

    /**
     * Splits on whitespace only, with no quoting; an empty profile yields an empty list.
     */
    private fun tokenizeProfile(profile: String): List<String> {
        return profile
            .trim()
            .split(Regex("\\s+"))
            .map(String::trim)
            .filter { it.isNotEmpty() }
    }

    /**
     * Any token longer than two characters that starts with "-i" counts as an address argument.
     */
    private fun hasIpArgument(tokens: List<String>): Boolean = tokens.any { token ->
        token == "-i" ||
            token == "--ip" ||
            token.startsWith("--ip=") ||
            (token.startsWith("-i") && token.length > 2)
    }

    private fun hasPortArgument(tokens: List<String>): Boolean = tokens.any { token ->
        token == "-p" ||
            token == "--port" ||
            token.startsWith("--port=") ||
            (token.startsWith("-p") && token.length > 2)
    }

    /**
     * Index 2 of 30 with base "port_not_ready_timeout" gives
     * "variant_3_of_30_port_not_ready_timeout@jni".
     */
    private fun buildFailureReason(
        index: Int,
        total: Int,
        base: String,
    ): String = "variant_${index + 1}_of_${total}_$base@jni"

    /**
     * Only the first variant whose key matches is moved. Joined and split forms share a key, so
     * the joined form moves. A match already at index 0, or no match, leaves the list as it is.
     */
    private fun prioritizeVariants(variants: List<Array<String>>): List<Array<String>> {
        val preferredKey = resolvePreferredStrategyKey() ?: return variants
        val preferredIndex = variants.indexOfFirst { vars ->
            strategyKey(vars) == preferredKey
        }
        if (preferredIndex <= 0) {
            return variants
        }
        val preferred = variants[preferredIndex]
        return buildList(variants.size) {
            add(preferred)
            variants.forEachIndexed { index, vars ->
                if (index != preferredIndex) add(vars)
            }
        }
    }

    /**
     * The key is stored in the process-wide companion field and in preferences; apply writes to
     * disk asynchronously, and failures are only logged.
     */
    private fun rememberSuccessfulVariant(args: Array<String>) {
        val key = strategyKey(args)
        if (key.isBlank()) return
        lastSuccessfulStrategyKey = key
        runCatching {
            strategyPrefs.edit()
                .putString(PREF_LAST_SUCCESSFUL_STRATEGY, key)
                .putLong(PREF_LAST_SUCCESSFUL_AT, System.currentTimeMillis())
                .apply()
        }.onFailure {
            DiagnosticsLogger.log(LogLevel.WARN, TAG, "Unable to persist byedpi strategy cache", it)
        }
    }

    // Identifies a variant by its arguments without the listen address and port.
    private fun strategyKey(args: Array<String>): String {
        val parts = mutableListOf<String>()
        var index = 0
        while (index < args.size) {
            val token = args[index]
            when {
                token == "-i" || token == "--ip" || token == "-p" || token == "--port" -> {
                    index += 2
                }

                token.startsWith("--ip=") ||
                    token.startsWith("--port=") ||
                    ((token.startsWith("-i") || token.startsWith("-p")) && token.length > 2) -> {
                    index += 1
                }

                else -> {
                    parts += token
                    index += 1
                }
            }
        }
        return parts.joinToString("\u0001")
    }

    /**
     * The in-memory key wins. Otherwise the stored preference is read and copied into memory, and
     * a blank or unreadable value gives null.
     */
    private fun resolvePreferredStrategyKey(): String? {
        val inMemory = lastSuccessfulStrategyKey
        if (!inMemory.isNullOrBlank()) return inMemory
        val persisted = runCatching {
            strategyPrefs.getString(PREF_LAST_SUCCESSFUL_STRATEGY, null)
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        if (!persisted.isNullOrBlank()) {
            lastSuccessfulStrategyKey = persisted
        }
        return persisted
    }

    /**
     * Clamped at zero so the capped timeouts never go negative; a zero timeout still allows one
     * attempt.
     */
    private fun remainingBudgetMs(deadlineMs: Long): Long {
        return (deadlineMs - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /**
     * Turns line breaks and whitespace runs into single spaces, trims the result and caps it at
     * 180 characters. Null or blank input gives null.
     */
    private fun sanitizeReason(raw: String?): String? {
        val trimmed = raw
            ?.replace('\n', ' ')
            ?.replace('\r', ' ')
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            .orEmpty()
        return trimmed.takeIf { it.isNotEmpty() }?.take(180)
    }

    companion object {
        private const val TAG = "DpiProxyProcess"
        private const val TRACE_TAG = "SELLANOR_TRACE"
        private const val STRATEGY_PREFS_NAME = "sellanor_dpi_proxy"
        private const val PREF_LAST_SUCCESSFUL_STRATEGY = "last_successful_strategy"
        private const val PREF_LAST_SUCCESSFUL_AT = "last_successful_at"
        private const val STARTUP_BUDGET_MS = 6500L
        private const val MIN_STARTUP_BUDGET_MS = 900L
        private const val PORT_READY_TIMEOUT_MS = 900L
        private const val SOCKS_READY_TIMEOUT_MS = 1600L
        private const val SOCKS_PROBE_CONNECT_TIMEOUT_MS = 850
        private const val FORCE_CLOSE_TIMEOUT_MS = 1200L
        private const val PORT_POLL_MS = 90L
        private const val PROCESS_STOP_TIMEOUT_MS = 2000L
        private const val SOCKS_POLL_MS = 110L
        private const val MAX_REQUIRED_PROBE_URLS = 1
        private const val BUNDLED_STRATEGIES_ASSET = "dpi/proxytest_strategies.list"
        /**
         * Shared by every instance in the process, so a strategy learned by one instance reorders
         * variants for the next.
         */
        @Volatile
        private var lastSuccessfulStrategyKey: String? = null
        /**
         * buildProbePlan uses only the first two entries.
         */
        private val PROBE_URLS: List<String> = listOf(
            "https://www.gstatic.com/generate_204",
            "https://youtubei.googleapis.com/generate_204",
            "https://api.telegram.org",
        )
    }

    /**
     * Opened lazily on first use of the strategy cache, in private mode.
     */
    private val strategyPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(STRATEGY_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * True only when some required URL mentions a video keyword and none mentions a messaging
     * keyword, compared case-insensitively. For example, [youtube URL] gives true, and [youtube
     * URL, telegram URL] gives false.
     */
    private fun shouldPreferFastProfileOrder(requiredProbeUrls: List<String>): Boolean {
        if (requiredProbeUrls.isEmpty()) return false
        val normalized = requiredProbeUrls.map { it.lowercase(Locale.ROOT) }
        val hasVideoTarget = normalized.any { probe ->
            probe.contains("youtube") ||
                probe.contains("googlevideo") ||
                probe.contains("ytimg")
        }
        if (!hasVideoTarget) return false
        val hasStrictMessagingTarget = normalized.any { probe ->
            probe.contains("telegram") ||
                probe.contains("discord")
        }
        return !hasStrictMessagingTarget
    }

    /**
     * True when any required URL mentions a messaging keyword, in any letter case.
     */
    private fun shouldPreferStrictProfileOrder(requiredProbeUrls: List<String>): Boolean {
        if (requiredProbeUrls.isEmpty()) return false
        val normalized = requiredProbeUrls.map { it.lowercase(Locale.ROOT) }
        return normalized.any { probe ->
            probe.contains("telegram") ||
                probe.contains("discord")
        }
    }

    /**
     * Gives strict precedence in the same way as the profile plan, so the logged label matches the
     * order actually tried.
     */
    private fun resolveProfileOrderLabel(
        preferFastProfiles: Boolean,
        preferStrictProfiles: Boolean,
    ): String = when {
        preferStrictProfiles -> "strict"
        preferFastProfiles -> "fast"
        else -> "stable"
    }
}
