/*
 * Bundles a subscription body text with optional remote traffic info and metadata.
 */
package io.sellanor.sellanor.data

data class VlessSubscriptionPayload(
    val body: String,
    val remoteInfo: SubscriptionRemoteInfo? = null,
    val meta: SubscriptionMeta? = null
)
