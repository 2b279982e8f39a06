package io.sellanor.sellanor

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

val LocalizedStrings: ProvidableCompositionLocal<AppStrings> = staticCompositionLocalOf<AppStrings> { russianStrings }

fun stringsForLanguage(code: String): AppStrings = when (code.take(2).lowercase(Locale.getDefault())) {
    "" -> germanStrings
    "" -> englishStrings
    "" -> spanishStrings
    "" -> russianStrings
    else -> russianStrings
}
