package com.ralsavia.core.ingest

import java.time.Instant

/**
 * Health snapshot for one source. Immutable; the transitions return new copies.
 * [lastError] holds a [SyncFailure.code].
 */
data class SourceHealth(
    val lastSyncEpochSec: Long? = null,
    val lastAttemptEpochSec: Long? = null,
    val lastGuideOkEpochSec: Long? = null,
    val lastError: String? = null,
    val consecutiveFailures: Int = 0,
) {
    /** A sync completed; [guideOk] records whether guide data was also ingested. */
    fun afterSuccess(guideOk: Boolean, nowSec: Long): SourceHealth =
        copy(
            lastSyncEpochSec = nowSec,
            lastAttemptEpochSec = nowSec,
            lastGuideOkEpochSec = if (guideOk) nowSec else lastGuideOkEpochSec,
            lastError = null,
            consecutiveFailures = 0,
        )

    /** A sync failed; `lastSyncEpochSec` and `lastGuideOkEpochSec` are kept untouched. */
    fun afterFailure(
        failure: SyncFailure,
        nowSec: Long,
    ): SourceHealth =
        copy(
            lastAttemptEpochSec = nowSec,
            lastError = failure.code,
            consecutiveFailures = consecutiveFailures + 1,
        )

    /** Derive a [SourceStatus] at [now]. Login rejection overrides everything. */
    fun status(
        now: Instant,
        policy: SyncPolicy = SyncPolicy(),
    ): SourceStatus =
        when {
            // Checked first, so a rejected login shows even for a source that never synced.
            // afterSuccess clears lastError, so this status lasts only until the next successful
            // sync.
            lastError == SyncFailure.LoginRejected.code -> SourceStatus.LoginRejected
            // Staleness is checked only after at least one completed sync.
            lastSyncEpochSec == null -> SourceStatus.NeverSynced
            // Staleness is judged by the last guide ingest, not the last sync, so syncs that fail
            // to ingest the guide still age into GuideStale.
            policy.isStale(lastGuideOkEpochSec?.let(Instant::ofEpochSecond), now) -> SourceStatus.GuideStale
            else -> SourceStatus.Ok
        }

    /**
     * Failures never touch lastSyncEpochSec, so the last success and the last attempt can differ.
     * For example, success at 100 and failure at 160 give 100, 160 and one failure.
     */
    fun syncState(): SyncState =
        SyncState(
            lastSyncEpochSec?.let(Instant::ofEpochSecond),
            lastAttemptEpochSec?.let(Instant::ofEpochSecond),
            consecutiveFailures,
        )
}
