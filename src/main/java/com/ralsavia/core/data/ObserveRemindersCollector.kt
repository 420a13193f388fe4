/*
 * Forwards each emitted list of reminder entities downstream as a list of reminders, keeping order
 * and size.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Reminder
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRemindersCollector(
    private val downstream: FlowCollector<List<Reminder>>,
    private val repository: DvrRepository
) : FlowCollector<List<ReminderEntity>> {
    override suspend fun emit(value: List<ReminderEntity>) {
        // Empty lists pass through as empty.
        downstream.emit(value.map { repository.toReminder(it) })
    }
}
