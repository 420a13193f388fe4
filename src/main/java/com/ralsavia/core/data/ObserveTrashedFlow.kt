/*
 * Turns a flow of recording entity lists into a flow of recordings by wrapping each downstream
 * collector in an ObserveTrashedCollector that holds the repository.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveTrashedFlow(
    private val flow: Flow<List<RecordingEntity>>,
    private val repository: DvrRepository,
) : Flow<List<Recording>> {
    override suspend fun collect(collector: FlowCollector<List<Recording>>) {
        // Each collect call starts a new collection of the underlying flow, with its own wrapping
        // collector.
        flow.collect(ObserveTrashedCollector(collector, repository))
    }
}
