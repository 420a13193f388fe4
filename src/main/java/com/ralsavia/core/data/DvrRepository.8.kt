package com.ralsavia.core.data

import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.FollowedShow
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.RecordingStatus
import com.ralsavia.core.model.Reminder
import com.ralsavia.core.model.ReminderStatus
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DvrRepository(
    private val recordings: RecordingDao,
    private val rules: RecordingRuleDao,
    private val followed: FollowedShowDao,
    private val reminders: ReminderDao,
    private val engine: RecordingEngine?,
    private val airings: () -> List<Airing>,
    private val ruleScheduler: RuleScheduler?,
    private val deleteFile: (String) -> Unit = {},
) {

    val followedShows = followed.followed()
    val reminderList = reminders.upcoming()

    // ---- rules -------------------------------------------------------

    /** Live list of all rules. */
    fun observeRules(): Flow<List<RecordingRule>> =
        rules.all().map { list -> list.mapNotNull { it.toRule() } }

    // Random UUID strings, so ids never depend on rule content.
    private fun newId(): String = UUID.randomUUID().toString()

    // A status string that no longer matches an enum value reads as Failed instead of throwing.
    private fun toRecording(e: RecordingEntity) = Recording(
        id = e.id, channelId = ChannelId(e.channelId), channelName = e.channelName, title = e.title,
        start = Instant.ofEpochSecond(e.startEpochSec), end = Instant.ofEpochSecond(e.endEpochSec),
        status = runCatching { RecordingStatus.valueOf(e.status) }.getOrDefault(RecordingStatus.Failed),
        filePath = e.filePath, sizeBytes = e.sizeBytes, error = e.error,
        deletedAt = e.deletedAtSec?.let { Instant.ofEpochSecond(it) },
    )

    // An unrecognised mode string falls back to Flag.
    private fun toFollowed(e: FollowedShowEntity) = FollowedShow(
        key = e.key, title = e.title,
        channelId = e.channelId?.let(::ChannelId),
        mode = runCatching { FollowMode.valueOf(e.mode) }.getOrDefault(FollowMode.Flag),
    )

    // An unrecognised status string falls back to Scheduled.
    private fun toReminder(e: ReminderEntity) = Reminder(
        airingId = e.airingId, channelId = ChannelId(e.channelId), title = e.title,
        start = Instant.ofEpochSecond(e.startEpochSec), leadTime = Duration.ofSeconds(e.leadSec),
        autoSwitch = e.autoSwitch,
        status = runCatching { ReminderStatus.valueOf(e.status) }.getOrDefault(ReminderStatus.Scheduled),
    )

    // ---- rule mapping ------------------------------------------------

    private fun RecordingRule.toEntity(): RecordingRuleEntity {
        // Every column starts null and each kind below fills only its own, so a row never keeps
        // values that belong to another kind.
        val base = RecordingRuleEntity(
            id = id, kind = "", channelId = null, title = null, startEpochSec = null, endEpochSec = null,
            localTime = null, durationSec = null, days = null, zone = null,
            createdAtSec = createdAt.epochSecond,
            startEarlySec = startEarly.seconds, stopLateSec = stopLate.seconds,
        )
        // Days are stored as comma-joined ISO numbers, e.g. Monday and Wednesday become "1,3"; an
        // empty set becomes "", which reads back as an empty set.
        return when (this) {
            is RecordingRule.Once -> base.copy(
                kind = "once", channelId = channelId.value,
                startEpochSec = start.epochSecond, endEpochSec = end.epochSecond,
            )
            is RecordingRule.ForAiring -> base.copy(
                kind = "airing", channelId = channelId.value, title = title,
                startEpochSec = start.epochSecond, endEpochSec = end.epochSecond,
            )
            is RecordingRule.Series -> base.copy(
                kind = "series", channelId = channelId?.value, title = titleMatch,
            )
            is RecordingRule.TimeSlot -> base.copy(
                kind = "timeslot", channelId = channelId.value,
                localTime = localTime.toString(), durationSec = duration.seconds,
                days = daysOfWeek.joinToString(",") { it.value.toString() }, zone = zone.id,
            )
        }
    }

    /** Returns null for unknown kinds and for rows that fail to parse. */
    private fun RecordingRuleEntity.toRule(): RecordingRule? = runCatching {
        // A required column that is absent hits a !! and throws, and a bad time, zone or day
        // number throws too; runCatching turns each of these into null, so observeRules silently
        // drops the row.
        val created = Instant.ofEpochSecond(createdAtSec)
        val pre = Duration.ofSeconds(startEarlySec)
        val post = Duration.ofSeconds(stopLateSec)
        when (kind) {
            "once" -> RecordingRule.Once(
                id, created, ChannelId(channelId!!),
                Instant.ofEpochSecond(startEpochSec!!), Instant.ofEpochSecond(endEpochSec!!), pre, post,
            )
            "airing" -> RecordingRule.ForAiring(
                id, created, ChannelId(channelId!!), title!!,
                Instant.ofEpochSecond(startEpochSec!!), Instant.ofEpochSecond(endEpochSec!!), pre, post,
            )
            "series" -> RecordingRule.Series(id, created, channelId?.let(::ChannelId), title!!, pre, post)
            "timeslot" -> RecordingRule.TimeSlot(
                id, created, ChannelId(channelId!!), LocalTime.parse(localTime!!),
                Duration.ofSeconds(durationSec!!),
                days!!.split(',').filter { it.isNotBlank() }.map { DayOfWeek.of(it.trim().toInt()) }.toSet(),
                ZoneId.of(zone!!), pre, post,
            )
            else -> null
        }
    }.getOrNull()

    companion object
}
