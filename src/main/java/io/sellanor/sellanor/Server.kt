/*
 * Describes one server entry as a parcelable, serializable value and derives everything shown
 * about it from its raw text fields. The country is resolved in a fixed order: lockdown marker,
 * flag emoji in the name or city, exact country name, keyword substring, and finally the stored
 * countryCode. That resolved code then drives the flag emoji, the drawable, the map coordinates
 * and the auto-selection sets. Text helpers strip leading flags and invisible marks from names
 * before matching or display, so lookups see plain words. Nothing here holds mutable state, and
 * the getter properties are recomputed from the constructor values on each access.
 */
package io.sellanor.sellanor

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import java.util.Locale

/**
 * Coordinates of exactly 0,0 mean unset to coordinatesForMap, and a ping or load at or below zero
 * renders as a placeholder.
 */
@Parcelize
@Serializable
data class Server(
    val id: String,
    val name: String,
    val countryCode: String,
    val city: String,
    val latitude: Float,
    val longitude: Float,
    val ping: Int,
    val load: Int,
    val ipAddress: String,
    val autoRecommended: Boolean = false,
    val isEnabled: Boolean = true,  // 是否启用（默认启用）
    val isAvailable: Boolean = true, // 是否可用
    val isLockdown: Boolean = false,
    val lockdownLevel: LockdownLevel = LockdownLevel.NORMAL,
    val coreType: CoreType = CoreType.XRAY,
    val vless: VlessMeta? = null
) : Parcelable {

    /**
     * Joins the flag and the cleaned name with " • " and drops blank parts, so an empty name
     * leaves just the flag with no dangling separator.
     */
    fun getLocationLabel(): String {
        return listOf(
            listOfNotNull(primaryFlag(), secondaryFlag()).joinToString(" • "),
            cleanName()
        ).filter { it.isNotBlank() }.joinToString(" • ")
    }

    val displayName: String get() {
        val cleanName = cleanName()
        val displayName = if (isIpAddress(cleanName)) {
            val sni = vless?.sni?.takeIf { it.isNotBlank() && !isIpAddress(it) }
            sni ?: cleanName
        } else {
            cleanName
        }
        val stripped = displayName.stripLeadingFlag()
        // If nothing survives flag stripping, the resolved country code (e.g. "DE") is shown
        // instead.
        return if (stripped.isBlank()) resolvedCountryCode else stripped
    }

    fun getDisplayNameSingleFlag(): String {
        val cleanName = cleanName()
        val displayName = if (isIpAddress(cleanName)) {
            val sni = vless?.sni?.takeIf { it.isNotBlank() && !isIpAddress(it) }
            sni ?: cleanName
        } else {
            cleanName
        }
        val stripped = displayName.stripLeadingFlag()
        val flag = flagEmoji(this)
        // Omits the joining space when either part is blank, so a name reduced to nothing shows
        // only the flag.
        return when {
            stripped.isBlank() -> flag
            flag.isBlank() -> stripped
            else -> "${flag} ${stripped}"
        }
    }

    private fun isIpAddress(value: String): Boolean {
        val unbracketed = value.trim().removePrefix("[").removeSuffix("]")
        val host = if (unbracketed.count { it == ':' } > 1) unbracketed else unbracketed.substringBefore(":")
        if (host.isBlank()) return false
        // Checks only the shape of four dotted groups of one to three digits, not the 0–255 range.
        val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        if (ipv4.matches(host)) return true
        // IPv6 is matched by character set only: any run of hex digits and colons that contains a
        // colon, e.g. "::1" taken from "[::1]".
        return host.contains(":") && host.matches(Regex("^[0-9a-fA-F:]+$"))
    }

    /**
     * Example: the name "Moscow 2" with no flag misses the exact-name map in deriveCountryCode but
     * hits the "moscow" keyword, which gives RU.
     */
    val resolvedCountryCode: String get() =
        deriveCountryCode()
            ?: resolveKeywordCountry(this)
            ?: countryCode.uppercase(Locale.getDefault())

    private fun displayCountryName(): String = name.stripLeadingFlag()

    fun cleanName(): String = displayCountryName().normalizeCountryName(countryCode)

    /**
     * Blank cities skip flag stripping and come back trimmed from normalizeCountryName.
     */
    fun cleanCity(): String {
        val source = if (city.isNotBlank()) city.stripLeadingFlag() else city
        return source.normalizeCountryName(countryCode)
    }

    private fun primaryFlag(): String {
        // Flag of the resolved country; otherwise the first flag emoji found in the text fields
        val resolvedCode = resolvedCountryCode
        val fromCode = countryCodeToEmoji(resolvedCode)
        if (fromCode != "🌐") return fromCode

        val explicit = FLAG_EMOJI_REGEX.find("$countryCode $name $city")
        return explicit?.value ?: "🌐"
    }

    private fun deriveCountryCode(): String? {
        // Lockdown servers resolve to RU ahead of any flag in their name.
        if (isLockdown(this)) return "RU"
        // A flag in the name wins over one in the city, and only the first flag match is decoded.
        FLAG_EMOJI_REGEX.find(name)?.value?.let { return flagEmojiToCountryCode(it) }
        FLAG_EMOJI_REGEX.find(city)?.value?.let { return flagEmojiToCountryCode(it) }

        val nameWithoutFlag = name.stripLeadingFlag()
        val lowerName = nameWithoutFlag.trim().lowercase(Locale.getDefault())

        // The whole flag-free name must match, so "Germany" hits but "Germany 2" falls through to
        // the keyword search.
        COUNTRY_NAME_TO_CODE[lowerName]?.let { return it }

        return null
    }

    private fun secondaryFlag(): String? {
        return null
    }

    companion object {
        /**
         * Placeholder with ping -1, so formattedPing shows "-", and zero coordinates, so
         * coordinatesForMap falls back to a country or default position.
         */
        val EMPTY = Server(
            id = "",
            name = "Unknown",
            countryCode = "XX",
            city = "",
            latitude = 0f,
            longitude = 0f,
            ping = -1,
            load = 0,
            ipAddress = ""
        )
    }
}

private const val WORLD_FLAG: String = "\uD83C\uDF10"

/**
 * One flag is two regional indicator symbols, each encoded as a high surrogate followed by a low
 * surrogate.
 */
internal val FLAG_EMOJI_REGEX: Regex = Regex("[\\uD83C][\\uDDE6-\\uDDFF][\\uD83C][\\uDDE6-\\uDDFF]")

/**
 * Consumes a run of consecutive flags plus the spaces or hair spaces after each one.
 */
private val LEADING_FLAG_REGEX: Regex = Regex("^(?:[\\uD83C][\\uDDE6-\\uDDFF][\\uD83C][\\uDDE6-\\uDDFF][\\s\\u200A]*)+")

/**
 * Whitespace and zero-width or non-breaking characters ahead of a flag would stop the anchored
 * flag regex from matching, so they are removed first.
 */
private val LEADING_MARKS_REGEX: Regex = Regex("^[\\s\\u200A\\u200B\\u200C\\u200D\\u2060\\uFEFF\\u00A0]+")

fun countryCodeToEmoji(countryCode: String): String {
    FLAG_EMOJI_REGEX.find(countryCode)?.let {
        return it.value
    }
    // Keeps only letters and takes the last two, so " nl " becomes "NL" and "x-US" becomes "US"; a
    // single letter yields WORLD_FLAG.
    val code = countryCode.trim().filter { it.isLetter() }.takeLast(2).uppercase(Locale.getDefault())
    if (code.length != 2) return WORLD_FLAG
    if (code in listOf("WW", "AA", "ZZ")) return WORLD_FLAG
    if (code == "EU") return "\uD83C\uDDEA\uD83C\uDDFA"
    return code.map { char ->
        // Shift 'A'..'Z' into the regional indicator symbol range
        val regionalIndicator = char.code + 127397
        String(Character.toChars(regionalIndicator))
    }.joinToString("")
}

/**
 * Same fallback chain as primaryFlag: the flag of the resolved code, else the first flag in
 * countryCode, name or city, else WORLD_FLAG.
 */
fun Server.flagEmoji(): String =
    countryCodeToEmoji(resolvedCountryCode).takeIf { it != WORLD_FLAG }
        ?: FLAG_EMOJI_REGEX.find("$countryCode $name $city")?.value
        ?: WORLD_FLAG

@JvmName("flagEmojiOf")
fun flagEmoji(server: Server): String = server.flagEmoji()

fun serverFlagRes(server: Server): Int =
    if (server.isLockdown()) {
        R.drawable.lock_down
    } else {
        when (server.resolvedCountryCode.uppercase(Locale.getDefault())) {
            "RU" -> R.drawable.ru
            "KZ" -> R.drawable.kazaxstan
            "BG" -> R.drawable.belgaria
            "IL" -> R.drawable.israel
            "EE" -> R.drawable.estonia
            "US" -> R.drawable.usa
            "NL" -> R.drawable.netherlands
            "DE" -> R.drawable.germany
            "AM" -> R.drawable.armenya
            "AT" -> R.drawable.austria
            "IN" -> R.drawable.india
            "TR" -> R.drawable.flag_turkey
            "SE" -> R.drawable.sweden
            "LV" -> R.drawable.flag_latvia
            "LT" -> R.drawable.flag_lithuania
            else -> R.drawable.qs_tile_earth
        }
    }

/**
 * A ping of zero or below, such as EMPTY's -1, reads "-".
 */
fun Server.formattedPing(): String =
    when {
        !isEnabled -> "n/a"
        !isAvailable -> "n/a"
        ping > 0 -> "$ping ms"
        else -> "-"
    }

/**
 * Load uses different placeholders from ping: "-" when disabled and "n/a" for zero or negative
 * load, while 42 becomes "42%".
 */
fun Server.formattedLoad(): String =
    when {
        !isEnabled -> "-"
        load <= 0 -> "n/a"
        else -> "$load%"
    }

fun flagEmojiToCountryCode(emoji: String?): String? {
    if (emoji.isNullOrBlank()) return null
    val chars = emoji.toCharArray()
    // Fewer than four UTF-16 units cannot hold two surrogate pairs, so null is returned; the units
    // are not checked to be regional indicators.
    if (chars.size < 4) return null
    // Each regional indicator is a surrogate pair, so the second one starts at index 2
    val first = (Character.codePointAt(chars, 0) - 127397).toChar()
    val second = (Character.codePointAt(chars, 2) - 127397).toChar()
    return "$first$second".uppercase(Locale.getDefault())
}

/**
 * Marks go first so the anchored flag regex can match, any flag left elsewhere in the string is
 * then removed too, and leading "?" or U+FFFD characters are dropped, so a zero-width space, a
 * flag and " Amsterdam" reduce to "Amsterdam".
 */
fun stripLeadingFlag(raw: String): String {
    return raw
        .replace(LEADING_MARKS_REGEX, "")
        .trimStart()
        .replace(LEADING_FLAG_REGEX, "")
        .replace(FLAG_EMOJI_REGEX, "")
        .dropWhile { it == '?' || it == '\uFFFD' }
        .trim()
        .ifBlank { "" }
}

@JvmName("stripLeadingFlagExt")
fun String.stripLeadingFlag(): String = stripLeadingFlag(this)

/**
 * Keys are lowercase and compared against the whole trimmed, lowercased name.
 */
internal val COUNTRY_NAME_TO_CODE = mapOf(
    "netherlands" to "NL",
    "bulgaria" to "BG",
    "kazakhstan" to "KZ",
    "israel" to "IL",
    "turkey" to "TR",
    "russia" to "RU",
    "germany" to "DE",
    "india" to "IN",
    "estonia" to "EE",
    "sweden" to "SE",
    "armenia" to "AM",
    "austria" to "AT",
    "latvia" to "LV",
    "lithuania" to "LT",
    "united states" to "US",
    "usa" to "US",
    "us" to "US"
)

internal fun String.normalizeCountryName(countryCode: String): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return trimmed
    val lower = trimmed.lowercase(Locale.getDefault())
    // Only LT, LV and TR change the name: under LT "Latvia" becomes "Lithuania", under LV the
    // reverse, and under TR every non-blank name becomes "Turkey".
    return when (countryCode.uppercase(Locale.getDefault())) {
        "LT" -> when (lower) {
            "latvia" -> "Lithuania"
            else -> trimmed
        }
        "LV" -> when (lower) {
            "lithuania" -> "Latvia"
            else -> trimmed
        }
        "TR" -> "Turkey"
        else -> trimmed
    }
}

/**
 * Keys are lowercase substrings; mapOf keeps insertion order and resolveKeywordCountry takes the
 * first key found, so earlier entries win when text contains several keys.
 */
private val COUNTRY_KEYWORD_TO_CODE = mapOf(
    "nether" to "NL",
    "amsterdam" to "NL",
    "bulgar" to "BG",
    "sofia" to "BG",
    "kazakh" to "KZ",
    "almaty" to "KZ",
    "astana" to "KZ",
    "israel" to "IL",
    "tel aviv" to "IL",
    "istanbul" to "TR",
    "ankara" to "TR",
    "turkey" to "TR",
    "russia" to "RU",
    "moscow" to "RU",
    "piter" to "RU",
    "germany" to "DE",
    "berlin" to "DE",
    "frankfurt" to "DE",
    "india" to "IN",
    "delhi" to "IN",
    "mumbai" to "IN",
    "estoni" to "EE",
    "tallinn" to "EE",
    "swed" to "SE",
    "stockholm" to "SE",
    "armeni" to "AM",
    "yerevan" to "AM",
    "vienna" to "AT",
    "austria" to "AT",
    "latvia" to "LV",
    "riga" to "LV",
    "lithua" to "LT",
    "vilnius" to "LT",
    "usa" to "US",
    "united states" to "US",
    "new york" to "US",
    "miami" to "US",
    "chicago" to "US",
    "los angeles" to "US",
    "houston" to "US",
    "uae" to "AE",
    "dubai" to "AE",
    "warsaw" to "PL",
    "paris" to "FR",
    "tokyo" to "JP",
    "singapore" to "SG",
    "hong kong" to "HK",
    "bangkok" to "TH",
    "tashkent" to "UZ",
    "baku" to "AZ",
    "minsk" to "BY",
    "madrid" to "ES",
    "rome" to "IT",
    "milan" to "IT",
    "zurich" to "CH",
    "prague" to "CZ"
)

/**
 * Same pair as the TR entry in COUNTRY_COORDINATES, used when no country can be placed.
 */
private val DEFAULT_FALLBACK_COORDS = 41.0082f to 28.9784f

val DEFAULT_AUTO_COUNTRY_CODES: Set<String> = setOf("NL", "DE", "AT")

private val DEFAULT_AUTO_KEYWORDS = listOf(
    "nether",
    "amsterdam",
    "rotterdam",
    "nederland",
    "germany",
    "frankfurt",
    "berlin",
    "munich",
    "austria",
    "vienna",
    "lockdown",
    "lock down"
)

/**
 * The token must be bounded by the start or end of the text, whitespace, an underscore, a hyphen
 * or brackets, so "NL-auto" matches but "automatic" does not.
 */
private val AUTO_SERVER_TOKEN_REGEX = Regex("(^|[\\s_\\-\\[\\(\\{])(?:auto|default|авто)([\\s_\\-\\]\\)\\}]|$)")

/**
 * Latitude-to-longitude pairs keyed by uppercase country code.
 */
private val COUNTRY_COORDINATES = mapOf(
    "RU" to (55.7558f to 37.6173f),
    "UA" to (50.4501f to 30.5234f),
    "KZ" to (51.1694f to 71.4491f),
    "BG" to (42.6977f to 23.3219f),
    "IL" to (31.7683f to 35.2137f),
    "AE" to (25.2048f to 55.2708f),
    "TR" to (41.0082f to 28.9784f),
    "GB" to (51.5074f to -0.1278f),
    "US" to (40.7128f to -74.0060f),
    "NL" to (52.3676f to 4.9041f),
    "EE" to (59.4370f to 24.7536f),
    "SE" to (59.3293f to 18.0686f),
    "AM" to (40.1792f to 44.4991f),
    "AT" to (48.2082f to 16.3738f),
    "DE" to (50.1109f to 8.6821f),
    "PL" to (52.2297f to 21.0122f),
    "LV" to (56.9496f to 24.1052f),
    "LT" to (54.6872f to 25.2797f),
    "FR" to (48.8566f to 2.3522f),
    "SG" to (1.3521f to 103.8198f),
    "JP" to (35.6762f to 139.6503f),
    "CN" to (39.9042f to 116.4074f),
    "IN" to (28.6139f to 77.2090f),
    "BR" to (-23.5505f to -46.6333f),
    "CA" to (43.6532f to -79.3832f)
)

fun Server.coordinatesForMap(): Pair<Float, Float> {
    // Only exactly 0,0 counts as unset; a point with a single zero coordinate is kept as given.
    if (latitude != 0f || longitude != 0f) return latitude to longitude
    COUNTRY_COORDINATES[resolvedCountryCode]?.let { return it }
    // Reached when the resolved code has no entry, for example a flag-derived code missing from
    // the table, which gives keyword matching a second try.
    resolveKeywordCountry(this)?.let { code ->
        COUNTRY_COORDINATES[code]?.let { return it }
    }
    return DEFAULT_FALLBACK_COORDS
}

internal fun resolveKeywordCountry(server: Server): String? {
    // Only the name has its flag stripped; the city is searched as is.
    val haystack = (stripLeadingFlag(server.name) + " " + server.city).lowercase(Locale.getDefault())
    return COUNTRY_KEYWORD_TO_CODE.entries.firstOrNull { haystack.contains(it.key) }?.value
}

fun Server.isPreferred(): Boolean {
    // Lockdown names resolve to RU, so they count as preferred through the keyword list rather
    // than the code set.
    if (resolvedCountryCode in DEFAULT_AUTO_COUNTRY_CODES) return true
    val haystack = cleanName().lowercase(Locale.getDefault())
    return DEFAULT_AUTO_KEYWORDS.any { haystack.contains(it) }
}

fun Server.isAutoServer(): Boolean {
    if (autoRecommended) return true
    if (id.equals("auto", ignoreCase = true)) return true
    // Each field is tested on its own, so the token must sit within a single field.
    return listOf(id, stripLeadingFlag(name), stripLeadingFlag(city)).any { raw ->
        val token = raw.trim().lowercase(Locale.getDefault())
        token.isNotBlank() && token.contains(AUTO_SERVER_TOKEN_REGEX)
    }
}

fun Server.isLockdown(): Boolean {
    if (isLockdown) return true
    val name = cleanName().lowercase(Locale.getDefault())
    return name.contains("lock down") || name.contains("lockdown")
}

@JvmName("isLockdownOf")
fun isLockdown(server: Server): Boolean = server.isLockdown()

fun isRestrictedNetwork(server: Server): Boolean {
    val network = server.vless?.network?.lowercase(Locale.getDefault()) ?: return false
    return network == "xhttp" || network == "ws"
}

/**
 * Ids are collected into a set, so duplicate ids collapse into one.
 */
fun List<Server>.defaultAutoIds(): Set<String> =
    filter { it.resolvedCountryCode in DEFAULT_AUTO_COUNTRY_CODES }
        .map { it.id }
        .toSet()
