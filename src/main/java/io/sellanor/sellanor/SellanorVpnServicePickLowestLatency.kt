/*
 * Chooses a server to connect to. An available current server that is not auto-recommended wins
 * outright. Otherwise measured pings decide first, then quality among non-lockdown servers, then
 * restricted ones, and finally lockdown ones.
 */
package io.sellanor.sellanor

internal fun SellanorVpnService.pickLowestLatencyServer(current: Server?): Server? {
    if (current != null && current.isAvailable && !current.autoRecommended) return current

    val pool = resolveConnectionCandidatePool()
    if (pool.isEmpty()) return null

    // Only available servers with a positive ping count as measured. Non-lockdown ones are
    // preferred, and lockdown ones are used only if none remain.
    val locked = pool.filter { it.isAvailable && it.ping > 0 }
    val locked2 = locked.filterNot { isLockdown(it) }
    pickBestByPing(if (locked2.isNotEmpty()) locked2 else locked)?.let { return it }

    val nonLockdown = pool.filterNot { isLockdown(it) || isRestrictedNetwork(it) }
    val restrictedPool = pool.filterNot { isLockdown(it) || !isRestrictedNetwork(it) }
    val lockdown = pool.filter { isLockdown(it) }

    selectBestByQualityPreferNonRu(nonLockdown)?.let { return it }
    selectBestByQualityPreferNonRu(restrictedPool)?.let { return it }

    // A current lockdown server that is not auto-recommended is kept only if it passes a
    // reachability check.
    if (current != null && isLockdown(current) && !current.autoRecommended) {
        if (isServerReachable(current)) return current
    }

    return selectBestByQuality(lockdown)
}
