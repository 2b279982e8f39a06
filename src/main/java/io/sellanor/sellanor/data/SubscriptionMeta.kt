/*
 * Holds optional, serializable subscription metadata; normalized() trims every field, drops avatar
 * links without an http or https scheme, and returns null when nothing is left.
 */
package io.sellanor.sellanor.data

import kotlinx.serialization.Serializable

/**
 * Optional subscription metadata.
 * All fields optional.
 */
@Serializable
data class SubscriptionMeta(
    val title: String? = null,
    val description: String? = null,
    val avatarUrl: String? = null,
    val telegramUrl: String? = null
) {
    fun normalized(): SubscriptionMeta? {
        val cleanTitle = title?.trim().orEmpty()
        val cleanDescription = description?.trim().orEmpty()
        val cleanAvatar = avatarUrl?.trim()
            ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
            .orEmpty()
        val cleanTelegram = telegramUrl?.trim().orEmpty()

        if (cleanTitle.isBlank() && cleanDescription.isBlank() && cleanAvatar.isBlank() && cleanTelegram.isBlank()) {
            return null
        }

        // Blank fields go back to null, so a title of "  " beside a real description keeps only
        // the description.
        return SubscriptionMeta(
            title = cleanTitle.takeIf { it.isNotBlank() },
            description = cleanDescription.takeIf { it.isNotBlank() },
            avatarUrl = cleanAvatar.takeIf { it.isNotBlank() },
            telegramUrl = cleanTelegram.takeIf { it.isNotBlank() }
        )
    }
}
