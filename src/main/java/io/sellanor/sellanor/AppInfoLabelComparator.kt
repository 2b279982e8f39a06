/*
 * Sorts AppInfo entries alphabetically by label, ignoring case under the device's default locale.
 */
package io.sellanor.sellanor

import java.util.Locale

internal class AppInfoLabelComparator : Comparator<AppInfo> {
    override fun compare(a: AppInfo, b: AppInfo): Int {
        return compareValues(
            a.label.lowercase(Locale.getDefault()),
            b.label.lowercase(Locale.getDefault())
        )
    }
}
