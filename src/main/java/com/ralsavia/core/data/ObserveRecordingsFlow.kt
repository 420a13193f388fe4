/*
 * Adapts an entity list flow into a recording list flow through ObserveRecordingsCollector.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRecordingsFlow(
    private val source: Flow<List<RecordingEntity>>,
    private val repository: DvrRepository
) : Flow<List<Recording>> {
    override suspend fun collect(collector: FlowCollector<List<Recording>>) {
        // Each collect builds a new wrapper, so collectors share no state.
        source.collect(ObserveRecordingsCollector(collector, repository))
    }
}
