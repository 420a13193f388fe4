/*
 * Filters each emitted list of recording rows and converts the remaining ones to Recording objects
 * via the repository, forwarding one list downstream per emission.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import kotlinx.coroutines.flow.FlowCollector

// Keeps non-deleted rows whose status is Recording, Done or Failed.
class RecordingsCollector(
    private val downstream: FlowCollector<List<Recording>>,
    private val repository: DvrRepository,
) : FlowCollector<List<RecordingEntity>> {
    override suspend fun emit(value: List<RecordingEntity>) {
        // Status is compared by exact string equality, so any other value, including a differently
        // cased one, drops the row.
        downstream.emit(
            value
                .filter { it.deletedAtSec == null }
                .filter { row ->
                    row.status == "Recording" ||
                        row.status == "Done" ||
                        row.status == "Failed"
                }
                .map { repository.toRecording(it) },
        )
    }
}
