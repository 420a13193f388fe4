package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant

/** A one-shot "watch this show now" cue, armed a minute before it airs by default. */
data class Reminder(
    val airingId: String,
    val channelId: ChannelId,
    val title: String,
    val start: Instant,
    val leadTime: Duration = Duration.ofMinutes(1),
    val autoSwitch: Boolean = false,
    val status: ReminderStatus = ReminderStatus.Scheduled,
) {
    /** When the reminder fires. */
    val fireAt: Instant get() = start.minus(leadTime)
}
