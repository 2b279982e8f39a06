/*
 * Holds one expanded key in Compose state, so readers recompose when it changes.
 */
package io.sellanor.sellanor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SettingsAccordionController {
    /**
     * Null means no key; assigning a new key replaces the old one.
     */
    var expandedKey by mutableStateOf<Any?>(null)
}
