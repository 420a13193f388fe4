/*
 * Adapts a reminder entity list flow into a reminder list flow through ObserveRemindersCollector.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Reminder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRemindersFlow(
    private val source: Flow<List<ReminderEntity>>,
    private val repository: DvrRepository
) : Flow<List<Reminder>> {
    override suspend fun collect(collector: FlowCollector<List<Reminder>>) {
        // Each collect builds a new wrapper, so collectors share no state.
        source.collect(ObserveRemindersCollector(collector, repository))
    }
}
