/*
 * Decides whether cached current-EPG data must be fetched again: an empty cache, another channel
 * or limit, a clock that went backwards, or an age of at least TTL_MS each force a refetch.
 */
package com.velmevik.main.managers

object CurrentEpgCachePolicy {

    const val TTL_MS: Long = 60_000L

    // нужен ли новый запрос current-EPG
    @JvmStatic
    @JvmOverloads
    fun needsRefetch(
        cachedChannelId: Int,
        cachedLimit: Int,
        cachedAtMs: Long,
        cachedCount: Int,
        channelId: Int,
        limit: Int,
        nowMs: Long,
        ttlMs: Long = TTL_MS,
    ): Boolean {
        if (cachedCount <= 0) return true
        if (cachedChannelId != channelId) return true
        if (cachedLimit != limit) return true
        // текущее время раньше снимка — запросить заново
        if (nowMs < cachedAtMs) return true
        // The boundary counts as expired: cached at 1000 and now 61000 gives an age of 60000,
        // which equals TTL_MS, so this returns true.
        return nowMs - cachedAtMs >= ttlMs
    }
}
