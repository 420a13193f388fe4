package com.ralsavia.core.data

import com.ralsavia.core.ingest.CatchupType
import com.ralsavia.core.ingest.SourceHealth
import com.ralsavia.core.ingest.SourceOptions

// --- lossless entity <-> value mapping ---

fun SourceEntity.health(): SourceHealth =
    SourceHealth(lastSyncEpochSec, lastAttemptEpochSec, lastGuideOkEpochSec, lastError, consecutiveFailures)

/**
 * Overwrites all five health fields, nulls included, so withHealth(h).health() equals h. Identity
 * and per-source guide knobs are left unchanged, so recording a sync outcome cannot reset user
 * options.
 */
fun SourceEntity.withHealth(h: SourceHealth): SourceEntity = copy(
    lastSyncEpochSec = h.lastSyncEpochSec,
    lastAttemptEpochSec = h.lastAttemptEpochSec,
    lastGuideOkEpochSec = h.lastGuideOkEpochSec,
    lastError = h.lastError,
    consecutiveFailures = h.consecutiveFailures,
)

// Clamp on READ: an out-of-range stored value comes back within the range allowed by clampHours.
fun SourceEntity.options(): SourceOptions =
    SourceOptions(SourceOptions.clampHours(timeShiftHours),
        SourceOptions.clampHours(catchupOffsetHours), CatchupType.fromCode(catchupType))
