package com.ralsavia.core.data

/** Aggregate result of a sync pass across several sources. */
data class SyncSummary(val results: List<SourceSyncResult>) {
    val succeeded: Int get() = results.count { it.succeeded }
    /**
     * The counts come from separate flags, so succeeded, failed and skipped need not add up to
     * results.size.
     */
    val failed: Int get() = results.count { it.failure != null }
    val skipped: Int get() = results.count { it.skipped }

    /** Sources that synced but whose guide was not updated. */
    val guideOutages: Int get() = results.count { it.succeeded && !it.guideUpdated }

    /** True when any failure is worth retrying with back-off. */
    val shouldRetry: Boolean get() = results.any { it.failure?.retryable == true }
}
