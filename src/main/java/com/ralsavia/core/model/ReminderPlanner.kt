package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/**
 * Decides which reminders are due and how broken ones re-anchor. Pure and
 * clock-injected.
 */
object ReminderPlanner {
    /**
     * Scheduled reminders whose fire time has passed but whose show has not started
     * yet — fire them. Once the start time arrives they are no longer actionable and
     * drop out. Sorted by start time.
     */
    fun due(reminders: List<Reminder>, now: Instant): List<Reminder> =
        reminders
            .filter { it.status == ReminderStatus.Scheduled && !it.fireAt.isAfter(now) && now.isBefore(it.start) }
            .sortedBy { it.start }

    /** The soonest upcoming reminder that has not yet fired, or null if none is set. */
    fun next(reminders: List<Reminder>, now: Instant): Reminder? =
        reminders
            .filter { it.status == ReminderStatus.Scheduled && it.fireAt.isAfter(now) }
            .minByOrNull { it.fireAt }

    /**
     * Re-resolves [reminders] against fresh [schedules] (channelId → airings):
     * keep the exact airing when its id is still listed; else match by title within
     * the channel taking the nearest start within [Reminders.REANCHOR_LIMIT]; else
     * flip to [ReminderStatus.NoLongerListed].
     */
    fun reanchor(
        reminders: List<Reminder>,
        schedules: Map<ChannelId, List<Airing>>,
    ): List<Reminder> = reminders.map { r ->
        val list = schedules[r.channelId].orEmpty()
        // An exact id match wins even if its title or start changed; those fields are then copied
        // onto the reminder.
        val exact = list.find { it.id == r.airingId }
        // Fallback is same title only, strictly under the limit. On equal distance the first
        // listed airing wins: a 20:00 reminder picks whichever of 19:00 or 21:00 comes first.
        val target = exact
            ?: list
                .filter { it.title == r.title && Duration.between(r.start, it.start).abs() < Reminders.REANCHOR_LIMIT }
                .minByOrNull { Duration.between(r.start, it.start).abs() }
        if (target == null) {
            // Status alone changes, so due and next skip it because both require Scheduled.
            r.copy(status = ReminderStatus.NoLongerListed)
        } else {
            // Resets to Scheduled, so a NoLongerListed reminder revives when its show reappears;
            // leadTime and autoSwitch are kept.
            r.copy(airingId = target.id, title = target.title, start = target.start, status = ReminderStatus.Scheduled)
        }
    }
}
