/*
 * Renders the home-screen status widget for the VPN connection and refreshes it on demand. Every
 * path ends in updateWidget, which picks a layout from the widget's reported size, reads
 * connection state and the last server from UserPreferences, and fills in localized labels, colors
 * and the button background. It also wires two taps: the widget body opens MainActivity, and the
 * button sends a connect or disconnect action to SellanorVpnService. requestUpdate lets other code
 * refresh every placed instance of the three listed provider classes after the connection state
 * changes.
 */
package io.sellanor.sellanor

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.widget.RemoteViews

import io.sellanor.sellanor.data.UserPreferences

import java.util.Locale

/**
 * Open so that size-specific provider classes can reuse the same callbacks, which all delegate to
 * the companion's updateWidget.
 */
open class SellanorStatusWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each instance is rebuilt on its own, and an empty id array updates nothing.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize can cross a size threshold, so the whole view is rebuilt to pick a possibly
        // different layout.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        /**
         * Looks up placed widget ids for each listed provider component and rebuilds every one, so
         * it should be called after the stored connection state or last server changes.
         */
        fun requestUpdate(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val providers = listOf(
                SellanorWidget1x1Provider::class.java,
                SellanorWidget2x1Provider::class.java,
                SellanorWidget4x2Provider::class.java
            )
            providers.forEach { providerClass ->
                val componentName = ComponentName(context, providerClass)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                if (appWidgetIds.isNotEmpty()) {
                    for (appWidgetId in appWidgetIds) {
                        updateWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // When the options bundle is null or lacks sizes, both dimensions read as 0 and the
            // 1x1 layout is chosen.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            // Either dimension can select the large layout: width 100 with height 120 gives 4x2,
            // width 180 with height 80 gives 2x1, and width 100 with height 80 gives 1x1.
            val layoutId = when {
                minWidth >= 240 || minHeight >= 110 -> R.layout.widget_sellanor_4x2
                minWidth >= 110 -> R.layout.widget_sellanor_2x1
                else -> R.layout.widget_sellanor_1x1
            }
            val views = RemoteViews(context.packageName, layoutId)

            // The state comes from stored preferences at update time, so the widget shows what was
            // last saved rather than querying the running service.
            val isConnected = UserPreferences.isWidgetConnectionRunning(context)
            val lastServer = UserPreferences.getLastConnectedServer(context)
            val strings = widgetStrings(context)

            val statusText = if (isConnected) {
                strings.connected
            } else {
                strings.disconnected
            }
            val statusColor = if (isConnected) {
                Color.parseColor("#2EC27E")
            } else {
                Color.parseColor("#F6C453")
            }

            val primaryActionText = if (isConnected) {
                strings.disconnect
            } else {
                strings.connect
            }

            // A connected widget shows just the server name, while a disconnected one prefixes it,
            // giving for example "Last: server" when the saved name is blank in English.
            val serverLine = when {
                isConnected && lastServer != null -> {
                    val displayName = lastServer.displayName.ifBlank { strings.activeTunnel }
                    displayName
                }
                lastServer != null -> {
                    val displayName = lastServer.displayName.ifBlank { strings.serverFallback }
                    "${strings.lastPrefix}: $displayName"
                }
                else -> strings.noServer
            }
            val hintLine = if (isConnected) {
                strings.tapManage
            } else {
                strings.tapConnect
            }

            // The title is fixed and is not localized like the other labels.
            views.setTextViewText(R.id.widget_title, "SELLANOR")
            views.setTextViewText(R.id.widget_status, statusText)
            views.setTextColor(R.id.widget_status, statusColor)
            views.setTextViewText(R.id.widget_server, serverLine)
            views.setTextViewText(R.id.widget_hint, hintLine)
            views.setTextViewText(R.id.widget_connect_button, primaryActionText)
            // The size depends on both the chosen layout and the label length, so long
            // translations still fit small layouts.
            views.setTextViewTextSize(
                R.id.widget_connect_button,
                TypedValue.COMPLEX_UNIT_SP,
                resolveActionTextSizeSp(layoutId, primaryActionText)
            )
            // The button text uses the same green or amber as the status line.
            views.setTextColor(
                R.id.widget_connect_button,
                if (isConnected) {
                    Color.parseColor("#2EC27E")
                } else {
                    Color.parseColor("#F6C453")
                }
            )
            views.setInt(
                R.id.widget_connect_button,
                "setBackgroundResource",
                if (isConnected) {
                    R.drawable.widget_button_disconnect_bg
                } else {
                    R.drawable.widget_button_connect_bg
                }
            )

            // NEW_TASK is required when starting an activity from a non-activity context, and
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using the widget id as request code gives each instance its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes any existing one with this intent.
            val launchPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, launchPendingIntent)

            // Connected widgets disconnect, widgets with a saved server reconnect to it, and
            // widgets with no saved server ask the service for its default connection.
            val serviceAction = if (isConnected) {
                "io.sellanor.sellanor.DISCONNECT"
            } else if (lastServer != null) {
                "io.sellanor.sellanor.CONNECT"
            } else {
                "io.sellanor.sellanor.CONNECT_DEFAULT"
            }
            val serviceIntent = Intent(context, SellanorVpnService::class.java).apply {
                action = serviceAction
                // The server is attached only for the CONNECT case, and the cast makes the server
                // type implementing Parcelable a runtime requirement.
                if (!isConnected && lastServer != null) {
                    putExtra("io.sellanor.sellanor.SERVER", lastServer as Parcelable)
                }
            }
            // Offset keeps the service request code distinct from the activity one
            val servicePendingIntent = PendingIntent.getService(
                context,
                appWidgetId + 10_000,
                serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_connect_button, servicePendingIntent)

            // Nothing reaches the launcher until this call, so every view change must be made
            // before it.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Subtracts a length-based taper from a per-layout base size and never goes below 8sp. For
         * example, a 12-character label on 2x1 gives 11.5 - 3 = 8.5sp, and a 10-character label on
         * 1x1 gives 9 - 2 = 7, which is raised to 8sp.
         */
        private fun resolveActionTextSizeSp(layoutId: Int, actionLabel: String): Float {
            val baseSize = when (layoutId) {
                R.layout.widget_sellanor_4x2 -> 15f
                R.layout.widget_sellanor_2x1 -> 11.5f
                else -> 9.0f
            }
            val taper = when {
                actionLabel.length >= 15 -> 4.0f
                actionLabel.length >= 12 -> 3.0f
                actionLabel.length >= 10 -> 2.0f
                else -> 0.0f
            }
            return (baseSize - taper).coerceAtLeast(8.0f)
        }

        /**
         * Uses the saved language code unless it is null or blank, then the device locale, and
         * matches only its first two lowercase letters, so "pt-BR" selects Portuguese and any
         * unmatched code falls back to English. For ru, de, es and the fallback, the button labels
         * come from stringsForLanguage, while the other languages define them inline.
         */
        private fun widgetStrings(context: Context): WidgetStrings {
            val language = UserPreferences.getLanguageCode(context)
                ?.takeIf { it.isNotBlank() }
                ?: Locale.getDefault().language
            return when (language.take(2).lowercase(Locale.US)) {
                "ru" -> WidgetStrings(
                    connect = stringsForLanguage("ru").main.connect,
                    disconnect = stringsForLanguage("ru").main.disconnect,
                    connected = "Подключено",
                    disconnected = "Отключено",
                    noServer = "Сервер не выбран",
                    activeTunnel = "Активный сервер",
                    serverFallback = "сервер",
                    lastPrefix = "Последний",
                    tapConnect = "Нажмите для подключения",
                    tapManage = "Нажмите для управления"
                )
                "de" -> WidgetStrings(
                    connect = stringsForLanguage("de").main.connect,
                    disconnect = stringsForLanguage("de").main.disconnect,
                    connected = "VERBUNDEN",
                    disconnected = "GETRENNT",
                    noServer = "Kein Server",
                    activeTunnel = "Aktiver Tunnel",
                    serverFallback = "server",
                    lastPrefix = "Zuletzt",
                    tapConnect = "Tippen zum Verbinden",
                    tapManage = "Tippen zum Verwalten"
                )
                "es" -> WidgetStrings(stringsForLanguage("es").main.connect, stringsForLanguage("es").main.disconnect, "CONECTADO", "DESCONECTADO", "Sin servidor", "Tunel activo", "servidor", "Ultimo", "Toque para conectar", "Toque para gestionar")
                "fr" -> WidgetStrings("Connecter", "Deconnecter", "CONNECTE", "DECONNECTE", "Aucun serveur", "Tunnel actif", "serveur", "Dernier", "Touchez pour connecter", "Touchez pour gerer")
                "it" -> WidgetStrings("Connetti", "Disconnetti", "CONNESSO", "DISCONNESSO", "Nessun server", "Tunnel attivo", "server", "Ultimo", "Tocca per connettere", "Tocca per gestire")
                "pt" -> WidgetStrings("Conectar", "Desconectar", "CONECTADO", "DESCONECTADO", "Sem servidor", "Tunel ativo", "servidor", "Ultimo", "Toque para conectar", "Toque para gerenciar")
                "tr" -> WidgetStrings("Baglan", "Baglantiyi Kes", "BAGLI", "BAGLI DEGIL", "Sunucu secilmedi", "Aktif tunel", "sunucu", "Son", "Baglanmak icin dokun", "Yonetmek icin dokun")
                "uk" -> WidgetStrings("Підключити", "Відключити", "ПІДКЛЮЧЕНО", "ВІДКЛЮЧЕНО", "Сервер не вибрано", "Активний тунель", "сервер", "Останній", "Натисніть для підключення", "Натисніть для керування")
                else -> WidgetStrings(
                    connect = stringsForLanguage("en").main.connect,
                    disconnect = stringsForLanguage("en").main.disconnect,
                    connected = "CONNECTED",
                    disconnected = "DISCONNECTED",
                    noServer = "No server selected",
                    activeTunnel = "Active tunnel",
                    serverFallback = "server",
                    lastPrefix = "Last",
                    tapConnect = "Tap to connect",
                    tapManage = "Tap to manage session"
                )
            }
        }

        /**
         * Holds every label updateWidget needs, so one language lookup per update serves all text
         * fields.
         */
        private data class WidgetStrings(
            val connect: String,
            val disconnect: String,
            val connected: String,
            val disconnected: String,
            val noServer: String,
            val activeTunnel: String,
            val serverFallback: String,
            val lastPrefix: String,
            val tapConnect: String,
            val tapManage: String
        )
    }
}
