/*
 * Reports one source's sync outcome; a skipped run counts as not succeeded even without a failure.
 */
package com.ralsavia.core.data

import com.ralsavia.core.ingest.SyncFailure

data class SourceSyncResult(
    val sourceId: String,
    val name: String,
    val failure: SyncFailure?,
    val channelCount: Int,
    val guideUpdated: Boolean,
    val skipped: Boolean = false,
) {
    val succeeded: Boolean get() = failure == null && !skipped
}
