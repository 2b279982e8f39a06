/*
 * Sorts Pair elements by their Int second value, highest first. Any other element type fails the
 * cast.
 */
package io.sellanor.sellanor

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class ServerConfigSortComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        a as Pair<*, *>
        b as Pair<*, *>
        val scoreA = a.second as Int
        val scoreB = b.second as Int
        return compareValues(scoreB, scoreA)
    }
}
