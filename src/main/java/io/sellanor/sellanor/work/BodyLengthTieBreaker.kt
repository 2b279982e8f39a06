/*
 * Wraps a primary comparator and breaks its ties by body length. When the primary returns 0, the
 * payload with the shorter body orders first.
 */
package io.sellanor.sellanor.work

import io.sellanor.sellanor.work.GoogleDriveRemoteConfigWorker.FetchedPayload
import kotlin.comparisons.compareValues

internal class BodyLengthTieBreaker(
    private val primary: Comparator<FetchedPayload>
) : Comparator<FetchedPayload> {
    override fun compare(left: FetchedPayload, right: FetchedPayload): Int {
        val primaryResult = primary.compare(left, right)
        if (primaryResult != 0) return primaryResult
        return compareValues(left.body.length, right.body.length)
    }
}
