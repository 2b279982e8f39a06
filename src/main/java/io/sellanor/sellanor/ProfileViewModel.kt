/*
 * Holds the app's profile, server list, refresh flags, current IP and speed-test results as
 * StateFlows; the profile is loaded from UserPreferences when the view model is created. Most
 * setters save a value to UserPreferences and then call update. update replaces the profile and,
 * while SellanorVpnService runs, sends it the new profile. Routing fields and tunnel presets are
 * saved instead by the collectors started in init. The view model also imports subscription
 * payloads into servers, and runs ping sweeps with a cooldown and a queued rerun. It looks up the
 * public IP and runs a download and upload speed test whose progress is kept per server id.
 */
package io.sellanor.sellanor

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.sellanor.sellanor.data.SubscriptionMeta
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.data.VlessImport
import io.sellanor.sellanor.di.AppContainer
import io.sellanor.sellanor.monitor.RegionHealthReporter
import io.sellanor.sellanor.monitor.RegionMonitor
import io.sellanor.sellanor.vpn.NetworkPingProber
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * An AndroidViewModel, because loadProfile runs during construction and needs the Application to
 * read preferences.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * success is true exactly when no error message was reported.
     */
    data class ImportResult(val success: Boolean, val message: String? = null)

    /**
     * The routing fields gathered into one value, so routingPersist emits only when at least one
     * of them changes.
     */
    data class RoutingPersistenceSnapshot(
        val smartRoutingEnabled: Boolean,
        val smartRoutingMode: SmartRoutingMode,
        val excludedApps: List<String>,
        val prioritizedApps: List<String>,
        val dpiEnabled: Boolean,
        val dpiMode: DpiMode,
        val dpiSelectedApps: List<String>,
        val dpiSelectedDomains: List<String>
    )

    data class IpLookup(val ip: String?, val countryCode: String?)
    data class IpCache(val ip: String, val country: String?, val timestamp: Long, val serverId: String?)
    /**
     * A lookup URL paired with the parser for its response, which may return null.
     */
    class IpEndpoint(val url: String, val parser: (String) -> IpLookup?)
    data class DownloadSample(val bytes: Long, val seconds: Double)
    data class UploadSample(val bytes: Long, val seconds: Double)

    /**
     * An upload body that writes bytes zero bytes in 64 KiB chunks. After each chunk it reports
     * the bytes written so far and the nanoseconds elapsed.
     */
    class SpeedTestUploadBody(private val bytes: Long, private val onProgress: (Long, Long) -> Unit) : RequestBody() {
        /**
         * Readable from other threads while writeTo runs.
         */
        @Volatile var bytesWritten = 0L
            private set

        override fun contentType() = "application/octet-stream".toMediaType()
        override fun contentLength() = bytes
        override fun writeTo(sink: BufferedSink) {
            val chunk = ByteArray(64 * 1024)
            val startedAt = System.nanoTime()
            // Reset at the start, so a body written a second time counts from zero again.
            bytesWritten = 0L
            while (bytesWritten < bytes) {
                // The last chunk is cut to what remains: 5,000,000 bytes gives 76 full chunks and
                // a final one of 19,264 bytes.
                val n = minOf(chunk.size.toLong(), bytes - bytesWritten).toInt()
                sink.write(chunk, 0, n)
                bytesWritten += n
                onProgress(bytesWritten, System.nanoTime() - startedAt)
            }
        }
    }

    internal val appContext: Application = application
    internal val appContainer = AppContainer

    /**
     * Built during construction from saved preferences, so the first collector already sees the
     * stored profile.
     */
    internal val _uiState = MutableStateFlow(loadProfile())
    val uiState: StateFlow<Profile> = _uiState.asStateFlow()
    /**
     * Restored from the last saved subscription payload, before any network refresh.
     */
    internal val _mapServers = MutableStateFlow(VlessImport.parseServers(UserPreferences.getLastVlessPayload(application)))
    val mapServers: StateFlow<List<Server>> = _mapServers.asStateFlow()
    private val _speedTests = MutableStateFlow<Map<String, SpeedTestState>>(emptyMap())
    val speedTests: StateFlow<Map<String, SpeedTestState>> = _speedTests.asStateFlow()
    internal val _isRefreshingPings = MutableStateFlow(false)
    val isRefreshingPings: StateFlow<Boolean> = _isRefreshingPings.asStateFlow()
    internal val _isRefreshingSubscriptions = MutableStateFlow(false)
    val isRefreshingSubscriptions: StateFlow<Boolean> = _isRefreshingSubscriptions.asStateFlow()
    internal val _subscriptionMeta = MutableStateFlow(UserPreferences.getSubscriptionMeta(application))
    val subscriptionMeta: StateFlow<Map<String, SubscriptionMeta>> = _subscriptionMeta.asStateFlow()
    internal val subscriptionRefreshInProgress = AtomicBoolean(false)
    internal val _currentIp = MutableStateFlow<String?>(null)
    val currentIp: StateFlow<String?> = _currentIp.asStateFlow()
    internal val _currentIpCountry = MutableStateFlow<String?>(null)
    val currentIpCountry: StateFlow<String?> = _currentIpCountry.asStateFlow()
    private val _autoConnectAllowed = MutableStateFlow(false)
    val autoConnectAllowed: StateFlow<Boolean> = _autoConnectAllowed.asStateFlow()
    internal var cachedProxyIp: IpCache? = null
    internal var cachedNetworkIp: IpCache? = null
    internal val ipCacheTtlMillis = 60_000L
    /**
     * The end time of the last completed sweep. The 30-second cooldown and the 5-minute ping reuse
     * both measure from it, and at 0 the first call is never in cooldown.
     */
    internal var lastPingSweepAt = 0L
    /**
     * Remembers a forced refresh requested during a running sweep, so that refresh runs once the
     * sweep ends.
     */
    private var pendingNetworkPingRefresh = false
    private var currentScreen: Screen? = null
    /**
     * distinctUntilChanged drops a snapshot equal to the previous one, so profile changes outside
     * routing do not emit.
     */
    internal val routingPersist: Flow<RoutingPersistenceSnapshot> =
        RoutingPersistenceMapFlow(_uiState, this).distinctUntilChanged()

    /**
     * Both collectors run in viewModelScope and stop when the view model is cleared. The second
     * saves tunnel presets whenever the value mapped from the profile changes.
     */
    init {
        viewModelScope.launch { observeRoutingPersistence() }
        viewModelScope.launch { TunnelPresetMapFlow(_uiState).distinctUntilChanged().collect(TunnelPresetSaver(appContext)) }
    }

    /**
     * presets.first() requires the stored preset list to be non-empty. A blank saved language
     * falls back to the device locale, a missing theme to DARK, and a font name that no longer
     * decodes to the default.
     */
    private fun loadProfile(): Profile {
        val c = getApplication<Application>()
        val presets = UserPreferences.getTunnelPresets(c)
        return Profile(
            selectedServer = UserPreferences.getLastConnectedServer(c),
            avatarUri = UserPreferences.getAvatarUri(c),
            presets = presets,
            activePresetId = UserPreferences.getActivePresetId(c, presets.first().id),
            separateTunnelSettingsByNetwork = UserPreferences.isSeparateTunnelSettingsByNetwork(c),
            isKillSwitchEnabled = UserPreferences.isKillSwitchEnabled(c),
            pushNotificationsEnabled = UserPreferences.isPushNotificationsEnabled(c),
            smartRoutingEnabled = UserPreferences.isSmartRoutingEnabled(c),
            smartRoutingMode = UserPreferences.getSmartRoutingMode(c),
            dpiEnabled = UserPreferences.isDpiEnabled(c),
            dpiMode = UserPreferences.getDpiMode(c),
            dpiSelectedApps = UserPreferences.getDpiSelectedApps(c),
            dpiSelectedDomains = UserPreferences.getDpiSelectedDomains(c),
            excludedApps = UserPreferences.getExcludedApps(c),
            prioritizedApps = UserPreferences.getPrioritizedApps(c),
            languageCode = UserPreferences.getLanguageCode(c)?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language,
            themeMode = UserPreferences.getThemeMode(c) ?: ThemeMode.DARK,
            corePreference = UserPreferences.getCorePreference(c),
            serverCoreOverrides = UserPreferences.getServerCoreOverrides(c),
            preferredIpType = UserPreferences.getPreferredIpType(c),
            subscriptionUrls = UserPreferences.getSubscriptionUrls(c),
            notificationsEnabled = UserPreferences.isNotificationsBadgesEnabled(c),
            adminModeEnabled = UserPreferences.isAdminModeEnabled(c),
            uiAnimationsEnabled = UserPreferences.isUiAnimationsEnabled(c),
            actionButtonsPlacement = UserPreferences.getActionButtonsPlacement(c),
            useCenterControl = UserPreferences.isCenterControlEnabled(c),
            isRightHanded = UserPreferences.isRightHanded(c),
            uiFontScale = fromSerialName(UserPreferences.getUiFontScale(c)) ?: UiFontScale.DEFAULT,
            uiFontFamily = fromSerialName(UserPreferences.getUiFontFamily(c)) ?: UiFontFamily.SANS,
            gamingRoutingEnabled = UserPreferences.isGamingRoutingEnabled(c),
            parallelTunnelingEnabled = UserPreferences.isParallelTunnelingEnabled(c),
            parallelAppMappings = UserPreferences.getParallelAppMappings(c)
        )
    }

    /**
     * Encodes the value as JSON and trims the surrounding quotes, giving the bare serial name that
     * is stored in preferences.
     */
    private inline fun <reified T> serialName(value: T) = Json.encodeToString(value).trim('"')
    /**
     * Reverses serialName by putting the quotes back; a name that does not decode gives null
     * instead of throwing.
     */
    private inline fun <reified T> fromSerialName(name: String): T? = runCatching { Json.decodeFromString<T>("\"$name\"") }.getOrNull()

    // Applies a change to the profile and hands it to the running tunnel.
    private fun update(transform: (Profile) -> Profile) {
        _uiState.update(transform)
        // The full profile is sent only while the service is running. runCatching ignores a
        // refused startService, and the state change is kept.
        if (SellanorVpnService.isRunning.value) runCatching {
            appContext.startService(
                Intent(appContext, SellanorVpnService::class.java)
                    .setAction(SellanorVpnService.ACTION_UPDATE_PROFILE)
                    .putExtra(SellanorVpnService.EXTRA_PROFILE, _uiState.value)
            )
        }
    }

    // --- Servers and connection ---

    fun selectServer(server: Server) = update { it.copy(selectedServer = server, manualServerSelection = true) }

    /**
     * selectServer runs first, so the profile placed in the intent already holds this server with
     * manualServerSelection set.
     */
    fun connectServer(server: Server) {
        selectServer(server)
        ContextCompat.startForegroundService(
            appContext,
            Intent(appContext, SellanorVpnService::class.java)
                .setAction(SellanorVpnService.ACTION_CONNECT)
                .putExtra(SellanorVpnService.EXTRA_SERVER, server)
                .putExtra(SellanorVpnService.EXTRA_PROFILE, _uiState.value)
        )
    }

    fun setAutoConnectAllowed(allowed: Boolean) { _autoConnectAllowed.value = allowed }

    fun updateCurrentScreen(screen: Screen) { currentScreen = screen }

    // --- Subscriptions ---

    suspend fun importVlessSourceDetailed(raw: String, replaceExisting: Boolean = false, appendUrl: Boolean = true): ImportResult {
        var error: String? = null
        subscriptionRefreshInProgress.set(true)
        _isRefreshingSubscriptions.value = true
        // The String overload of refreshSubscriptionsAndServers does the import, and its error
        // callback fills error.
        refreshSubscriptionsAndServers(raw, { error = it }, replaceExisting)
        // With appendUrl false, a successful import saves the trimmed URL, with any trailing slash
        // removed, as the only subscription URL.
        if (error == null && !appendUrl) includeSubscriptionUrl(raw.trim().removeSuffix("/"), true)
        return ImportResult(error == null, error)
    }

    // True when every saved subscription still answers with servers.
    suspend fun checkSubscriptions(urls: List<String>): Boolean = urls.all { url ->
        val body = runCatching { withContext(Dispatchers.IO) { FetchSubscriptionPayload(this@ProfileViewModel, url)(this) } }.getOrNull()?.body
        !body.isNullOrBlank() && canParseSubscriptionPayload(body)
    }

    // Re-imports the stored payload, e.g. after the remote config replaced it.
    fun refreshSubscriptionsAndServers(
        shouldApplyConfiguredIdentityName: Boolean = false,
        onLoaded: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Both flags are cleared in finally, even when the import throws.
        subscriptionRefreshInProgress.set(true)
        _isRefreshingSubscriptions.value = true
        viewModelScope.launch {
            try {
                // Re-reads the stored payload rather than fetching it again.
                val payload = UserPreferences.getLastVlessPayload(appContext).orEmpty()
                if (importPayload(payload, shouldApplyConfiguredIdentityName)) {
                    // After a good import, a forced warm sweep measures the new server list.
                    refreshServerPings(true, true)
                    onLoaded?.invoke()
                } else {
                    // The message is a fixed English text, not a localized string.
                    onError?.invoke("Failed to parse subscription. Check the URL.")
                }
            } finally {
                subscriptionRefreshInProgress.set(false)
                _isRefreshingSubscriptions.value = false
            }
        }
    }

    /**
     * Parsing runs on Dispatchers.Default, and an empty result returns false with servers and
     * profile untouched. The selected server is kept by id when the new list still holds it, and
     * otherwise the first server is taken. The profile name changes only when a title was
     * requested and found.
     */
    internal suspend fun importPayload(payload: String, applyIdentityName: Boolean): Boolean {
        val servers = withContext(Dispatchers.Default) { ImportPayloadParser(payload)(this) }
        if (servers.isEmpty()) return false
        _mapServers.value = servers
        val title = if (applyIdentityName) appContainer.subscriptionFetcher.extractMetaFromPayload(payload)?.title else null
        _uiState.update { p ->
            p.copy(
                selectedServer = servers.firstOrNull { it.id == p.selectedServer?.id } ?: servers.first(),
                profileName = title ?: p.profileName
            )
        }
        return true
    }

    internal fun isHttpSubscriptionUrl(url: String) = url.startsWith("http://", true) || url.startsWith("https://", true)

    internal fun isLocalJsonSubscription(url: String) = url.startsWith("file:", true) || url.startsWith("content:", true)

    /**
     * Any parse exception counts as not parseable.
     */
    internal fun canParseSubscriptionPayload(payload: String) = runCatching { VlessImport.parseServers(payload).isNotEmpty() }.getOrDefault(false)

    /**
     * The URL's host becomes the title, and a URL that URI cannot parse gives a null title.
     */
    internal fun deriveMetaFromUrl(url: String): SubscriptionMeta? =
        SubscriptionMeta(title = runCatching { URI(url).host }.getOrNull()).normalized()

    internal fun updateSubscriptionMeta(url: String, meta: SubscriptionMeta, keepExisting: Boolean) {
        // With keepExisting, a URL that already has metadata keeps it. Otherwise the entry is set
        // and the whole map is saved.
        if (keepExisting && url in _subscriptionMeta.value) return
        _subscriptionMeta.update { it + (url to meta) }
        UserPreferences.saveSubscriptionMeta(appContext, _subscriptionMeta.value)
    }

    internal fun includeSubscriptionUrl(url: String, replace: Boolean) {
        val current = _uiState.value.subscriptionUrls
        // replace keeps only this URL. Otherwise a URL already present, compared ignoring case,
        // leaves the list unchanged, and a new URL is appended.
        val urls = when {
            replace -> listOf(url)
            current.any { it.equals(url, true) } -> current
            else -> current + url
        }
        _uiState.update { it.copy(subscriptionUrls = urls) }
        UserPreferences.saveSubscriptionUrls(appContext, urls)
    }

    internal fun updateSubscriptionMapping(url: String, serverIds: List<String>, rebuild: Boolean) {
        // rebuild starts from an empty mapping, which drops the server ids of every other URL.
        val mapping = if (rebuild) emptyMap() else UserPreferences.getSubscriptionServerIds(appContext)
        UserPreferences.saveSubscriptionServerIds(appContext, mapping + (url to serverIds))
    }

    /**
     * Matches vless, hy2 and hysteria2 links in any case; each link ends at whitespace, a quote or
     * an angle bracket.
     */
    internal fun extractVlessLines(text: String): List<String> = PROXY_LINK_REGEX.findAll(text).map { it.value }.toList()

    /**
     * A line that is not valid Base64 makes decode throw, and that line is dropped.
     */
    internal fun decodeEachLine(text: String): List<String> = text.lines().mapNotNull { decodeBase64Text(it.trim()) }

    internal fun decodeBase64Text(text: String): String? =
        runCatching { String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()

    // --- Current IP ---

    fun refreshCurrentIp(fallbackServer: Server? = _uiState.value.selectedServer) {
        // The default argument is read at each call, so it is whichever server is selected at that
        // moment.
        viewModelScope.launch { refreshCurrentIpBody(fallbackServer) }
    }

    internal suspend fun fetchPublicIpFromNetwork(forceRefresh: Boolean, serverId: String?, useProxy: Boolean): IpLookup? =
        withContext(Dispatchers.IO) { PublicIpFetcher(forceRefresh, useProxy, this@ProfileViewModel, serverId.orEmpty())(this) }

    // A stable private address derived from the server id, shown while disconnected.
    internal fun generatePseudoIp(id: String): String {
        val h = id.hashCode()
        return "10.${h ushr 16 and 255}.${h ushr 8 and 255}.${h and 255}"
    }

    // --- Pings ---

    fun refreshServerPings(forceWarm: Boolean, force: Boolean, showBusyIfCooldown: Boolean = true) {
        val now = System.currentTimeMillis()
        // While a sweep runs, a new call only records whether it was forced, and that record
        // survives until the sweep ends.
        if (_isRefreshingPings.value) {
            pendingNetworkPingRefresh = pendingNetworkPingRefresh || force
            return
        }
        // An unforced call within 30 seconds of the last sweep does not measure. It may show the
        // busy flag for 600 ms, then runs any queued forced sweep.
        if (!force && now - lastPingSweepAt < PING_COOLDOWN_MS) {
            if (showBusyIfCooldown) viewModelScope.launch {
                _isRefreshingPings.value = true
                delay(600)
                _isRefreshingPings.value = false
                flushPendingNetworkPingRefresh()
            }
            return
        }
        // Set before the coroutine launches, so a call that arrives before it starts is queued and
        // does not start a second sweep.
        _isRefreshingPings.value = true
        viewModelScope.launch {
            val servers = _mapServers.value
            val online = appContext.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
            // With no active network, the helper receives a lambda that sets every ping to 0.
            // lastPingSweepAt is not updated on this path.
            if (!online) return@launch OfflinePingRefresh({ applyServerUpdates(servers.map { it.copy(ping = 0) }, true) }, this@ProfileViewModel)(this)
            try {
                // Synchronized, because measurements run concurrently and each one appends its
                // result here.
                val refreshed = Collections.synchronizedList(mutableListOf<Server>())
                val progressive = RefreshServerPingsRefreshed(Mutex(), this@ProfileViewModel)
                // Servers are measured in ping order, at most 4 at once on low-RAM devices and 8
                // otherwise. quickProbe is the inverse of forceWarm, so a warm sweep probes each
                // server twice.
                measureAllServers(orderedByPing(servers), Semaphore(if (isLowEndDevice()) 4 else 8), now, force, !forceWarm, refreshed, progressive::invoke)
                // All results are applied again at the end, in addition to any progressive
                // updates.
                applyServerUpdates(refreshed, true)
                lastPingSweepAt = System.currentTimeMillis()
                // Region health is reported in its own coroutine, so the finally block below does
                // not wait for it.
                viewModelScope.launch { RegionHealthReporter.report(appContext, RegionMonitor.analyze(_mapServers.value), RegionHealthReporter.isInternetReachable()) }
            } finally {
                // Cleared even on failure, and then a forced request that arrived in the meantime
                // runs.
                _isRefreshingPings.value = false
                flushPendingNetworkPingRefresh()
            }
        }
    }

    /**
     * The flag is cleared before the rerun, so the rerun does not queue itself again. The rerun is
     * forced, so the cooldown cannot skip it.
     */
    internal fun flushPendingNetworkPingRefresh() {
        if (!pendingNetworkPingRefresh) return
        pendingNetworkPingRefresh = false
        refreshServerPings(forceWarm = true, force = true, showBusyIfCooldown = false)
    }

    /**
     * Servers are matched by id. List entries missing from updates keep their value, and updates
     * for unknown ids are ignored. The selection is replaced only when updateSelection is set and
     * the selected id appears in updates.
     */
    internal fun applyServerUpdates(updates: List<Server>, updateSelection: Boolean) {
        val byId = updates.associateBy { it.id }
        _mapServers.update { list -> list.map { byId[it.id] ?: it } }
        val selected = _uiState.value.selectedServer?.let { byId[it.id] }
        if (updateSelection && selected != null) _uiState.update { it.copy(selectedServer = selected) }
    }

    internal suspend fun resolveServerPing(server: Server, now: Long, force: Boolean, quickProbe: Boolean): Server {
        // Without force, a positive ping is reused unmeasured within 5 minutes of the last sweep.
        // An endpoint that cannot be resolved marks the server unavailable with ping 0.
        if (!force && server.ping > 0 && now - lastPingSweepAt < PING_TTL_MS) return server
        val (host, port) = NetworkPingProber.resolveServerEndpoint(server) ?: return server.copy(ping = 0, isAvailable = false)
        val profile = _uiState.value
        // A timeout setting of 100 becomes 500, and 9000 becomes 5000.
        val timeout = profile.pingTimeoutMs.coerceIn(500, 5_000)
        // The chosen method is tried first, with TCP as the fallback; distinct keeps TCP from
        // being tried twice when it is the chosen method.
        val methods = listOf(profile.pingMethod, PingMethod.TCP).distinct()
        // A first probe warms DNS and the route; only the second one counts.
        if (!quickProbe) measurePingOnce(host, port, timeout, methods)
        val ping = measurePingOnce(host, port, timeout, methods)
        return server.copy(ping = ping ?: 0, isAvailable = ping != null)
    }

    internal suspend fun measurePingOnce(host: String, port: Int, timeoutMs: Int, orderedMethods: List<PingMethod>): Int? =
        withContext(Dispatchers.IO) {
            // Returns the first method's positive result as an Int. A zero or negative result
            // falls through to the next method, and null means every method failed. HTTP times a
            // HEAD request without checking its status, and gives -1 on any exception.
            orderedMethods.firstNotNullOfOrNull { method ->
                when (method) {
                    PingMethod.ICMP -> NetworkPingProber.icmpPingOnce(host, timeoutMs)
                    PingMethod.TCP -> NetworkPingProber.tcpConnectLatency(host, port, timeoutMs)
                    PingMethod.HTTP -> runCatching {
                        val startedAt = System.nanoTime()
                        appContainer.httpClientFactory.client().newCall(Request.Builder().url("https://$host:$port/").head().build()).execute().close()
                        (System.nanoTime() - startedAt) / 1_000_000L
                    }.getOrDefault(-1L)
                }.takeIf { it > 0 }?.toInt()
            }
        }

    /**
     * Upper median: 10, 20, 30, 40 gives index 2, which is 30; an empty list gives null.
     */
    internal fun medianOf(values: List<Int>): Int? = values.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

    /**
     * A missing ActivityManager counts as not low-end.
     */
    internal fun isLowEndDevice() = appContext.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true

    // --- Speed test ---

    fun runSpeedTest(server: Server) {
        // A second call while this server's test is running returns at once; results are kept per
        // server id.
        if (_speedTests.value[server.id]?.isRunning == true) return
        // Each change stamps updatedAt and starts from a fresh SpeedTestState when the server has
        // none yet.
        fun set(change: (SpeedTestState) -> SpeedTestState) = _speedTests.update {
            it + (server.id to change(it[server.id] ?: SpeedTestState()).copy(updatedAt = System.currentTimeMillis()))
        }
        // Replaces any earlier result for this server with a new running state.
        set { SpeedTestState(isRunning = true, stage = SpeedTestStage.PING) }
        viewModelScope.launch {
            val pings = measurePingSeries(this, server) { samples, median -> set { it.copy(pingSamples = samples, pingMs = median) } }
            // Loss assumes this many attempts, so with 6 attempts and 5 pings it is (6 - 5) * 100
            // / 6 = 16 percent after integer division.
            val attempts = if (isLowEndDevice()) 4 else 6
            // Jitter is the mean gap between consecutive samples, so pings 20, 30, 25 give gaps 10
            // and 5 and a jitter of 7.
            set {
                it.copy(
                    stage = SpeedTestStage.WARMUP, pingMs = medianOf(pings), pingAvgMs = pings.takeIf { p -> p.isNotEmpty() }?.average()?.toInt(),
                    pingMinMs = pings.minOrNull(), pingMaxMs = pings.maxOrNull(),
                    pingJitterMs = pings.zipWithNext { a, b -> abs(a - b) }.takeIf { j -> j.isNotEmpty() }?.average()?.toInt(),
                    pingLossPercent = (attempts - pings.size) * 100 / attempts, pingAttemptCount = attempts, pingSuccessCount = pings.size
                )
            }
            val client = appContainer.httpClientFactory.client()
            // A 256,000-byte download is made first, and its result is discarded.
            downloadBytesFromTarget(client, WARMUP_BYTES, buildDownloadTargets(WARMUP_BYTES).first()) { _, _ -> }
            set { it.copy(stage = SpeedTestStage.DOWNLOAD, progress = 0f) }
            // The sampler reports progress and the running Mbps. A null result ends the test with
            // ERROR.
            val down = withContext(Dispatchers.IO) {
                DownloadBytesSampler(SPEED_TEST_BYTES, this@ProfileViewModel, client) { p, mbps ->
                    set { it.copy(progress = p, downloadMbps = mbps, downloadSamples = it.downloadSamples + mbps.toFloat()) }
                }(this)
            }
            if (down == null) return@launch set { it.copy(isRunning = false, stage = SpeedTestStage.ERROR, error = "Download failed") }
            // 10,000,000 bytes in 4 s gives 80,000,000 / 1e6 / 4 = 20 Mbps.
            set { it.copy(stage = SpeedTestStage.UPLOAD, progress = 0f, downloadMbps = down.bytes * 8 / 1e6 / down.seconds) }
            // Upload sends half the download size, 5,000,000 bytes.
            val up = uploadBytesSample(SPEED_TEST_BYTES / 2, client) { p, mbps ->
                set { it.copy(progress = p, uploadMbps = mbps, uploadSamples = it.uploadSamples + mbps.toFloat()) }
            }
            set {
                if (up == null) it.copy(isRunning = false, stage = SpeedTestStage.ERROR, error = "Upload failed")
                else it.copy(isRunning = false, stage = SpeedTestStage.COMPLETE, progress = 1f, uploadMbps = up.bytes * 8 / 1e6 / up.seconds)
            }
        }
    }

    internal fun buildDownloadTargets(bytes: Long): List<String> = listOf("https://speed.cloudflare.com/__down?bytes=$bytes")

    internal fun buildSpeedTestUploadUrl(bytes: Long) = "https://speed.cloudflare.com/__up?bytes=$bytes"

    /**
     * An exception, a non-success status or an empty body all give null. After each read, progress
     * is the fraction of bytes capped at 1, along with the Mbps so far. Any bytes beyond the
     * expected size still count toward the sample.
     */
    internal suspend fun downloadBytesFromTarget(client: OkHttpClient, bytes: Long, target: String, onProgress: (Float, Double) -> Unit): DownloadSample? =
        withContext(Dispatchers.IO) {
            runCatching {
                val startedAt = System.nanoTime()
                client.newCall(Request.Builder().url(target).header("Cache-Control", "no-cache").build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val input = response.body!!.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        val seconds = (System.nanoTime() - startedAt) / 1e9
                        if (seconds > 0) onProgress((total.toFloat() / bytes).coerceIn(0f, 1f), total * 8 / 1e6 / seconds)
                    }
                    DownloadSample(total, (System.nanoTime() - startedAt) / 1e9).takeIf { total > 0 }
                }
            }.getOrNull()
        }

    // --- Settings ---

    fun setGamingRoutingEnabled(enabled: Boolean, network: ConnectionType? = null) {
        // Saved directly here, and also written into the matching presets through updateTunnel.
        UserPreferences.saveGamingRoutingEnabled(appContext, enabled)
        updateTunnel(network, { it.copy(gamingRoutingEnabled = enabled) }) { it.copy(gamingRoutingEnabled = enabled) }
    }

    fun setCorePreference(preference: CorePreference) {
        UserPreferences.saveCorePreference(appContext, preference)
        update { it.copy(corePreference = preference) }
    }

    // AUTO drops the server's override, so that server follows the global mode.
    fun setServerCoreOverride(serverId: String, preference: CorePreference) {
        val overrides = _uiState.value.serverCoreOverrides.let { if (preference == CorePreference.AUTO) it - serverId else it + (serverId to preference) }
        UserPreferences.saveServerCoreOverrides(appContext, overrides)
        update { it.copy(serverCoreOverrides = overrides) }
    }

    fun setPreferredIpType(preference: IpPreference) {
        UserPreferences.savePreferredIpType(appContext, preference)
        update { it.copy(preferredIpType = preference) }
    }

    // Tunnel settings go to the profile and to the presets the service applies: while Wi-Fi and
    // mobile are kept separate, only to the given network's preset (to all when it is null).
    private fun updateTunnel(network: ConnectionType?, change: (Profile) -> Profile, presetChange: (ConnectionPreset) -> ConnectionPreset) = update { p ->
        change(p).copy(presets = p.presets.map { if (network == null || !p.separateTunnelSettingsByNetwork || it.connectionType == network) presetChange(it) else it })
    }

    fun setAutoMtuEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(autoMtuEnabled = enabled) }) { it.copy(autoMtuEnabled = enabled) }

    /**
     * Out-of-range values are clamped to ADVANCED_MTU_MIN..ADVANCED_MTU_MAX before they reach the
     * profile and the presets.
     */
    fun tuneAdvancedMtu(mtu: Int, network: ConnectionType? = null) = mtu.coerceIn(ADVANCED_MTU_MIN, ADVANCED_MTU_MAX).let { m ->
        updateTunnel(network, { it.copy(advancedMtu = m) }) { it.copy(advancedMtu = m) }
    }

    /**
     * Only the presets change, since the profile transform returns the profile unchanged.
     */
    fun setTunnelDns(primary: String, secondary: String, network: ConnectionType? = null) =
        updateTunnel(network, { it }) { it.copy(dnsPrimary = primary, dnsSecondary = secondary) }

    fun setAdvancedDns(primary: String, secondary: String, network: ConnectionType? = null) = updateTunnel(
        network, { it.copy(advancedDnsPrimary = primary, advancedDnsSecondary = secondary) }
    ) { it.copy(advancedDnsPrimary = primary, advancedDnsSecondary = secondary) }

    fun setFragmentationEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(fragmentationEnabled = enabled) }) { it.copy(fragmentationEnabled = enabled) }

    fun setMuxEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(muxEnabled = enabled) }) { it.copy(muxEnabled = enabled) }

    fun setAutoStealthOnFailure(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(autoStealthOnFailure = enabled) }) { it.copy(autoStealthOnFailure = enabled) }

    fun setFastTrackEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(fastTrackEnabled = enabled) }) { it.copy(fastTrackEnabled = enabled) }

    fun setFastTrackUdpPorts(ports: String, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(fastTrackUdpPorts = ports) }) { it.copy(fastTrackUdpPorts = ports) }

    fun setCdnEdgeEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(cdnEdgeEnabled = enabled) }) { it.copy(cdnEdgeEnabled = enabled) }

    fun setCdnEdgeSniCandidates(sni: String, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(cdnEdgeSniCandidates = sni) }) { it.copy(cdnEdgeSniCandidates = sni) }

    fun setTrafficGhostingEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(trafficGhostingEnabled = enabled) }) { it.copy(trafficGhostingEnabled = enabled) }

    fun setTrafficGhostingMode(mode: TrafficGhostingMode, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(trafficGhostingMode = mode) }) { it.copy(trafficGhostingMode = mode) }

    fun setDynamicMimicryEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(dynamicMimicryEnabled = enabled) }) { it.copy(dynamicMimicryEnabled = enabled) }

    fun setAdvancedIpv6Enabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(advancedIpv6Enabled = enabled) }) { it.copy(advancedIpv6Enabled = enabled) }

    fun setMultiPathEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(multiPathEnabled = enabled) }) { it.copy(multiPathEnabled = enabled) }

    fun setBatterySaveMultipathEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(batterySaveMultipathEnabled = enabled) }) { it.copy(batterySaveMultipathEnabled = enabled) }

    fun setTransportPreference(preference: TransportPreference, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(transportPreference = preference) }) { it.copy(transportPreference = preference) }

    fun setRandomizeTransportPath(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(randomizeTransportPath = enabled) }) { it.copy(randomizeTransportPath = enabled) }

    fun setSmartWarmingEnabled(enabled: Boolean, network: ConnectionType? = null) =
        updateTunnel(network, { it.copy(smartWarmingEnabled = enabled) }) { it.copy(smartWarmingEnabled = enabled) }

    /**
     * A null code is saved as an empty string, and the profile then shows the device language, the
     * same fallback loadProfile uses.
     */
    fun applyLanguageChoice(code: String?) {
        UserPreferences.saveLanguageCode(appContext, code.orEmpty())
        LocaleUtils.applyLocaleCode(code, appContext)
        update { it.copy(languageCode = code?.takeIf { c -> c.isNotBlank() } ?: Locale.getDefault().language) }
    }

    fun applyThemeMode(mode: ThemeMode) {
        UserPreferences.saveThemeMode(appContext, mode)
        update { it.copy(themeMode = mode) }
    }

    fun setCenterControlEnabled(enabled: Boolean) {
        UserPreferences.saveCenterControlEnabled(appContext, enabled)
        update { it.copy(useCenterControl = enabled) }
    }

    fun setRightHanded(rightHanded: Boolean) {
        UserPreferences.saveRightHanded(appContext, rightHanded)
        update { it.copy(isRightHanded = rightHanded) }
    }

    fun setActionButtonsPlacement(placement: ActionButtonsPlacement) {
        UserPreferences.saveActionButtonsPlacement(appContext, placement)
        update { it.copy(actionButtonsPlacement = placement) }
    }

    fun updateAvatar(uri: String?) {
        UserPreferences.saveAvatarUri(appContext, uri)
        update { it.copy(avatarUri = uri) }
    }

    fun toggleUiAnimations(enabled: Boolean) {
        UserPreferences.saveUiAnimationsEnabled(appContext, enabled)
        update { it.copy(uiAnimationsEnabled = enabled) }
    }

    fun setNotificationBadges(enabled: Boolean) {
        UserPreferences.saveNotificationsBadgesEnabled(appContext, enabled)
        update { it.copy(notificationsEnabled = enabled) }
    }

    fun setAdminModeEnabled(enabled: Boolean) {
        UserPreferences.saveAdminModeEnabled(appContext, enabled)
        update { it.copy(adminModeEnabled = enabled) }
    }

    fun applyFontScale(scale: UiFontScale) {
        UserPreferences.saveUiFontScale(appContext, serialName(scale))
        update { it.copy(uiFontScale = scale) }
    }

    fun applyFontFamily(family: UiFontFamily) {
        UserPreferences.saveUiFontFamily(appContext, serialName(family))
        update { it.copy(uiFontFamily = family) }
    }

    fun setPushNotifications(enabled: Boolean) {
        UserPreferences.savePushNotificationsEnabled(appContext, enabled)
        update { it.copy(pushNotificationsEnabled = enabled) }
    }

    fun updateKillSwitch(enabled: Boolean) {
        UserPreferences.saveKillSwitchEnabled(appContext, enabled)
        update { it.copy(isKillSwitchEnabled = enabled) }
    }

    // Saved by TunnelPresetSaver.
    fun setSeparateTunnelSettingsByNetwork(enabled: Boolean) = update { it.copy(separateTunnelSettingsByNetwork = enabled) }

    // A server id, "auto", "country:<code>", or null to drop the mapping.
    fun setParallelAppMapping(packageName: String, serverId: String?) {
        // Saved first, then applied through update, so a running service receives the new mapping.
        val mappings = _uiState.value.parallelAppMappings.let { if (serverId == null) it - packageName else it + (packageName to serverId) }
        UserPreferences.saveParallelAppMappings(appContext, mappings)
        update { it.copy(parallelAppMappings = mappings) }
    }

    fun setAppServer(packageName: String, serverId: String?) = setParallelAppMapping(packageName, serverId)

    // --- Routing (saved by observeRoutingPersistence) ---

    fun toggleSmartRouting(enabled: Boolean) = update { it.copy(smartRoutingEnabled = enabled) }

    fun applySmartRouting(mode: SmartRoutingMode) = update { it.copy(smartRoutingMode = mode) }

    fun setDpiEnabled(enabled: Boolean) = update { it.copy(dpiEnabled = enabled) }

    fun setDpiMode(mode: DpiMode) = update { it.copy(dpiMode = mode) }

    fun toggleExcludedApp(app: AppInfo) = update { it.copy(excludedApps = toggled(it.excludedApps, app)) }

    fun togglePrioritizedApp(app: AppInfo) = update { it.copy(prioritizedApps = toggled(it.prioritizedApps, app)) }

    fun toggleDpiApp(app: AppInfo) = update { it.copy(dpiSelectedApps = toggled(it.dpiSelectedApps, app)) }

    fun addDpiDomain(domain: String) = update { it.copy(dpiSelectedDomains = sanitizeDpiDomains(it.dpiSelectedDomains + domain)) }

    fun removeDpiDomain(domain: String) =
        update { p -> p.copy(dpiSelectedDomains = p.dpiSelectedDomains.filterNot { it.equals(domain.trim(), true) }) }

    // Entries match an app by package name or label, ignoring case.
    private fun toggled(entries: List<String>, app: AppInfo): List<String> {
        val kept = entries.filterNot { it.equals(app.packageName, true) || it.equals(app.label, true) }
        // If nothing matched, the package name is appended. Otherwise every matching entry is
        // removed, so an entry stored by label is also removed by this toggle.
        return if (kept.size == entries.size) entries + app.packageName else kept
    }

    /**
     * Trims entries, drops blank ones, and keeps the first of any entries that differ only in
     * case.
     */
    internal fun sanitizeStoredAppEntries(entries: List<String>): List<String> =
        entries.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase(Locale.ROOT) }

    // An app is either excluded or prioritized; excluded wins.
    internal fun normalizeAppRoutingSelections(excluded: List<String>, prioritized: List<String>): Pair<List<String>, List<String>> {
        val cleanExcluded = sanitizeStoredAppEntries(excluded)
        // Excluded [A] with prioritized [a, b] gives ([A], [b]).
        return cleanExcluded to sanitizeStoredAppEntries(prioritized).filterNot { p -> cleanExcluded.any { it.equals(p, true) } }
    }

    /**
     * Entries are lowercased before duplicates are removed, so FOO and foo become one entry.
     */
    internal fun sanitizeDpiDomains(domains: List<String>): List<String> =
        domains.map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }.distinct()

    private companion object {
        val PROXY_LINK_REGEX = Regex("(?:vless|hy2|hysteria2)://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)
        // Unforced sweeps requested closer together than this are skipped.
        const val PING_COOLDOWN_MS = 30_000L
        // A positive ping younger than this, counted from the last sweep, is reused without
        // measuring.
        const val PING_TTL_MS = 5 * 60_000L
        const val WARMUP_BYTES = 256_000L
        const val SPEED_TEST_BYTES = 10_000_000L
    }
}
