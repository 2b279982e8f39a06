/*
 * Stores the app's settings and saved connection data as key-value pairs, each with a get and save
 * method built on the constants below. Plain flags and strings go straight to the preference file,
 * enums are stored by name, and collections and objects are stored as JSON text through the shared
 * `json` instance. Values that go through `getSensitiveString` and `putSensitiveString` choose
 * their store on every call, and a read moves any plain copy into the encrypted file. The object
 * keeps no in-memory cache, so each call reads the preference store directly. The proxy credential
 * getters write a new user name and password the first time they find none.
 */
package io.sellanor.sellanor.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import io.sellanor.sellanor.ActionButtonsPlacement
import io.sellanor.sellanor.ConnectionPreset
import io.sellanor.sellanor.ConnectionType
import io.sellanor.sellanor.CorePreference
import io.sellanor.sellanor.DpiMode
import io.sellanor.sellanor.IpPreference
import io.sellanor.sellanor.PerformanceMode
import io.sellanor.sellanor.Profile
import io.sellanor.sellanor.Server
import io.sellanor.sellanor.SmartRoutingMode
import io.sellanor.sellanor.ThemeMode
import io.sellanor.sellanor.TunnelLogMode
import java.security.SecureRandom
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * All settings live in the private file "sellanor_prefs", while values routed through the sensitive
 * helpers go to the encrypted store when it can be opened. Readers turn absent or malformed stored
 * data into a default, an empty collection or null, and never throw.
 */
object UserPreferences {
    /**
     * Every plain setting uses this file. Sensitive values also fall back to it when the encrypted
     * store cannot be opened. Renaming it points at a new, empty file, so every getter would
     * return its default.
     */
    private const val PREFS = "sellanor_prefs"
    /**
     * File backing `EncryptedSharedPreferences`. It is opened only inside `sensitivePrefs`, and a
     * value reaches it only through `putSensitiveString` or the migration in `getSensitiveString`.
     */
    private const val SECURE_PREFS = "sellanor_secure_prefs"
    /**
     * Each key string is the name written to disk. Changing one leaves the old data unreadable,
     * and its getter falls back to a default. Sensitive keys are looked up under the same name in
     * both files, so a migrated value keeps its key.
     */
    private const val KEY_LAST_VPN_RUNTIME_PROFILE = "last_vpn_runtime_profile"
    private const val KEY_VLESS_IMPORTED = "vless_import_completed"
    private const val KEY_VLESS_PAYLOAD = "vless_last_payload"
    private const val KEY_VLESS_URL = "vless_last_url"
    private const val KEY_SUBSCRIPTION_URLS = "subscription_urls"
    private const val KEY_SUBSCRIPTION_SERVER_IDS = "subscription_server_ids"
    private const val KEY_SUBSCRIPTION_META = "subscription_meta"
    private const val KEY_HIDDEN_SUBSCRIPTIONS = "subscription_hidden"
    private const val KEY_LAST_SERVER = "last_connected_server"
    private const val KEY_CORE_PREFERENCE = "core_preference"
    private const val KEY_PERFORMANCE_MODE = "performance_mode"
    private const val KEY_RU_APP_GUARD_ENABLED = "ru_app_guard_enabled"
    private const val KEY_SHOW_PING_ON_MAP = "show_ping_on_map"
    private const val KEY_SERVER_CORE_OVERRIDES = "server_core_overrides"
    private const val KEY_PARALLEL_TUNNELING_ENABLED = "parallel_tunneling_enabled"
    private const val KEY_PARALLEL_APP_MAPPINGS = "parallel_app_mappings"
    private const val KEY_LAN_PROXY_USER = "lan_proxy_user"
    private const val KEY_LAN_PROXY_PASSWORD = "lan_proxy_password"
    private const val KEY_LAN_ACCESS_ENABLED = "lan_access_enabled"
    private const val KEY_KILL_SWITCH_ENABLED = "kill_switch_enabled"
    private const val KEY_CORE_PROXY_USER = "core_proxy_user"
    private const val KEY_CORE_PROXY_PASSWORD = "core_proxy_password"
    private const val KEY_LANGUAGE = "ui_language"
    private const val KEY_THEME = "ui_theme_mode"
    private const val KEY_SMART_ROUTING_ENABLED = "smart_routing_enabled"
    private const val KEY_SMART_ROUTING_MODE = "smart_routing_mode"
    private const val KEY_EXCLUDED_APPS = "excluded_apps"
    private const val KEY_PRIORITIZED_APPS = "prioritized_apps"
    private const val KEY_DPI_ENABLED = "dpi_enabled"
    private const val KEY_DPI_MODE = "dpi_mode"
    private const val KEY_DPI_SELECTED_APPS = "dpi_selected_apps"
    private const val KEY_DPI_SELECTED_DOMAINS = "dpi_selected_domains"
    private const val KEY_DUAL_CONNECT = "dual_connect_enabled"
    private const val KEY_MULTIPATH_ENABLED = "multipath_enabled"
    private const val KEY_MULTIPATH_BATTERY_SAVE = "multipath_battery_save"
    private const val KEY_SPLIT_TUNNEL_BY_NETWORK = "split_tunnel_by_network"
    private const val KEY_TUNNEL_LOG_MODE = "tunnel_log_mode"
    private const val KEY_CRASH_UPLOAD_ENABLED = "crash_upload_enabled"
    private const val KEY_CRASH_UPLOAD_URL = "crash_upload_url"
    private const val KEY_GDRIVE_REMOTE_CONFIG_INTERVAL_HOURS = "gdrive_remote_config_interval_hours"
    private const val KEY_GDRIVE_PENDING_CONFIG_APPLY = "gdrive_pending_config_apply"
    private const val KEY_GDRIVE_LAST_FORCED_REFRESH_EVENT = "gdrive_last_forced_refresh_event"
    private const val KEY_GDRIVE_LAST_FORCE_REFRESH_NOW = "gdrive_last_force_refresh_now"
    private const val KEY_APP_FOREGROUND_MARKER = "app_foreground_marker"
    private const val KEY_RIGHT_HANDED = "ui_right_handed"
    private const val KEY_AVATAR_URI = "ui_avatar_uri"
    private const val KEY_CENTER_CONTROL = "ui_center_control"
    private const val KEY_UI_FONT_SCALE = "ui_font_scale"
    private const val KEY_UI_FONT_FAMILY = "ui_font_family"
    private const val KEY_DEFAULT_MAP_MODE = "default_map_mode"
    private const val KEY_ONBOARDING_SEEN = "onboarding_seen"
    private const val KEY_WIFI_DNS = "wifi_dns_pref"
    private const val KEY_MOBILE_DNS = "mobile_dns_pref"
    private const val KEY_AUTO_MTU_WIFI = "auto_mtu_wifi"
    private const val KEY_AUTO_MTU_MOBILE = "auto_mtu_mobile"
    private const val KEY_AUTO_MTU_WORK = "auto_mtu_work"
    private const val KEY_AUTO_MTU_HOME = "auto_mtu_home"
    private const val KEY_AUTO_MTU_UNKNOWN = "auto_mtu_unknown"
    /**
     * Appended to an MTU key to name its timestamp entry. For example, "auto_mtu_wifi" gets the
     * companion key "auto_mtu_wifi_ts".
     */
    private const val KEY_AUTO_MTU_SUFFIX_TS = "_ts"
    private const val KEY_FAST_TRACK_ENABLED = "fast_track_enabled"
    private const val KEY_FAST_TRACK_PORTS = "fast_track_ports"
    private const val KEY_SMART_WARMING_ENABLED = "smart_warming_enabled"
    private const val KEY_TRAFFIC_GHOSTING_ENABLED = "traffic_ghosting_enabled"
    private const val KEY_TRAFFIC_GHOSTING_MODE = "traffic_ghosting_mode"
    private const val KEY_DYNAMIC_MIMICRY_ENABLED = "dynamic_mimicry_enabled"
    private const val KEY_GAMING_ROUTING = "gaming_routing_enabled"
    private const val KEY_CDN_EDGE_ENABLED = "cdn_edge_enabled"
    private const val KEY_CDN_EDGE_SNI = "cdn_edge_sni"
    private const val KEY_ADVANCED_PRESET_SYNC = "advanced_preset_sync"
    private const val KEY_ADMIN_MODE = "admin_mode_enabled"
    private const val KEY_PUSH_NOTIFICATIONS = "push_notifications_enabled"
    private const val KEY_NOTIFICATIONS_BADGES = "notifications_badges_enabled"
    private const val KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested"
    private const val KEY_TUNNEL_PRESETS = "tunnel_presets"
    private const val KEY_ACTIVE_PRESET_ID = "active_preset_id"
    private const val KEY_UI_ANIMATIONS = "ui_animations_enabled"
    private const val KEY_ACTION_BUTTONS_PLACEMENT = "ui_action_buttons_placement"
    private const val KEY_PREFERRED_IP_TYPE = "preferred_ip_type"

    /**
     * A single decoder shared by every JSON reader and writer. With `ignoreUnknownKeys`, stored
     * JSON that has fields the current serializable classes no longer declare still decodes
     * instead of falling back to the default.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One shared generator, used only by `generateProxyCredentials` for both the user name digits
     * and every password character.
     */
    private val secureRandom = SecureRandom()

    /**
     * Uses the application context, so a short-lived Activity context passed in is not what the
     * store is tied to. Android returns the same instance for the same file name, so calling this
     * repeatedly does not reopen the file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Pairs the store chosen for sensitive values with a flag telling whether it is the encrypted
     * file. The callers need the flag to decide whether a plain copy must be migrated or removed.
     */
    private data class SensitivePrefStore(
        val prefs: SharedPreferences,
        val encrypted: Boolean
    )

    /**
     * Builds the master key and opens the encrypted file on every call, with no caching. Any
     * failure, including Errors as well as Exceptions since it catches `Throwable`, makes it
     * return the plain file with `encrypted = false`. The store in use can therefore differ
     * between calls if opening succeeds once and fails later.
     */
    private fun sensitivePrefs(context: Context): SensitivePrefStore {
        val appContext = context.applicationContext
        return try {
            // The master key is created in the Android Keystore if it does not exist yet. Later
            // builds with the same default alias reuse it.
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Key names are encrypted with AES256-SIV, which is deterministic, so the same plain
            // key name always maps to the same stored name and lookups by key work. Values use
            // AES256-GCM.
            val encryptedPrefs = EncryptedSharedPreferences.create(
                appContext,
                SECURE_PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            SensitivePrefStore(encryptedPrefs, encrypted = true)
        } catch (e: Throwable) {
            // Degraded mode: sensitive values are read and written in the ordinary plain file
            // under their normal keys.
            SensitivePrefStore(prefs(appContext), encrypted = false)
        }
    }

    /**
     * Returns the value from the chosen store, and in encrypted mode it also looks in the plain
     * file for a value written earlier. Example: if "vless_last_url" exists only in plain prefs
     * and encryption works, the first call copies it into the encrypted file, deletes the plain
     * entry and returns it. Later calls find it in the encrypted file at the first lookup.
     */
    private fun getSensitiveString(context: Context, key: String): String? {
        val store = sensitivePrefs(context)
        val current = store.prefs.getString(key, null)
        if (current != null) return current
        // In degraded mode `store.prefs` is already the plain file, so the lookup above already
        // covered it and nothing is left to migrate.
        if (!store.encrypted) return null

        // Move a value still kept in plain prefs into the encrypted store.
        val legacy = prefs(context).getString(key, null) ?: return null
        // The encrypted copy is written before the plain one is removed. Both are `apply()` calls,
        // which update the in-memory maps at once and reach disk in the background.
        store.prefs.edit().putString(key, legacy).apply()
        prefs(context).edit().remove(key).apply()
        return legacy
    }

    /**
     * A null value deletes the key rather than storing null. Callers in this object never pass
     * null, but the helper accepts it.
     */
    private fun putSensitiveString(context: Context, key: String, value: String?) {
        val store = sensitivePrefs(context)
        store.prefs.edit().also { editor ->
            if (value == null) {
                editor.remove(key)
            } else {
                editor.putString(key, value)
            }
        }.apply()
        // Only in encrypted mode is a leftover plain entry deleted. Otherwise a later read in
        // encrypted mode could find no encrypted value and migrate the stale plain one back. In
        // degraded mode the plain file is the store itself, so removing would erase the value just
        // written.
        if (store.encrypted) {
            prefs(context).edit().remove(key).apply()
        }
    }

    fun isParallelTunnelingEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_PARALLEL_TUNNELING_ENABLED, default)

    fun saveParallelTunnelingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PARALLEL_TUNNELING_ENABLED, enabled).apply()
    }

    /**
     * Enum settings are stored by constant name and read back with `valueOf`. A missing key
     * returns `default`. A name that no longer matches a constant, such as "OLD_CORE" after a
     * rename, throws inside `runCatching` and also yields `default`.
     */
    fun getCorePreference(context: Context, default: CorePreference = CorePreference.XRAY): CorePreference {
        val raw = prefs(context).getString(KEY_CORE_PREFERENCE, null) ?: return default
        return runCatching { CorePreference.valueOf(raw) }.getOrDefault(default)
    }

    fun saveCorePreference(context: Context, preference: CorePreference) {
        // Unlike the other setters, this one uses `commit()`, which writes to disk on the calling
        // thread before returning.
        prefs(context).edit().putString(KEY_CORE_PREFERENCE, preference.name).commit()
    }

    fun getPerformanceMode(context: Context, default: PerformanceMode = PerformanceMode.STABLE): PerformanceMode {
        val raw = prefs(context).getString(KEY_PERFORMANCE_MODE, null) ?: return default
        return runCatching { PerformanceMode.valueOf(raw) }.getOrDefault(default)
    }

    fun savePerformanceMode(context: Context, mode: PerformanceMode) {
        prefs(context).edit().putString(KEY_PERFORMANCE_MODE, mode.name).apply()
    }

    fun isRuAppGuardEnabled(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_RU_APP_GUARD_ENABLED, default)

    fun saveRuAppGuardEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RU_APP_GUARD_ENABLED, enabled).apply()
    }

    fun isShowPingOnMap(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_SHOW_PING_ON_MAP, default)

    fun saveShowPingOnMap(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_PING_ON_MAP, enabled).apply()
    }

    /**
     * Decoding is all-or-nothing. If one entry holds an enum name the serializer no longer knows,
     * the whole decode fails and every override is lost, and the reader returns an empty map.
     */
    fun getServerCoreOverrides(context: Context): Map<String, CorePreference> {
        val raw = prefs(context).getString(KEY_SERVER_CORE_OVERRIDES, null) ?: return emptyMap()
        return runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), CorePreference.serializer()), raw)
        }.getOrDefault(emptyMap())
    }

    /**
     * Replaces the whole stored map. To change one server's override, read the map, modify it and
     * save the result.
     */
    fun saveServerCoreOverrides(context: Context, overrides: Map<String, CorePreference>) {
        val raw = json.encodeToString(
            MapSerializer(String.serializer(), CorePreference.serializer()),
            overrides
        )
        prefs(context).edit().putString(KEY_SERVER_CORE_OVERRIDES, raw).apply()
    }

    /**
     * Plain string-to-string map kept as JSON in the ordinary file. Malformed JSON reads as an
     * empty map.
     */
    fun getParallelAppMappings(context: Context): Map<String, String> {
        val raw = prefs(context).getString(KEY_PARALLEL_APP_MAPPINGS, null) ?: return emptyMap()
        return runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
        }.getOrDefault(emptyMap())
    }

    fun saveParallelAppMappings(context: Context, mappings: Map<String, String>) {
        val raw = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mappings
        )
        prefs(context).edit().putString(KEY_PARALLEL_APP_MAPPINGS, raw).apply()
    }

    /**
     * Within this object the flag can only become true, through `markVlessImported`. No method
     * here clears it.
     */
    fun isVlessImported(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VLESS_IMPORTED, false)

    fun markVlessImported(context: Context) {
        prefs(context).edit().putBoolean(KEY_VLESS_IMPORTED, true).apply()
    }

    /**
     * Stored through the sensitive path, so it lands in the encrypted file when that can be
     * opened.
     */
    fun saveLastVlessPayload(context: Context, payload: String) {
        putSensitiveString(context, KEY_VLESS_PAYLOAD, payload)
    }

    fun getLastVlessPayload(context: Context): String? =
        getSensitiveString(context, KEY_VLESS_PAYLOAD)

    fun saveLastVlessUrl(context: Context, url: String) {
        putSensitiveString(context, KEY_VLESS_URL, url)
    }

    fun getLastVlessUrl(context: Context): String? =
        getSensitiveString(context, KEY_VLESS_URL)

    /**
     * The list is serialized to a JSON array first, then stored as one sensitive string. Order and
     * duplicates are kept as given.
     */
    fun saveSubscriptionUrls(context: Context, urls: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), urls)
        putSensitiveString(context, KEY_SUBSCRIPTION_URLS, raw)
    }

    /**
     * A missing value or unparsable JSON both give an empty list.
     */
    fun getSubscriptionUrls(context: Context): List<String> {
        val raw = getSensitiveString(context, KEY_SUBSCRIPTION_URLS) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    /**
     * Maps a key to a list of server ids, stored whole as one encrypted JSON object. Saving
     * replaces every entry.
     */
    fun saveSubscriptionServerIds(context: Context, mapping: Map<String, List<String>>) {
        val raw = json.encodeToString(
            MapSerializer(String.serializer(), ListSerializer(String.serializer())),
            mapping
        )
        putSensitiveString(context, KEY_SUBSCRIPTION_SERVER_IDS, raw)
    }

    fun getSubscriptionServerIds(context: Context): Map<String, List<String>> {
        val raw = getSensitiveString(context, KEY_SUBSCRIPTION_SERVER_IDS) ?: return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), ListSerializer(String.serializer())),
                raw
            )
        }.getOrDefault(emptyMap())
    }

    /**
     * `SubscriptionMeta` must stay serializable. Entries with fields it no longer has still decode
     * because of `ignoreUnknownKeys`.
     */
    fun saveSubscriptionMeta(context: Context, mapping: Map<String, SubscriptionMeta>) {
        val raw = json.encodeToString(
            MapSerializer(String.serializer(), SubscriptionMeta.serializer()),
            mapping
        )
        putSensitiveString(context, KEY_SUBSCRIPTION_META, raw)
    }

    fun getSubscriptionMeta(context: Context): Map<String, SubscriptionMeta> {
        val raw = getSensitiveString(context, KEY_SUBSCRIPTION_META) ?: return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), SubscriptionMeta.serializer()),
                raw
            )
        }.getOrDefault(emptyMap())
    }

    /**
     * A set has no JSON form here, so it is written as an array. Its order follows the set's
     * iteration order.
     */
    fun saveHiddenSubscriptions(context: Context, urls: Set<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), urls.toList())
        putSensitiveString(context, KEY_HIDDEN_SUBSCRIPTIONS, raw)
    }

    /**
     * Decodes the array and then collapses it to a set. For example, a stored ["a","b","a"] reads
     * back as {"a","b"}.
     */
    fun getHiddenSubscriptions(context: Context): Set<String> {
        val raw = getSensitiveString(context, KEY_HIDDEN_SUBSCRIPTIONS) ?: return emptySet()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
            .getOrDefault(emptyList())
            .toSet()
    }

    /**
     * Any failure while encoding or storing is swallowed, so a failed save leaves the previous
     * server in place and the caller is not told.
     */
    fun saveLastConnectedServer(context: Context, server: Server) {
        runCatching {
            putSensitiveString(context, KEY_LAST_SERVER, json.encodeToString(Server.serializer(), server))
        }
    }

    /**
     * Returns null both when nothing was saved and when the stored JSON no longer decodes into
     * `Server`.
     */
    fun getLastConnectedServer(context: Context): Server? {
        val raw = getSensitiveString(context, KEY_LAST_SERVER) ?: return null
        return runCatching { json.decodeFromString(Server.serializer(), raw) }.getOrNull()
    }

    /**
     * Unlike the last server, this profile goes to the plain file, not through the sensitive path.
     * Failures are swallowed the same way.
     */
    fun saveLastVpnRuntimeProfile(context: Context, profile: Profile) {
        runCatching {
            val raw = json.encodeToString(Profile.serializer(), profile)
            prefs(context).edit().putString(KEY_LAST_VPN_RUNTIME_PROFILE, raw).apply()
        }
    }

    fun getLastVpnRuntimeProfile(context: Context): Profile? {
        val raw = prefs(context).getString(KEY_LAST_VPN_RUNTIME_PROFILE, null) ?: return null
        return runCatching { json.decodeFromString(Profile.serializer(), raw) }.getOrNull()
    }

    /**
     * Returns the stored LAN proxy pair, or creates and stores a new one. Because it can write,
     * the first call changes state. Later calls return the same pair until a stored value is
     * removed or blanked.
     */
    fun getLanProxyCredentials(context: Context): LanProxyCredentials {
        val store = getSensitiveString(context, KEY_LAN_PROXY_USER)
        val storedPassword = getSensitiveString(context, KEY_LAN_PROXY_PASSWORD)
        // Both parts must be present and non-blank. If only one is missing, for example a user
        // name with no password, a completely new pair replaces both.
        if (!store.isNullOrBlank() && !storedPassword.isNullOrBlank()) {
            return LanProxyCredentials(username = store, password = storedPassword)
        }

        // The two writes are separate, so the user name and password are stored one after the
        // other rather than as a single edit.
        val creds = generateProxyCredentials("lan")
        putSensitiveString(context, KEY_LAN_PROXY_USER, creds.username)
        putSensitiveString(context, KEY_LAN_PROXY_PASSWORD, creds.password)
        return creds
    }

    fun saveLanAccessEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LAN_ACCESS_ENABLED, enabled).apply()
    }

    fun isLanAccessEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_LAN_ACCESS_ENABLED, default)

    fun saveKillSwitchEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_KILL_SWITCH_ENABLED, enabled).apply()
    }

    fun isKillSwitchEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_KILL_SWITCH_ENABLED, default)

    /**
     * Same get-or-create logic as the LAN pair, but under its own keys and with the "core" prefix.
     * The two pairs are therefore independent, e.g. "core_Sellanor512" alongside
     * "lan_Sellanor347".
     */
    fun getCoreProxyCredentials(context: Context): LanProxyCredentials {
        val store = getSensitiveString(context, KEY_CORE_PROXY_USER)
        val storedPassword = getSensitiveString(context, KEY_CORE_PROXY_PASSWORD)
        if (!store.isNullOrBlank() && !storedPassword.isNullOrBlank()) {
            return LanProxyCredentials(username = store, password = storedPassword)
        }

        val creds = generateProxyCredentials("core")
        putSensitiveString(context, KEY_CORE_PROXY_USER, creds.username)
        putSensitiveString(context, KEY_CORE_PROXY_PASSWORD, creds.password)
        return creds
    }

    /**
     * The user name is the prefix, "_Sellanor" and three random digits. The password is 12
     * characters drawn from chars.
     */
    private fun generateProxyCredentials(prefix: String): LanProxyCredentials {
        // nextInt(900) gives 0..899, so the suffix is always 100..999, for example "lan_Sellanor100"
        // through "lan_Sellanor999".
        val username = "${prefix}_Sellanor${secureRandom.nextInt(900) + 100}"
        // The 54-character alphabet leaves out i, l, o, I, L, O, 0 and 1. Each of the 12 picks is
        // uniform over the 54 characters because `nextInt` draws in 0 until 54.
        val chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ23456789"
        val passwordBuilder = StringBuilder(12)
        // Each character is drawn independently, so repeats are possible.
        repeat(12) {
            passwordBuilder.append(chars[secureRandom.nextInt(chars.length)])
        }
        return LanProxyCredentials(username, passwordBuilder.toString())
    }

    fun saveLanguageCode(context: Context, code: String) {
        prefs(context).edit().putString(KEY_LANGUAGE, code).apply()
    }

    fun getLanguageCode(context: Context): String? =
        prefs(context).getString(KEY_LANGUAGE, null)

    fun saveThemeMode(context: Context, mode: ThemeMode) {
        prefs(context).edit().putString(KEY_THEME, mode.name).apply()
    }

    /**
     * Unlike the other enum readers, this one has no default: it returns null when the key is
     * missing or the name is unknown, leaving the caller to choose a fallback.
     */
    fun getThemeMode(context: Context): ThemeMode? {
        val raw = prefs(context).getString(KEY_THEME, null) ?: return null
        return runCatching { ThemeMode.valueOf(raw) }.getOrNull()
    }

    fun saveSmartRoutingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SMART_ROUTING_ENABLED, enabled).apply()
    }

    fun isSmartRoutingEnabled(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_SMART_ROUTING_ENABLED, default)

    fun saveSmartRoutingMode(context: Context, mode: SmartRoutingMode) {
        prefs(context).edit().putString(KEY_SMART_ROUTING_MODE, mode.name).apply()
    }

    fun getSmartRoutingMode(context: Context, default: SmartRoutingMode = SmartRoutingMode.FULL): SmartRoutingMode {
        val raw = prefs(context).getString(KEY_SMART_ROUTING_MODE, null) ?: return default
        return runCatching { SmartRoutingMode.valueOf(raw) }.getOrDefault(default)
    }

    fun saveExcludedApps(context: Context, apps: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), apps)
        prefs(context).edit().putString(KEY_EXCLUDED_APPS, raw).apply()
    }

    /**
     * App list kept as JSON in plain prefs. Missing or malformed data reads as an empty list. The
     * same pattern holds for the prioritized apps and the DPI app and domain lists below.
     */
    fun getExcludedApps(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_EXCLUDED_APPS, null) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }

    fun savePrioritizedApps(context: Context, apps: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), apps)
        prefs(context).edit().putString(KEY_PRIORITIZED_APPS, raw).apply()
    }

    fun getPrioritizedApps(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_PRIORITIZED_APPS, null) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }

    fun saveDpiEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DPI_ENABLED, enabled).apply()
    }

    fun isDpiEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_DPI_ENABLED, default)

    fun saveDpiMode(context: Context, mode: DpiMode) {
        prefs(context).edit().putString(KEY_DPI_MODE, mode.name).apply()
    }

    /**
     * Falls back to `DpiMode.LEGACY_SELECTED` when nothing valid is stored.
     */
    fun getDpiMode(context: Context, default: DpiMode = DpiMode.LEGACY_SELECTED): DpiMode {
        val raw = prefs(context).getString(KEY_DPI_MODE, null) ?: return default
        return runCatching { DpiMode.valueOf(raw) }.getOrDefault(default)
    }

    fun saveDpiSelectedApps(context: Context, apps: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), apps)
        prefs(context).edit().putString(KEY_DPI_SELECTED_APPS, raw).apply()
    }

    fun getDpiSelectedApps(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_DPI_SELECTED_APPS, null) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }

    fun saveDpiSelectedDomains(context: Context, domains: List<String>) {
        val raw = json.encodeToString(ListSerializer(String.serializer()), domains)
        prefs(context).edit().putString(KEY_DPI_SELECTED_DOMAINS, raw).apply()
    }

    fun getDpiSelectedDomains(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_DPI_SELECTED_DOMAINS, null) ?: return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }

    fun saveDualConnectEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DUAL_CONNECT, enabled).apply()
    }

    fun isDualConnectEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_DUAL_CONNECT, default)

    fun saveMultiPathEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MULTIPATH_ENABLED, enabled).apply()
    }

    fun isMultiPathEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_MULTIPATH_ENABLED, default)

    fun saveBatterySaveMultipath(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MULTIPATH_BATTERY_SAVE, enabled).apply()
    }

    fun isBatterySaveMultipathEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_MULTIPATH_BATTERY_SAVE, default)

    fun saveFastTrackEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FAST_TRACK_ENABLED, enabled).apply()
    }

    fun isFastTrackEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_FAST_TRACK_ENABLED, default)

    /**
     * Stored as a raw string with no parsing or checking here. Any format for the port list is
     * left to whoever reads it.
     */
    fun saveFastTrackPorts(context: Context, ports: String) {
        prefs(context).edit().putString(KEY_FAST_TRACK_PORTS, ports).apply()
    }

    /**
     * `getString` is typed nullable, so `?: default` yields a non-null `String`. An empty string
     * that was saved is returned as "" and not replaced by `default`.
     */
    fun getFastTrackPorts(context: Context, default: String = ""): String =
        prefs(context).getString(KEY_FAST_TRACK_PORTS, default) ?: default

    fun saveCdnEdgeEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CDN_EDGE_ENABLED, enabled).apply()
    }

    fun isCdnEdgeEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_CDN_EDGE_ENABLED, default)

    fun saveCdnEdgeSniCandidates(context: Context, sni: String) {
        prefs(context).edit().putString(KEY_CDN_EDGE_SNI, sni).apply()
    }

    fun getCdnEdgeSniCandidates(context: Context, default: String = ""): String =
        prefs(context).getString(KEY_CDN_EDGE_SNI, default) ?: default

    fun saveSmartWarmingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SMART_WARMING_ENABLED, enabled).apply()
    }

    fun isSmartWarmingEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_SMART_WARMING_ENABLED, default)

    fun saveTrafficGhostingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_TRAFFIC_GHOSTING_ENABLED, enabled).apply()
    }

    fun isTrafficGhostingEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_TRAFFIC_GHOSTING_ENABLED, default)

    /**
     * Free-form string rather than an enum. Any value is accepted and returned unchanged.
     */
    fun saveTrafficGhostingMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_TRAFFIC_GHOSTING_MODE, mode).apply()
    }

    fun getTrafficGhostingMode(context: Context, default: String = "AUTO"): String =
        prefs(context).getString(KEY_TRAFFIC_GHOSTING_MODE, default) ?: default

    fun saveDynamicMimicryEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DYNAMIC_MIMICRY_ENABLED, enabled).apply()
    }

    fun isDynamicMimicryEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_DYNAMIC_MIMICRY_ENABLED, default)

    fun saveGamingRoutingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_GAMING_ROUTING, enabled).apply()
    }

    fun isGamingRoutingEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_GAMING_ROUTING, default)

    fun savePushNotificationsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PUSH_NOTIFICATIONS, enabled).apply()
    }

    fun isPushNotificationsEnabled(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_PUSH_NOTIFICATIONS, default)

    fun saveNotificationsBadgesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATIONS_BADGES, enabled).apply()
    }

    fun isNotificationsBadgesEnabled(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_NOTIFICATIONS_BADGES, default)

    fun wasNotificationPermissionRequested(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)

    fun markNotificationPermissionRequested(context: Context, requested: Boolean = true) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, requested).apply()
    }

    fun saveAdminModeEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ADMIN_MODE, enabled).apply()
    }

    fun isAdminModeEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_ADMIN_MODE, default)

    fun saveRightHanded(context: Context, isRightHanded: Boolean) {
        prefs(context).edit().putBoolean(KEY_RIGHT_HANDED, isRightHanded).apply()
    }

    fun isRightHanded(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_RIGHT_HANDED, default)

    fun saveAvatarUri(context: Context, uri: String?) {
        val prefsEditor = prefs(context).edit()
        val normalized = uri?.trim().orEmpty()
        if (normalized.isBlank()) {
            prefsEditor.remove(KEY_AVATAR_URI)
        } else {
            prefsEditor.putString(KEY_AVATAR_URI, normalized)
        }
        prefsEditor.apply()
    }

    /**
     * Trims again and maps blank to null, so a value written by other means behaves the same way.
     */
    fun getAvatarUri(context: Context): String? =
        prefs(context).getString(KEY_AVATAR_URI, null)?.trim()?.takeIf { it.isNotBlank() }

    fun saveCenterControlEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CENTER_CONTROL, enabled).apply()
    }

    fun isCenterControlEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_CENTER_CONTROL, default)

    fun saveUiFontScale(context: Context, scale: String) {
        prefs(context).edit().putString(KEY_UI_FONT_SCALE, scale).apply()
    }

    fun getUiFontScale(context: Context, default: String = "normal"): String =
        prefs(context).getString(KEY_UI_FONT_SCALE, default) ?: default

    fun saveUiFontFamily(context: Context, family: String) {
        prefs(context).edit().putString(KEY_UI_FONT_FAMILY, family).apply()
    }

    fun getUiFontFamily(context: Context, default: String = "sans"): String =
        prefs(context).getString(KEY_UI_FONT_FAMILY, default) ?: default

    fun saveDefaultMapMode(context: Context, isMapMode: Boolean) {
        prefs(context).edit().putBoolean(KEY_DEFAULT_MAP_MODE, isMapMode).apply()
    }

    fun isDefaultMapMode(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_DEFAULT_MAP_MODE, default)

    fun isOnboardingSeen(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ONBOARDING_SEEN, false)

    fun markOnboardingSeen(context: Context) {
        prefs(context).edit().putBoolean(KEY_ONBOARDING_SEEN, true).apply()
    }

    /**
     * This key is a literal here rather than a named constant, so it must match the same string in
     * `markIntroSeen`.
     */
    fun isIntroSeen(context: Context): Boolean =
        prefs(context).getBoolean("intro_animation_seen", false)

    fun markIntroSeen(context: Context) {
        prefs(context).edit().putBoolean("intro_animation_seen", true).apply()
    }

    /**
     * Only getters exist for the two DNS keys in this object. The default "AUTO" applies whenever
     * nothing is stored.
     */
    fun getWifiDnsPreference(context: Context, default: String = "AUTO"): String =
        prefs(context).getString(KEY_WIFI_DNS, default) ?: default

    fun getMobileDnsPreference(context: Context, default: String = "AUTO"): String =
        prefs(context).getString(KEY_MOBILE_DNS, default) ?: default

    /**
     * Each known connection type has its own MTU slot. Null and any other type share the "unknown"
     * slot, so their values overwrite each other.
     */
    private fun mtuKey(type: ConnectionType?): String = when (type) {
        ConnectionType.WIFI -> KEY_AUTO_MTU_WIFI
        ConnectionType.MOBILE -> KEY_AUTO_MTU_MOBILE
        ConnectionType.WORK -> KEY_AUTO_MTU_WORK
        ConnectionType.HOME -> KEY_AUTO_MTU_HOME
        else -> KEY_AUTO_MTU_UNKNOWN
    }

    private fun mtuTimestampKey(type: ConnectionType?): String = mtuKey(type) + KEY_AUTO_MTU_SUFFIX_TS

    /**
     * A missing key reads as -1, and any value of 0 or less is treated as absent. A saved MTU of
     * 1400 returns 1400, while a saved 0 returns null.
     */
    fun getAutoMtu(context: Context, type: ConnectionType?): Int? {
        val stored = prefs(context).getInt(mtuKey(type), -1)
        return stored.takeIf { it > 0 }
    }

    /**
     * Returns 0 when no MTU has been saved for that slot, which can serve as "never measured" when
     * a caller checks its age.
     */
    fun getAutoMtuUpdatedAt(context: Context, type: ConnectionType?): Long =
        prefs(context).getLong(mtuTimestampKey(type), 0L)

    /**
     * The value and its timestamp go through one editor, so both are applied together. The
     * timestamp is taken from the wall clock at save time, even for non-positive values that
     * `getAutoMtu` will report as null.
     */
    fun saveAutoMtu(context: Context, type: ConnectionType?, mtu: Int) {
        prefs(context).edit()
            .putInt(mtuKey(type), mtu)
            .putLong(mtuTimestampKey(type), System.currentTimeMillis())
            .apply()
    }

    /**
     * Declared in the middle of the object rather than with the other keys, but it works the same
     * way.
     */
    private const val KEY_WIDGET_CONNECTION_RUNNING = "widget_connection_running"

    fun saveWidgetConnectionRunning(context: Context, running: Boolean) {
        prefs(context).edit().putBoolean(KEY_WIDGET_CONNECTION_RUNNING, running).apply()
    }

    fun isWidgetConnectionRunning(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_WIDGET_CONNECTION_RUNNING, default)

    fun isAdvancedPresetSynced(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ADVANCED_PRESET_SYNC, false)

    fun markAdvancedPresetSynced(context: Context) {
        prefs(context).edit().putBoolean(KEY_ADVANCED_PRESET_SYNC, true).apply()
    }

    fun saveTunnelPresets(context: Context, presets: List<ConnectionPreset>) {
        val raw = json.encodeToString(ListSerializer(ConnectionPreset.serializer()), presets)
        prefs(context).edit().putString(KEY_TUNNEL_PRESETS, raw).apply()
    }

    /**
     * Falls back to `default` in three cases: nothing stored, JSON that fails to decode, or a
     * stored empty list. Saving an empty list therefore reads back as the default presets, not as
     * an empty list.
     */
    fun getTunnelPresets(context: Context, default: List<ConnectionPreset> = ConnectionPreset.defaultPresets()): List<ConnectionPreset> {
        val raw = prefs(context).getString(KEY_TUNNEL_PRESETS, null) ?: return default
        val loaded = runCatching { json.decodeFromString(ListSerializer(ConnectionPreset.serializer()), raw) }.getOrDefault(emptyList())
        return loaded.ifEmpty { default }
    }

    fun saveActivePresetId(context: Context, presetId: String) {
        prefs(context).edit().putString(KEY_ACTIVE_PRESET_ID, presetId).apply()
    }

    /**
     * The caller must supply the fallback, because this getter has no built-in default.
     */
    fun getActivePresetId(context: Context, default: String): String =
        prefs(context).getString(KEY_ACTIVE_PRESET_ID, default) ?: default

    fun saveSeparateTunnelSettingsByNetwork(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SPLIT_TUNNEL_BY_NETWORK, enabled).apply()
    }

    fun isSeparateTunnelSettingsByNetwork(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_SPLIT_TUNNEL_BY_NETWORK, default)

    fun saveUiAnimationsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_UI_ANIMATIONS, enabled).apply()
    }

    fun isUiAnimationsEnabled(context: Context, default: Boolean = true): Boolean =
        prefs(context).getBoolean(KEY_UI_ANIMATIONS, default)

    fun saveActionButtonsPlacement(context: Context, placement: ActionButtonsPlacement) {
        prefs(context).edit().putString(KEY_ACTION_BUTTONS_PLACEMENT, placement.name).apply()
    }

    fun getActionButtonsPlacement(context: Context, default: ActionButtonsPlacement = ActionButtonsPlacement.BOTH): ActionButtonsPlacement {
        val raw = prefs(context).getString(KEY_ACTION_BUTTONS_PLACEMENT, null) ?: return default
        return runCatching { ActionButtonsPlacement.valueOf(raw) }.getOrDefault(default)
    }

    fun savePreferredIpType(context: Context, preference: IpPreference) {
        prefs(context).edit().putString(KEY_PREFERRED_IP_TYPE, preference.name).apply()
    }

    fun getPreferredIpType(context: Context, default: IpPreference = IpPreference.IPV4): IpPreference {
        val raw = prefs(context).getString(KEY_PREFERRED_IP_TYPE, null) ?: return default
        return runCatching { IpPreference.valueOf(raw) }.getOrDefault(default)
    }

    fun saveTunnelLogMode(context: Context, mode: TunnelLogMode) {
        prefs(context).edit().putString(KEY_TUNNEL_LOG_MODE, mode.name).apply()
    }

    fun getTunnelLogMode(
        context: Context,
        default: TunnelLogMode = TunnelLogMode.WARN_AND_ERROR
    ): TunnelLogMode {
        val raw = prefs(context).getString(KEY_TUNNEL_LOG_MODE, null) ?: return default
        return runCatching { TunnelLogMode.valueOf(raw) }.getOrDefault(default)
    }

    fun saveCrashUploadEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CRASH_UPLOAD_ENABLED, enabled).apply()
    }

    fun isCrashUploadEnabled(context: Context, default: Boolean = false): Boolean =
        prefs(context).getBoolean(KEY_CRASH_UPLOAD_ENABLED, default)

    /**
     * Trimmed before storing. A blank URL is therefore stored as "", and the getter returns that
     * "" rather than its default.
     */
    fun saveCrashUploadUrl(context: Context, url: String) {
        putSensitiveString(context, KEY_CRASH_UPLOAD_URL, url.trim())
    }

    fun getCrashUploadUrl(context: Context, default: String = ""): String =
        getSensitiveString(context, KEY_CRASH_UPLOAD_URL) ?: default

    fun saveGoogleDriveRemoteConfigIntervalHours(context: Context, hours: Double) {
        // NaN, infinities, zero and negative numbers are dropped silently, so the stored value is
        // always a positive finite number written as text.
        if (!hours.isFinite() || hours <= 0.0) return
        prefs(context).edit().putString(KEY_GDRIVE_REMOTE_CONFIG_INTERVAL_HOURS, hours.toString()).apply()
    }

    /**
     * Reads the interval as text first, then as a long, then falls back to `default`. Examples:
     * stored "2.5" returns 2.5; a long 3 returns 3.0; stored "abc" fails both reads and returns
     * 1.0.
     */
    fun getGoogleDriveRemoteConfigIntervalHours(context: Context, default: Double = 1.0): Double {
        val store = prefs(context)
        // `getString` throws `ClassCastException` when the key holds a long. `runCatching` turns
        // that into null so the long read can be tried.
        val asString = runCatching { store.getString(KEY_GDRIVE_REMOTE_CONFIG_INTERVAL_HOURS, null) }.getOrNull()
        val fromString = asString?.trim()?.toDoubleOrNull()
        if (fromString != null && fromString.isFinite() && fromString > 0.0) return fromString

        // Fall back to a value stored as a long.
        val asLong = runCatching { store.getLong(KEY_GDRIVE_REMOTE_CONFIG_INTERVAL_HOURS, 0L) }.getOrNull()
        val fromLong = asLong?.toDouble()
        if (fromLong != null && fromLong.isFinite() && fromLong > 0.0) return fromLong

        return default
    }

    fun markGoogleDrivePendingConfigApply(context: Context, pending: Boolean) {
        prefs(context).edit().putBoolean(KEY_GDRIVE_PENDING_CONFIG_APPLY, pending).apply()
    }

    fun isGoogleDrivePendingConfigApply(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GDRIVE_PENDING_CONFIG_APPLY, false)

    fun saveGoogleDriveLastForcedRefreshEvent(context: Context, eventId: String) {
        prefs(context).edit().putString(KEY_GDRIVE_LAST_FORCED_REFRESH_EVENT, eventId.trim()).apply()
    }

    /**
     * Returns "" when nothing was saved, and trims again so callers can compare event ids
     * directly.
     */
    fun getGoogleDriveLastForcedRefreshEvent(context: Context): String =
        prefs(context).getString(KEY_GDRIVE_LAST_FORCED_REFRESH_EVENT, "").orEmpty().trim()

    fun saveGoogleDriveLastForceRefreshNow(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_GDRIVE_LAST_FORCE_REFRESH_NOW, enabled).apply()
    }

    fun getGoogleDriveLastForceRefreshNow(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GDRIVE_LAST_FORCE_REFRESH_NOW, false)

    fun saveAppForegroundMarker(context: Context, isForeground: Boolean) {
        prefs(context).edit().putBoolean(KEY_APP_FOREGROUND_MARKER, isForeground).apply()
    }

    /**
     * Reads false until a true value has been saved, including on a first run.
     */
    fun getAppForegroundMarker(context: Context): Boolean =
        prefs(context).getBoolean(KEY_APP_FOREGROUND_MARKER, false)
}
