package com.ralsavia.core.model

/** One cached logo's accounting row: size and recency. */
public data class CachedLogo(
    val key: String,
    val bytes: Long,
    val lastUsedMs: Long,
    /** When the file was cached or last revalidated; defaults to [lastUsedMs]. */
    val fetchedAtMs: Long = lastUsedMs,
)
