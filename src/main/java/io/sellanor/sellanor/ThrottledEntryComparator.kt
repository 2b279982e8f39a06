package io.sellanor.sellanor

/** Ascending comparator on map entry values, used when throttling error logs. */
class ThrottledEntryComparator<T> : Comparator<Map.Entry<String, Long>> {
    /**
     * Smallest value first; equal values compare as zero.
     */
    override fun compare(o1: Map.Entry<String, Long>, o2: Map.Entry<String, Long>): Int = compareValues(o1.value, o2.value)
}
