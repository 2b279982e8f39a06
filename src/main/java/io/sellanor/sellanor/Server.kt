package io.sellanor.sellanor

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import java.util.Locale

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

    fun getLocationLabel(): String {
        // Blank parts are dropped so the label never starts or ends with a separator.
        return listOf(
            listOfNotNull(primaryFlag(), secondaryFlag()).joinToString(" • "),
            cleanName()
        ).filter { it.isNotBlank() }.joinToString(" • ")
    }

    fun getDisplayName(): String {
        val cleanName = cleanName()
        val displayName = if (isIpAddress(cleanName)) {
            // A bare IP name is replaced by the SNI, but only if the SNI is non-blank and not
            // itself an IP.
            val sni = vless?.sni?.takeIf { it.isNotBlank() && !isIpAddress(it) }
            sni ?: cleanName
        } else {
            cleanName
        }
        val stripped = displayName.stripLeadingFlag()
        // If nothing is left after stripping the flag, the resolved country code is shown instead.
        return if (stripped.isBlank()) getResolvedCountryCode() else stripped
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
        return when {
            stripped.isBlank() -> flag
            flag.isBlank() -> stripped
            else -> "${flag} ${stripped}"
        }
    }

    private fun isIpAddress(value: String): Boolean {
        val host = value.trim().removePrefix("[").removeSuffix("]").substringBefore(":")
        if (host.isBlank()) return false
        val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        if (ipv4.matches(host)) return true
        return host.contains(":") && host.matches(Regex("^[0-9a-fA-F:]+$"))
    }

    /**
     * Resolution order is a flag or name match first, then the keyword lookup, and last the raw
     * countryCode upper-cased.
     */
    fun getResolvedCountryCode(): String =
        deriveCountryCode()
            ?: resolveKeywordCountry(this)
            ?: countryCode.uppercase(Locale.getDefault())

    private fun displayCountryName(): String = name.stripLeadingFlag()

    fun cleanName(): String = displayCountryName().normalizeCountryName(countryCode)

    fun cleanCity(): String {
        val source = if (city.isBlank()) city.stripLeadingFlag() else city
        return source.normalizeCountryName(countryCode)
    }

    private fun primaryFlag(): String {
        // Flag of the resolved country; otherwise the first flag emoji found in the text fields
        val resolvedCode = getResolvedCountryCode()
        val fromCode = countryCodeToEmoji(resolvedCode)
        // "🌐" counts as no flag for the code, so the text fields are searched for an explicit
        // flag.
        if (fromCode != "🌐") return fromCode

        val explicit = FLAG_EMOJI_REGEX.find("$countryCode $name $city")
        return explicit?.value ?: "🌐"
    }

    private fun deriveCountryCode(): String? {
        // When isLockdown(this) is true the code is "RU", and this takes precedence over any flag
        // or name in the text.
        if (isLockdown(this)) return "RU"
        FLAG_EMOJI_REGEX.find(name)?.value?.let { return flagEmojiToCountryCode(it) }
        FLAG_EMOJI_REGEX.find(city)?.value?.let { return flagEmojiToCountryCode(it) }

        val nameWithoutFlag = name.stripLeadingFlag()
        val lowerName = nameWithoutFlag.trim().lowercase(Locale.getDefault())

        // The key is the name with its flag removed, trimmed and lower-cased, so the map needs
        // lower-case keys.
        COUNTRY_NAME_TO_CODE[lowerName]?.let { return it }

        return null
    }

    private fun secondaryFlag(): String? {
        return null
    }

    companion object {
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
