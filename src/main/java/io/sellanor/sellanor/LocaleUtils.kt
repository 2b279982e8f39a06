/*
 * Applies a stored or given language code as the app's locale. The code becomes a trimmed,
 * lowercase, hyphenated tag. On API 33 and later with a context, it is handed straight to the
 * platform LocaleManager. Otherwise AppCompat is updated only when the active locales differ from
 * the target.
 */
package io.sellanor.sellanor

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import io.sellanor.sellanor.data.UserPreferences
import java.util.Locale

object LocaleUtils {
    fun applyStoredLocale(context: Context) {
        val stored = UserPreferences.getLanguageCode(context)
        applyLocaleCode(stored, context)
    }

    /**
     * Null, blank or whitespace-only input yields an empty locale list, which resets the app to
     * the system language; for example, " pt_BR " becomes pt-br.
     */
    fun applyLocaleCode(languageCode: String?, context: Context? = null) {
        val normalized = languageCode
            ?.trim()
            ?.replace('_', '-')
            ?.takeIf { it.isNotEmpty() }
            ?.lowercase(Locale.ROOT)

        val targetLocales = if (normalized.isNullOrBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(normalized)
        }
        // From API 33 AppCompat reaches the platform's per-app locales only through a live AppCompat
        // activity, which MainActivity is not, so they are set there directly.
        if (Build.VERSION.SDK_INT >= 33 && context != null) {
            context.getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(targetLocales.toLanguageTags())
            return
        }

        val currentLocales = AppCompatDelegate.getApplicationLocales()
        // Both sides are normalized the same way, so en_US against en-us counts as unchanged and
        // no call is made.
        val currentTag = normalizedLocaleTags(currentLocales.toLanguageTags())
        val targetTag = normalizedLocaleTags(targetLocales.toLanguageTags())
        if (currentTag == targetTag) return

        // If requested and active language are the same, skip calling AppCompat again.
        if (normalized != null && !normalized.contains(',') && targetLocales.size() == 1 && currentLocales.size() >= 1) {
            val requestedFirst = normalized.substringBefore(',')
            val requestedLanguage = requestedFirst.substringBefore('-')
            val requestedCountry = requestedFirst.substringAfter('-', "").takeIf { it.isNotBlank() }
            val currentLanguage = currentLocales[0]?.language?.lowercase(Locale.ROOT)
            val currentCountry = currentLocales[0]?.country?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
            // A request without a country matches any current country: en against active en-GB
            // returns early, while en-us against en-GB falls through to the update.
            val languageEquivalent = requestedLanguage == currentLanguage && (requestedCountry == null || requestedCountry == currentCountry)
            if (languageEquivalent) return
        }

        AppCompatDelegate.setApplicationLocales(targetLocales)
    }

    /**
     * Trims, turns underscores into hyphens and lowercases a comma-separated tag string, used only
     * for comparison.
     */
    private fun normalizedLocaleTags(tags: String): String {
        return tags.trim().replace('_', '-').lowercase(Locale.ROOT)
    }
}
