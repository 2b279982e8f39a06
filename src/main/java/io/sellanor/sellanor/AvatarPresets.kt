package io.sellanor.sellanor

import java.util.Locale

/**
 * Scheme for preset URIs. fromUri matches it case-insensitively and toUri writes the same text
 * literally, so the two must stay equal for URIs to round-trip.
 */
private const val AVATAR_URI_PREFIX = "res://"

/**
 * Scheme for URIs that name an installed app by package name instead of a bundled preset.
 */
private const val APP_AVATAR_URI_PREFIX = "app://"

object AvatarPresets {
    /**
     * Id shared by the built-in Basic preset, defaultUri and the avatar_basic alias.
     */
    private const val DEFAULT_PRESET_ID = "ic_launcher"

    /**
     * Keys must be lowercase, because fromUri lowercases the id before looking here. The mapped
     * value then goes through a case-insensitive match against items.
     */
    private val legacyPresetIdAliases = mapOf(
        "avatar_basic" to DEFAULT_PRESET_ID,
        "ic_launcherblackwhitetransperent" to "ic_launcherblackwhite",
        "ic_launcherblackpinktransparent" to "ic_launcherblackpinktransperent",
        "ic_launcherblacktransparent" to "ic_launcherblacktransperent",
        "ic_launcherpinkblacktransparent" to "ic_launcherpinkblacktransperent",
        "ic_launcherpinkwhitetransparent" to "ic_launcherpinkwhitetransperent",
        "ic_launcherwhitetransparent" to "ic_launcherwhitetransperent"
    )

    /**
     * Launcher variants offered as presets. An id here appears in items only if
     * launcherPreviewResById also has an entry for it.
     */
    private val selectableLauncherPresetIds = setOf(
        "ic_launcherblackpinktransperent",
        "ic_launcherblacktransperent",
        "ic_launcherblackwhite",
        "ic_launcherpinkblacktransperent",
        "ic_launcherpinkpinkblack",
        "ic_launcherpinkwhite",
        "ic_launcherpinkwhitetransperent",
        "ic_launcherwhiteblack",
        "ic_launcherwhitestily",
        "ic_launcherwhitetransperent"
    )

    /**
     * Preview image for each launcher id. An id missing here is dropped from items without notice.
     */
    private val launcherPreviewResById = mapOf(
        "ic_launcherblackpinktransperent" to R.mipmap.ic_launcherblackpinktransperent_foreground,
        "ic_launcherblacktransperent" to R.mipmap.ic_launcherblacktransperent_foreground,
        "ic_launcherblackwhite" to R.mipmap.ic_launcherblackwhite_foreground,
        "ic_launcherpinkblacktransperent" to R.mipmap.ic_launcherpinkblacktransperent_foreground,
        "ic_launcherpinkpinkblack" to R.mipmap.ic_launcherpinkpinkblack_foreground,
        "ic_launcherpinkwhite" to R.mipmap.ic_launcherpinkwhite_foreground,
        "ic_launcherpinkwhitetransperent" to R.mipmap.ic_launcherpinkwhitetransperent_foreground,
        "ic_launcherwhiteblack" to R.mipmap.ic_launcherwhiteblack_foreground,
        "ic_launcherwhitestily" to R.mipmap.ic_launcherwhitestily_foreground,
        "ic_launcherwhitetransperent" to R.mipmap.ic_launcherwhitetransperent_foreground
    )

    /**
     * Entries here are always placed first in items, and their ids block discovered or launcher
     * entries with the same id.
     */
    private val builtInPresets = listOf(
        AvatarPreset(
            id = DEFAULT_PRESET_ID,
            title = "Basic",
            drawableRes = R.drawable.ic_main_avatar
        )
    )

    /**
     * Mipmap field names excluded from reflection-based discovery.
     */
    private val ignoredMipmapNames = setOf(
        "ic_launcher",
        "ic_launcher_round",
        "ic_launcher_foreground"
    )

    /**
     * Order is the built-in preset first, then discovered avatars alphabetically, then launcher
     * variants. This is the order that callers iterating items and the firstOrNull in fromUri see.
     */
    val items: List<AvatarPreset> = buildList {
        addAll(builtInPresets)

        val existingIds = builtInPresets.map { it.id }.toSet()

        // Each discovered name is resolved back to a resource id. Names whose field cannot be read
        // or holds 0 are skipped.
        discoverMipmapAvatarNames()
            .filter { it !in existingIds }
            .sorted()
            .forEach { id ->
                resolveAvatarRes(id)?.let { res ->
                    add(
                        AvatarPreset(
                            id = id,
                            title = prettifyTitle(id),
                            drawableRes = res
                        )
                    )
                }
            }

        // The sort key puts non-transparent variants first (false sorts before true), then orders
        // by English title. So ic_launcherblackwhite (Black White) precedes
        // ic_launcherpinkpinkblack (Pink Pink Black), and both precede
        // ic_launcherblacktransperent.
        selectableLauncherPresetIds
            .filter { it !in existingIds }
            .sortedWith(compareBy<String>({ isTransparentLauncherId(it) }, { launcherTitle(it) }))
            .forEach { id ->
                launcherPreviewResById[id]?.let { res ->
                    add(
                        AvatarPreset(
                            id = id,
                            title = launcherTitle(id),
                            drawableRes = res
                        )
                    )
                }
            }
    }

    /**
     * The id is not trimmed or checked, and the result parses back through fromUri only when the
     * id matches an item.
     */
    fun toUri(id: String): String = "res://$id"

    fun defaultUri(): String = toUri(DEFAULT_PRESET_ID)

    fun toAppUri(packageName: String): String = "$APP_AVATAR_URI_PREFIX${packageName.trim()}"

    fun fromUri(uri: String?): AvatarPreset? {
        if (uri == null) return null
        val trimmed = uri.trim()
        if (!trimmed.startsWith(AVATAR_URI_PREFIX, ignoreCase = true)) return null

        val rawId = trimmed.substring(AVATAR_URI_PREFIX.length).trim().lowercase()
        val canonicalId = legacyPresetIdAliases[rawId] ?: rawId
        return items.firstOrNull { it.id.equals(canonicalId, ignoreCase = true) }
    }

    fun packageFromUri(uri: String?): String? {
        if (uri == null) return null
        val trimmed = uri.trim()
        if (!trimmed.startsWith(APP_AVATAR_URI_PREFIX, ignoreCase = true)) return null
        return trimmed.substring(APP_AVATAR_URI_PREFIX.length)
            .trim()
            .takeIf { it.isNotBlank() }
    }

    fun drawableFromUri(uri: String?): Int? =
        fromUri(uri)?.drawableRes ?: if (uri.isNullOrBlank()) {
            builtInPresets.firstOrNull { it.id == DEFAULT_PRESET_ID }?.drawableRes
        } else {
            null
        }

    /**
     * The language code is reduced to its primary subtag, so pt-BR and en_US become pt and en. A
     * null code uses the device's default locale.
     */
    fun localizedTitle(preset: AvatarPreset, languageCode: String?): String {
        val code = (languageCode ?: Locale.getDefault().language)
            .trim()
            .lowercase(Locale.ROOT)
            .substringBefore('-')
            .substringBefore('_')

        // Launcher ids get a per-language name first. Languages not listed there fall back to that
        // function's English table.
        localizedLauncherTitle(preset.id, code)?.let { return it }

        // Outside launcher ids, only the default preset is translated. Other presets keep the
        // title prettified at discovery.
        val defaultName = preset.id == DEFAULT_PRESET_ID
        return when (code) {
            "ru" -> if (defaultName) "Базовая" else preset.title
            "es" -> if (defaultName) "Basico" else preset.title
            "de" -> if (defaultName) "Standard" else preset.title
            else -> if (defaultName) "Basic" else preset.title
        }
    }

    /**
     * mipmap is searched before drawable, so a name present in both resolves to the mipmap
     * resource.
     */
    private fun resolveAvatarRes(id: String): Int? {
        resolveResField(R.mipmap::class.java, id)?.let { return it }
        resolveResField(R.drawable::class.java, id)?.let { return it }
        return null
    }

    /**
     * Reads every public field name of R.mipmap and keeps those prefixed avatar_ that are not
     * among the launcher-related exclusions.
     */
    private fun discoverMipmapAvatarNames(): List<String> {
        return R.mipmap::class.java.fields
            .map { it.name }
            .filter { it.startsWith("avatar_") }
            .filter { it !in ignoredMipmapNames }
            .filter { !it.startsWith("ic_launcher") }
            .filter { !it.startsWith("launcher_") }
    }

    /**
     * English titles for the known launcher ids. Any other id drops its ic_ prefix and is
     * prettified, so ic_launcher_red becomes Launcher Red.
     */
    private fun launcherTitle(id: String): String =
        when (id) {
            "ic_launcherwhiteblack" -> "White Black"
            "ic_launcherpinkpinkblack" -> "Pink Pink Black"
            "ic_launcherwhitestily" -> "White Style"
            "ic_launcherwhitetransperent" -> "White Transparent"
            "ic_launcherpinkwhite" -> "Pink White"
            "ic_launcherpinkwhitetransperent" -> "Pink White Transparent"
            "ic_launcherblackpinktransperent" -> "Black Pink Transparent"
            "ic_launcherblacktransperent" -> "Black Transparent"
            "ic_launcherpinkblacktransperent" -> "Pink Black Transparent"
            "ic_launcherblackwhite" -> "Black White"
            else -> prettifyTitle(id.removePrefix("ic_"))
        }

    /**
     * Both spellings are checked, so the sort groups every variant whose id carries either form.
     */
    private fun isTransparentLauncherId(id: String): Boolean =
        id.contains("transperent", ignoreCase = true) ||
            id.contains("transparent", ignoreCase = true)

    /**
     * Returns null for ids outside the ten launcher variants, which lets localizedTitle fall
     * through to its generic branch.
     */
    private fun localizedLauncherTitle(id: String, languageCode: String): String? =
        when (languageCode) {
            "ru" -> when (id) {
                "ic_launcherwhiteblack" -> "Бело-чёрная"
                "ic_launcherpinkpinkblack" -> "Розово-розово-чёрная"
                "ic_launcherwhitestily" -> "Белая стиль"
                "ic_launcherwhitetransperent" -> "Белая прозрачная"
                "ic_launcherpinkwhite" -> "Розово-белая"
                "ic_launcherpinkwhitetransperent" -> "Розово-белая прозрачная"
                "ic_launcherblackpinktransperent" -> "Чёрно-розовая прозрачная"
                "ic_launcherblacktransperent" -> "Чёрная прозрачная"
                "ic_launcherpinkblacktransperent" -> "Розово-чёрная прозрачная"
                "ic_launcherblackwhite" -> "Чёрно-белая"
                else -> null
            }

            "es" -> when (id) {
                "ic_launcherwhiteblack" -> "Blanco-Negro"
                "ic_launcherpinkpinkblack" -> "Rosa-Rosa-Negro"
                "ic_launcherwhitestily" -> "Blanco Estilo"
                "ic_launcherwhitetransperent" -> "Blanco Transparente"
                "ic_launcherpinkwhite" -> "Rosa-Blanco"
                "ic_launcherpinkwhitetransperent" -> "Rosa-Blanco Transparente"
                "ic_launcherblackpinktransperent" -> "Negro-Rosa Transparente"
                "ic_launcherblacktransperent" -> "Negro Transparente"
                "ic_launcherpinkblacktransperent" -> "Rosa-Negro Transparente"
                "ic_launcherblackwhite" -> "Negro-Blanco"
                else -> null
            }

            "de" -> when (id) {
                "ic_launcherwhiteblack" -> "Weiss-Schwarz"
                "ic_launcherpinkpinkblack" -> "Pink-Pink-Schwarz"
                "ic_launcherwhitestily" -> "Weiss Stil"
                "ic_launcherwhitetransperent" -> "Weiss Transparent"
                "ic_launcherpinkwhite" -> "Pink-Weiss"
                "ic_launcherpinkwhitetransperent" -> "Pink-Weiss Transparent"
                "ic_launcherblackpinktransperent" -> "Schwarz-Pink Transparent"
                "ic_launcherblacktransperent" -> "Schwarz Transparent"
                "ic_launcherpinkblacktransperent" -> "Pink-Schwarz Transparent"
                "ic_launcherblackwhite" -> "Schwarz-Weiss"
                else -> null
            }

            else -> when (id) {
                "ic_launcherwhiteblack" -> "White Black"
                "ic_launcherpinkpinkblack" -> "Pink Pink Black"
                "ic_launcherwhitestily" -> "White Style"
                "ic_launcherwhitetransperent" -> "White Transparent"
                "ic_launcherpinkwhite" -> "Pink White"
                "ic_launcherpinkwhitetransperent" -> "Pink White Transparent"
                "ic_launcherblackpinktransperent" -> "Black Pink Transparent"
                "ic_launcherblacktransperent" -> "Black Transparent"
                "ic_launcherpinkblacktransperent" -> "Pink Black Transparent"
                "ic_launcherblackwhite" -> "Black White"
                else -> null
            }
        }

    /**
     * Reads a static int field by reflection. Any failure, such as a missing field, becomes null,
     * and a value of 0 is also treated as absent.
     */
    private fun resolveResField(clazz: Class<*>, name: String): Int? {
        val id = try {
            clazz.getField(name).getInt(null)
        } catch (_: Throwable) {
            null
        }
        return id?.takeIf { it != 0 }
    }

    /**
     * Example: avatar_blue_cat becomes Blue Cat. An id that is only avatar_ leaves nothing after
     * splitting, so ifBlank returns the original id.
     */
    private fun prettifyTitle(id: String): String =
        id.removePrefix("avatar_")
            .split('_')
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { ch ->
                    if (ch.isLowerCase()) ch.titlecase() else ch.toString()
                }
            }
            .ifBlank { id }
}
