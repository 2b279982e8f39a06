/*
 * Fetches the subscription payload for the stored normalized URL through the fetcher held by the
 * view model's app container when invoked.
 */
package io.sellanor.sellanor

import io.sellanor.sellanor.data.VlessSubscriptionPayload

import kotlinx.coroutines.CoroutineScope

internal class FetchSubscriptionPayload(
    private val viewModel: ProfileViewModel,
    private val normalizedTargetUrl: String
) {
    suspend operator fun invoke(scope: CoroutineScope): VlessSubscriptionPayload =
        viewModel.appContainer.subscriptionFetcher.fetch(normalizedTargetUrl)
}
