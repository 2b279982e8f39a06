/*
 * Wraps VlessSubscriptionFetcher.fetch, giving the work package one suspend call for fetching a
 * subscription payload.
 */
package io.sellanor.sellanor.work

import io.sellanor.sellanor.data.VlessSubscriptionFetcher
import io.sellanor.sellanor.data.VlessSubscriptionPayload

internal suspend fun fetchSubscriptionPayload(url: String): VlessSubscriptionPayload {
    return VlessSubscriptionFetcher.fetch(url)
}
