package com.ralsavia.core.ingest

import java.time.Instant

/** Per-provider sync bookkeeping. */
data class SyncState(
    val lastSuccess: Instant? = null,
    val lastAttempt: Instant? = null,
    val consecutiveFailures: Int = 0,
)
