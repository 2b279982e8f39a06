package io.sellanor.sellanor

/** Descending comparator on the Int second value of config candidate pairs. */
class ConfigCandidateDescendingComparator<T> : Comparator<Pair<String, Int>> {
    /**
     * Swapped arguments put the highest second value first.
     */
    override fun compare(o1: Pair<String, Int>, o2: Pair<String, Int>): Int = compareValues(o2.second, o1.second)
}
