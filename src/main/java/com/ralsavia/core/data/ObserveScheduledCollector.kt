/*
 * Emits only scheduled, undeleted recordings from each entity list, ordered by start time.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveScheduledCollector(
    private val downstream: FlowCollector<List<Recording>>,
    private val repository: DvrRepository
) : FlowCollector<List<RecordingEntity>> {
    override suspend fun emit(value: List<RecordingEntity>) {
        // Filtering before mapping converts only the kept rows; sortedBy is stable and ascending,
        // so starts 300, 100 emit as 100, 300 and equal starts keep source order.
        downstream.emit(
            value
                .filter { it.deletedAtSec == null && it.status == "Scheduled" }
                .sortedBy { it.startEpochSec }
                .map { repository.toRecording(it) }
        )
    }
}
