/*
 * Forwards each emitted list of recording entities downstream as a list of recordings, keeping
 * order and size.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRecordingsCollector(
    private val downstream: FlowCollector<List<Recording>>,
    private val repository: DvrRepository
) : FlowCollector<List<RecordingEntity>> {
    override suspend fun emit(value: List<RecordingEntity>) {
        // Empty lists pass through as empty.
        downstream.emit(value.map { repository.toRecording(it) })
    }
}
