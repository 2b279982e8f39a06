package io.sellanor.sellanor

/** Ascending comparator on the Int second value of pairs, used when picking a lockdown server. */
class LockdownServerAscendingComparator<T> : Comparator<Pair<String, Int>> {
    /**
     * Lowest second value first; equal values compare as zero.
     */
    override fun compare(o1: Pair<String, Int>, o2: Pair<String, Int>): Int = compareValues(o1.second, o2.second)
}
