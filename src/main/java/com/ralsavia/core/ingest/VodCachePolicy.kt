package com.ralsavia.core.ingest

/**
 * Pure freshness policy for the cached VOD catalog.
 */
object VodCachePolicy {
    /** 6 hours. */
    const val TTL_MS: Long = 6L * 60L * 60L * 1000L

    /**
     * A timestamp later than now counts as stale; exactly TTL is fresh.
     */
    fun isFresh(fetchedAtMs: Long, nowMs: Long, ttlMs: Long = TTL_MS): Boolean =
        nowMs >= fetchedAtMs && nowMs - fetchedAtMs <= ttlMs
}
