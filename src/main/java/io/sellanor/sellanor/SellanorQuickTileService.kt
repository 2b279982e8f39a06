/*
 * Drives a Quick Settings tile that shows and toggles the running state of the app's VPN service.
 * While the tile is listening, it collects the service's running state on the main thread and
 * rewrites the tile's state, label, icon and subtitle. A tap sends a disconnect intent, or it asks
 * for VPN consent when needed and then picks a server on an IO thread. It starts the service with
 * that server, falls back to an embedded default config, or opens the main activity. Parsed import
 * payloads are cached in the companion, so repeated taps with the same payload skip parsing.
 */
package io.sellanor.sellanor

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.core.content.ContextCompat

import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.data.VlessImport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SellanorQuickTileService : TileService() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope. Main.immediate
     * runs tile updates without an extra dispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the active state collector so that onStopListening can cancel it.
     */
    private var listeningJob: Job? = null

    override fun onTileAdded() {
        super.onTileAdded()
        updateTileState(SellanorVpnService.isRunning.value)
    }

    override fun onStartListening() {
        super.onStartListening()
        qsTile?.icon = resolveTileIcon(SellanorVpnService.isRunning.value)
        updateTileState(SellanorVpnService.isRunning.value)
        // Cancelling any earlier collector first leaves only one collector running per listening
        // cycle.
        listeningJob?.cancel()
        listeningJob = scope.launch {
            // Runs until onStopListening cancels the job, and rewrites the tile for each running
            // value received.
            SellanorVpnService.isRunning.collect { running ->
                updateTileState(running)
            }
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        listeningJob?.cancel()
        listeningJob = null
    }

    override fun onClick() {
        super.onClick()
        // The toggle is wrapped in a lambda so it can run at once, or through unlockAndRun when
        // the device is locked.
        val run: () -> Unit = {
        if (SellanorVpnService.isRunning.value) {
                sendDisconnect()
            } else {
                // The connecting state is shown before the consent check, so the tile already
                // reads as connecting while the system consent screen is open.
                showConnectingTile()
                // VpnService.prepare returns a consent Intent when the user has not yet approved
                // this app as a VPN, and null once approved. A null result goes straight to
                // startPreferredConnection.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // From Android 14 on, startActivityAndCollapse takes a PendingIntent and
                        // the Intent overload is deprecated. If the collapse launch throws, the
                        // catch falls back to a plain startActivity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val pendingIntent = PendingIntent.getActivity(
                                this,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            startActivityAndCollapse(pendingIntent)
                        } else {
                            @Suppress("DEPRECATION")
                            startActivityAndCollapse(intent)
                        }
                    } catch (e: Exception) {
                        startActivity(intent)
                    }
                } else {
                    startPreferredConnection()
                }
            }
        }
        if (isLocked) {
            unlockAndRun { run() }
        } else {
            run()
        }
    }

    private fun updateTileState(isRunning: Boolean) {
        // Does nothing when no tile is bound.
        val tile = qsTile ?: return
        val lastServer = UserPreferences.getLastConnectedServer(this)
        // The label falls back from displayName to cleanName to placeholder text.
        val serverLabel = lastServer?.displayName ?: lastServer?.cleanName() ?: "Нет сервера"
        tile.state = if (isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = if (isRunning) serverLabel else "Подключиться"
        tile.icon = resolveTileIcon(isRunning)
        // Tile subtitles exist only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (isRunning) "Подключено" else "Запустить VPN"
        }
        tile.updateTile()
    }

    private fun showConnectingTile() {
        val tile = qsTile ?: return
        tile.state = Tile.STATE_ACTIVE
        tile.label = "Подключение..."
        tile.icon = resolveTileIcon(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = "Запрос разрешения"
        }
        tile.updateTile()
    }

    private fun resolveTileIcon(isRunning: Boolean): Icon {
        return Icon.createWithResource(
            this,
            if (isRunning) R.drawable.qs_tile_saturn else R.drawable.qs_tile_earth,
        )
    }

    /**
     * The asset check runs before the coroutine. Server resolution runs on IO because it reads
     * preferences and may parse a payload. The choice then returns to the main thread, in this
     * order: resolved server, then embedded config, then the main activity.
     */
    private fun startPreferredConnection() {
        val appContext = applicationContext
        val hasEmbeddedConfig = hasDefaultConfigAsset()
        scope.launch(Dispatchers.IO) {
            val server = resolveQuickServer()
            withContext(Dispatchers.Main.immediate) {
                when {
                    server != null -> startVpnWith(server)
                    hasEmbeddedConfig -> startDefaultConfig()
                    else -> openMainEntry(appContext)
                }
            }
        }
    }

    private fun startVpnWith(server: Server) {
        // The snapshot contains only the chosen server, as its saved, favorite and selected entry,
        // plus the avatar.
        val snapshot = Profile(
            savedServers = listOf(server),
            favoriteServerIds = listOf(server.id),
            avatarUri = UserPreferences.getAvatarUri(this),
            selectedServer = server,
        )
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT"
            putExtra("io.sellanor.sellanor.SERVER", server)
            putExtra("io.sellanor.sellanor.PROFILE", snapshot)
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun startDefaultConfig() {
        val snapshot = Profile(
            avatarUri = UserPreferences.getAvatarUri(this),
        )
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.CONNECT_DEFAULT"
            putExtra("io.sellanor.sellanor.PROFILE", snapshot)
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun sendDisconnect() {
        val intent = Intent(this, SellanorVpnService::class.java).apply {
            action = "io.sellanor.sellanor.DISCONNECT"
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun hasDefaultConfigAsset(): Boolean {
        // Presence is tested by opening and closing the asset. Any failure counts as absent.
        return runCatching { assets.open("xray_default.json").use { } }.isSuccess
    }

    private suspend fun resolveQuickServer(): Server? {
        val context = applicationContext
        // The last connected server wins outright if it has a VLESS config.
        val lastServer = UserPreferences.getLastConnectedServer(context)
            ?.takeIf { it.vless != null }
        if (lastServer != null) {
            return lastServer
        }

        val importedServers = cachedParsed(UserPreferences.getLastVlessPayload(context))
        val featuredServers = ServerCatalog.featuredServers.filter { it.vless != null }
        val allServers = buildList {
            addAll(importedServers)
            addAll(featuredServers)
        }
            .distinctBy { it.id.ifBlank { it.name } }

        if (allServers.isEmpty()) return null

        pickBestServerWithLockdown(allServers)?.let { return it }
        // This fallback is reached only when no server is both available and has a positive ping.
        // false sorts before true, so available servers come first, then non-lockdown ones, then
        // lower positive ping (unknown pings last), then lower load, then id.
        return allServers.minWithOrNull(
            compareBy<Server>({ !it.isAvailable })
                .thenBy { isLockdown(it) }
                .thenBy { it.ping.takeIf { ping -> ping > 0 } ?: Int.MAX_VALUE }
                .thenBy { it.load }
                .thenBy { it.id },
        )
    }

    /**
     * Example: A (ping 80, lockdown) and B (ping 120, not lockdown) give B. If every candidate is
     * lockdown, the fastest of them is returned.
     */
    private fun pickBestServerWithLockdown(servers: List<Server>): Server? {
        val available = servers.filter { it.isAvailable && it.ping > 0 }
        return available.filterNot { isLockdown(it) }.ifEmpty { available }.minByOrNull { it.ping }
    }

    private fun cachedParsed(payload: String?): List<Server> {
        // Null or blank payloads return empty without touching the cache.
        if (payload.isNullOrBlank()) return emptyList()
        synchronized(Companion) {
            if (cachedPayload == payload) return cachedParsedServers
        }

        // Parsing runs outside the lock, so two callers may parse the same payload at once and the
        // last write wins. A parse failure becomes an empty list, and that empty list is cached as
        // well.
        val parsed = runCatching { VlessImport.parseServers(payload) }
            .getOrDefault(emptyList())
            .filter { it.vless != null }

        synchronized(Companion) {
            cachedPayload = payload
            cachedParsedServers = parsed
        }
        return parsed
    }

    private fun openMainEntry(context: android.content.Context) {
        // Uses request code 1, while the consent PendingIntent in onClick uses 0.
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(pendingIntent)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

    private fun showToast(message: String) {}

    companion object {
        // Last parsed VLESS payload and its servers, shared across tile service instances.
        @Volatile
        private var cachedPayload: String? = null

        @Volatile
        private var cachedParsedServers: List<Server> = emptyList()
    }
}
