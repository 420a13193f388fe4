package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.Reminder
import com.ralsavia.core.model.ReminderPlanner
import java.time.Duration
import java.time.Instant

class DvrRepository(private val db: GuideDatabase) {

    suspend fun addReminder(airing: Airing, channelName: String, leadTime: Duration = Duration.ofMinutes(1), autoSwitch: Boolean = false) {
        db.reminders().upsert(ReminderEntity(airingId = airing.id, channelId = airing.channelId.value, channelName = channelName, title = airing.title, startEpochSec = airing.start.epochSecond, leadSeconds = leadTime.seconds, autoSwitch = autoSwitch, status = "Scheduled"))
    }

    suspend fun deleteReminder(airingId: String) {
        db.reminders().delete(airingId)
    }

    suspend fun reminders(): List<Reminder> = db.reminders().all().map { toReminder(it) }

    suspend fun channelName(channelId: ChannelId): String? = db.dvrGuide().channelStream(channelId.value)?.name

    // Matches stored reminders against the guide from one hour ago to one week ahead and
    // rewrites the rows whose reminder moved to another airing or changed.
    suspend fun reanchorReminders(now: Instant = Instant.now()): List<Reminder> {
        val stored = db.reminders().all()
        // No guide query is needed when nothing is stored.
        if (stored.isEmpty()) return emptyList()
        val start = now.epochSecond - 3_600
        // 7 × 24 × 3,600 = 604,800 seconds, one week ahead.
        val end = now.epochSecond + 7L * 24 * 3_600
        val schedulesByChannel = db.dvrGuide().airingsInWindow(start, end)
            .groupBy { ChannelId(it.channelId) }
            .mapValues { (channelId, rows) ->
                rows.map { Airing(it.id, channelId, it.title, Instant.ofEpochSecond(it.startEpochSec), Instant.ofEpochSecond(it.endEpochSec), it.description) }
            }
        val source = stored.map { toReminder(it) }
        val replacements = ReminderPlanner.reanchor(source, schedulesByChannel)
        val rowsById = stored.associateBy { it.airingId }
        // zip pairs by position, so this relies on reanchor returning one replacement per source
        // reminder, in the same order.
        source.zip(replacements).forEach { (old, replacement) ->
            val row = rowsById.getValue(old.airingId)
            if (replacement != old) {
                // Rows are addressed by airingId, so when the reminder moves to another airing the
                // old row is deleted first; otherwise both rows would remain.
                if (replacement.airingId != old.airingId) db.reminders().delete(old.airingId)
                // copy keeps the stored channel, lead time and autoSwitch flag.
                db.reminders().upsert(
                    row.copy(
                        airingId = replacement.airingId,
                        title = replacement.title,
                        startEpochSec = replacement.start.epochSecond,
                        status = replacement.status.name,
                    )
                )
            }
        }
        return replacements
    }
}
