/*
 * Holds one subscription's display data: its servers, flag resource ids, optional links and a
 * nullable best ping.
 */
package io.sellanor.sellanor

data class SubscriptionGroup(
    val id: String,
    val title: String,
    val description: String?,
    val url: String?,
    val servers: List<Server>,
    val flagResList: List<Int>,
    val avatarUrl: String?,
    val telegramUrl: String?,
    val bestPing: Int?
)
