/*
 * Forwards each emitted list of rule entities downstream as recording rules.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.RecordingRule
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRulesCollector(
    private val downstream: FlowCollector<List<RecordingRule>>,
    private val repository: DvrRepository
) : FlowCollector<List<RecordingRuleEntity>> {
    override suspend fun emit(value: List<RecordingRuleEntity>) {
        // Entities whose toRule result is null are dropped, so three entities with one null yield
        // two rules.
        downstream.emit(value.mapNotNull { repository.toRule(it) })
    }
}
