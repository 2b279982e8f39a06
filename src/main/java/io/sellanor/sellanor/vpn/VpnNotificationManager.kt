/*
 * Builds and posts the Android notifications for the VPN service. It creates three notification
 * channels and removes an older one. It builds the ongoing status notification, which has a custom
 * expanded layout and a connect/disconnect button. It also posts event notifications only when the
 * profile and the notification permission allow them, and cancels those events. The status text
 * comes from an explicit server, the profile's selected server or the last connected server, in
 * that order. Call createNotificationChannels before posting, because on Android 8 and above a
 * notification sent to a channel that does not exist is not shown.
 */
package io.sellanor.sellanor.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.sellanor.sellanor.ConnectionType
import io.sellanor.sellanor.MainActivity
import io.sellanor.sellanor.MainStrings
import io.sellanor.sellanor.Profile
import io.sellanor.sellanor.R
import io.sellanor.sellanor.Server
import io.sellanor.sellanor.SellanorVpnService
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.flagEmoji
import io.sellanor.sellanor.serverFlagRes
import io.sellanor.sellanor.stringsForLanguage
import io.sellanor.sellanor.stripLeadingFlag

class VpnNotificationManager(private val context: Context) {
    companion object {
        const val VPN_CHANNEL_ID = "vpn_channel_v2"
        /**
         * Only used so createNotificationChannels can delete the older channel, since the app now
         * uses VPN_CHANNEL_ID.
         */
        const val LEGACY_VPN_CHANNEL_ID = "vpn_channel"
        const val EVENTS_CHANNEL_ID = "server_events"
        const val LOCKDOWN_CHANNEL_ID = "lockdown_alerts"
        /**
         * IDs are fixed per notification kind: status uses 1, the two server events use 2 and 3,
         * and lockdown uses 42. Posting again with the same ID replaces the notification already
         * shown.
         */
        const val LOCKDOWN_NOTIFICATION_ID = 42
        const val VPN_NOTIFICATION_ID = 1
        const val EVENT_SERVER_UNAVAILABLE_ID = 2
        const val EVENT_SERVER_FOUND_ID = 3

        /**
         * Android vibrate pattern format: wait 0 ms, vibrate 160 ms, pause 80 ms, vibrate 140 ms.
         */
        val EVENT_SERVER_UNAVAILABLE_VIBRATION = longArrayOf(
            0L, 160L, 80L, 140L
        )
    }

    /**
     * Describes one event notification. notificationId chooses which notification it replaces,
     * requestCode keeps its tap PendingIntent separate, and priority is a NotificationCompat
     * priority value.
     */
    data class EventNotificationSpec(
        val notificationId: Int,
        val requestCode: Int,
        val title: String,
        val message: String,
        val priority: Int,
        val silent: Boolean,
        val vibratePattern: LongArray? = null
    )

    /**
     * Lazy, so the system service is looked up on first use rather than when the object is built.
     */
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * All three channels have sound and vibration turned off. Only the lockdown channel uses high
     * importance. Creating a channel that already exists is allowed and does not reset settings
     * the user has changed.
     */
    fun createNotificationChannels() {
        val vpnChannel = NotificationChannel(
            VPN_CHANNEL_ID,
            "Sellanor VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "VPN Connection Status"
            setSound(null, null)
            enableVibration(false)
        }

        val lockdownChannel = NotificationChannel(
            LOCKDOWN_CHANNEL_ID,
            "Lockdown alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical connection alerts"
            setSound(null, null)
            enableVibration(false)
        }

        // Wrapped in runCatching so a failure here cannot stop the new channels from being
        // created.
        runCatching { notificationManager.deleteNotificationChannel(LEGACY_VPN_CHANNEL_ID) }

        val eventsChannel = NotificationChannel(
            EVENTS_CHANNEL_ID,
            "Connection Events",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Events for VPN server connection state"
            setSound(null, null)
            enableVibration(false)
        }

        notificationManager.createNotificationChannel(vpnChannel)
        notificationManager.createNotificationChannel(lockdownChannel)
        notificationManager.createNotificationChannel(eventsChannel)
    }

    fun buildStatusNotification(
        profile: Profile,
        server: Server?,
        isConnected: Boolean,
        pingOverride: Int? = null,
        networkType: ConnectionType?
    ): Notification {
        val statusIntent = mainActivityPendingIntent(0)
        val s = stringsForLanguage(profile.languageCode).main
        val networkLabel = resolveNetworkLabel(networkType, s)

        // Qaysi serverni ishlatishni aniqlash
        val activeServer: Server? = server ?: profile.selectedServer ?: UserPreferences.getLastConnectedServer(context)
        
        val serverName = activeServer?.cleanName()
        // Uses cleanName when it is not blank, else the raw name with its leading flag removed,
        // else an empty string. Any remaining flag symbols are then stripped.
        val serverNameSafe = stripFlagEmoji(serverName?.takeIf { it.isNotBlank() } ?: activeServer?.name?.let { stripLeadingFlag(it) } ?: "")
        // If no readable name is left, the country code is shown instead, and it may be null.
        val serverNameSafeAnchor = if (serverNameSafe.isBlank()) activeServer?.resolvedCountryCode else serverNameSafe
        // Berilgan ping bo'lmasa, mavjud serverning musbat pingi olinadi
        val effectivePing = pingOverride ?: if (activeServer?.isAvailable == true) activeServer?.ping.takeIf { (it ?: -1) > 0 } else null
        val pingLabel = effectivePing?.let { "$it ms" } ?: "Unknown"
        val statusLabel = if (isConnected) "${s.statusConnected} (${networkLabel})" else s.statusDisconnected
        
        val toggleLabel = if (isConnected) s.disconnect else s.connect
        val activePreset = profile.presets.find { it.id == profile.activePresetId }
        val presetName = activePreset?.title

        // Gets the raw server argument rather than activeServer, so a null server leads to
        // CONNECT_DEFAULT even when a fallback server is displayed.
        val toggleIntent = buildToggleIntent(isConnected, profile, server)

        // Example: network "Wi-Fi" and anchor "Berlin" give "Wi-Fi - Berlin". With no anchor, only
        // "Wi-Fi" is shown.
        val serverLabel = if (serverNameSafeAnchor.isNullOrBlank()) {
            networkLabel
        } else {
            "$networkLabel - $serverNameSafeAnchor"
        }
        
        // Example: anchor "Berlin" and ping 42 give "Berlin • 42 ms". This line is the collapsed
        // content text.
        val pingNetworkLine = if (serverNameSafeAnchor.isNullOrBlank()) {
            "$networkLabel • $pingLabel"
        } else {
            "$serverNameSafeAnchor • $pingLabel"
        }
        
        val pingOnlyLine = "${s.notificationPingLabel}: $pingLabel"

        val flagEmoji = activeServer?.flagEmoji()?.takeIf { it.isNotBlank() } ?: "🌐"
        val titleText = "$flagEmoji ${profile.profileName} - Sellanor"

        // Used only as the expanded view. The collapsed view shows the title and pingNetworkLine.
        val statusLayout = RemoteViews(context.packageName, R.layout.notification_vpn_status).apply {
            setTextViewText(R.id.textStatus, statusLabel)
            setTextViewText(R.id.textServer, serverLabel)
            setTextViewText(R.id.textPing, pingOnlyLine)
            setTextViewText(R.id.buttonToggle, toggleLabel)
            // Falls back to the earth drawable when there is no server at all.
            setImageViewResource(R.id.imageFlag, activeServer?.let { serverFlagRes(it) } ?: R.drawable.qs_tile_earth)
            setOnClickPendingIntent(R.id.buttonToggle, toggleIntent)
        }

        // Ongoing only while connected. onlyAlertOnce and silent keep frequent ping updates from
        // alerting the user.
        return NotificationCompat.Builder(context, VPN_CHANNEL_ID)
            .setContentTitle(titleText)
            .setContentText(pingNetworkLine) 
            .setSmallIcon(R.drawable.ic_notification_image)
            .setContentIntent(statusIntent)
            .setColor(Color.parseColor("#3D8BFF"))
            .setCustomBigContentView(statusLayout)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(isConnected)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MIN) // MAKSIMAL PAST
            .setSilent(true)
            .setAutoCancel(false)
            .addAction(R.drawable.ic_launcher_foreground, toggleLabel, toggleIntent)
            .apply {
                presetName?.let { setSubText(it) }
            }
            .build()
    }

    fun updateStatusNotification(
        profile: Profile,
        server: Server?,
        isRunning: Boolean,
        pingOverride: Int? = null,
        networkType: ConnectionType?
    ) {
        // Does nothing when the VPN is not running, so the disconnected layout is never posted
        // through this method.
        if (!isRunning) return
        val notification = buildStatusNotification(profile, server, isRunning, pingOverride, networkType)
        notificationManager.notify(VPN_NOTIFICATION_ID, notification)
    }

    fun postEventNotification(spec: EventNotificationSpec, profile: Profile) {
        // Does not post if the user turned both notification flags off or the permission is
        // missing.
        if (!shouldPostEventNotifications(profile)) return
        val pendingIntent = mainActivityPendingIntent(spec.requestCode)
        val builder = NotificationCompat.Builder(context, EVENTS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(spec.title)
            .setContentText(spec.message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(spec.message))
            .setAutoCancel(true)
            .setPriority(spec.priority)
            .setContentIntent(pendingIntent)
            .setSilent(spec.silent)
        spec.vibratePattern?.let { builder.setVibrate(it) }
        notificationManager.notify(spec.notificationId, builder.build())
    }

    /**
     * Leaves the status notification (ID 1) in place.
     */
    fun clearEventNotifications() {
        notificationManager.cancel(EVENT_SERVER_UNAVAILABLE_ID)
        notificationManager.cancel(EVENT_SERVER_FOUND_ID)
        notificationManager.cancel(LOCKDOWN_NOTIFICATION_ID)
    }

    private fun mainActivityPendingIntent(requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        // Callers pass different request codes, so PendingIntents that would otherwise be equal
        // stay separate.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun buildToggleIntent(isConnected: Boolean, profile: Profile, server: Server?): PendingIntent {
        val action = if (isConnected) {
            "io.sellanor.sellanor.DISCONNECT"
        } else {
            // CONNECT carries a specific server, and CONNECT_DEFAULT lets the service choose one.
            if (server != null) "io.sellanor.sellanor.CONNECT" else "io.sellanor.sellanor.CONNECT_DEFAULT"
        }
        val intent = Intent(context, SellanorVpnService::class.java).apply {
            this.action = action
            putExtra("io.sellanor.sellanor.PROFILE", profile)
            // The server extra is attached only for CONNECT.
            if (action == "io.sellanor.sellanor.CONNECT" && server != null) {
                putExtra("io.sellanor.sellanor.SERVER", server)
            }
        }
        // Request code 1 with FLAG_UPDATE_CURRENT means each build replaces the extras of the
        // PendingIntent for the same action. Extras are not part of PendingIntent matching, so a
        // button on an older notification gets the latest profile and server.
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun shouldPostEventNotifications(profile: Profile): Boolean {
        // Either flag being enabled is enough.
        if (!profile.notificationsEnabled && !profile.pushNotificationsEnabled) return false
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so no check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun resolveNetworkLabel(type: ConnectionType?, strings: MainStrings): String {
        return when (type) {
            ConnectionType.WIFI -> strings.networkWifi
            ConnectionType.MOBILE -> strings.networkMobile
            // WORK and HOME both show the ethernet label.
            ConnectionType.WORK, ConnectionType.HOME -> strings.networkEthernet
            null -> strings.networkUnknown
        }
    }

    /**
     * Walks the string by code point, so surrogate pairs stay whole. It drops only regional
     * indicator symbols, the pairs that form flag emoji, and keeps other emoji. Example: "🇩🇪
     * Berlin" becomes " Berlin", which is trimmed to "Berlin". A blank input is returned
     * unchanged, without trimming.
     */
    private fun stripFlagEmoji(value: String): String {
        if (value.isBlank()) return value
        val result = StringBuilder()
        var index = 0
        while (index < value.length) {
            val codePoint = Character.codePointAt(value, index)
            if (codePoint !in 0x1F1E6..0x1F1FF) {
                result.appendCodePoint(codePoint)
            }
            index += Character.charCount(codePoint)
        }
        return result.toString().trim()
    }
}
