/*
 * Adapts a rule entity list flow into a rule list flow through ObserveRulesCollector.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.RecordingRule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRulesFlow(
    private val source: Flow<List<RecordingRuleEntity>>,
    private val repository: DvrRepository
) : Flow<List<RecordingRule>> {
    override suspend fun collect(collector: FlowCollector<List<RecordingRule>>) {
        // Each collect builds a new wrapper, so collectors share no state.
        source.collect(ObserveRulesCollector(collector, repository))
    }
}
