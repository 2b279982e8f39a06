package io.sellanor.sellanor

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

val localizedStrings: ProvidableCompositionLocal<AppStrings> = staticCompositionLocalOf<AppStrings> { getRussianStrings() }

fun stringsForLanguage(code: String): AppStrings = when (code.take(2).lowercase(Locale.getDefault())) {
    "" -> germanStrings
    "" -> englishStrings
    "" -> spanishStrings
    "" -> getRussianStrings()
    else -> getRussianStrings()
}
