package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingRule
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DvrRepository internal constructor(private val db: GuideDatabase) {
    // ---------------------------------------------------------------- rules

    /** Quick one-shot capture of a window on a channel, padded by the DVR settings. */
    suspend fun recordWindow(
        channelId: String,
        start: Instant,
        end: Instant,
        now: Instant,
    ): String {
        val settings = settings()
        // Padding is read from settings once here, so later settings changes do not alter this
        // rule.
        val rule = RecordingRule.Once(
            id = newId(),
            createdAt = now,
            channelId = channelId,
            startUtc = start,
            endUtc = end,
            preRollMinutes = settings.startEarly,
            postRollMinutes = settings.stopLate,
            programmeTitle = null,
        )
        saveRule(rule)
        return rule.id
    }

    suspend fun saveRule(rule: RecordingRule) {
        // Upsert: saving a rule whose id already exists replaces it.
        db.recordingRules().upsert(toEntity(rule))
    }

    suspend fun deleteRule(id: String) {
        db.recordingRules().delete(id)
    }

    // ------------------------------------------------------------ lookups

    suspend fun recording(id: String): Recording? = db.recordings().get(id)?.let { toRecording(it) }

    suspend fun streamUrl(channelId: String): String? = db.dvrGuide().channelStream(channelId)?.streamUrl

    /** Discards a scheduled item before it ever runs. */
    suspend fun cancelScheduled(id: String) {
        val existing = db.recordings().get(id) ?: return
        // Only items still "Scheduled" become "Cancelled"; any other status, or an unknown id,
        // leaves the row unchanged.
        if (existing.status == "Scheduled") {
            db.recordings().setStatus(id, "Cancelled", null)
        }
    }

    // ----------------------------------------------------------------- trash

    fun observeTrashed(): Flow<List<Recording>> =
        db.recordings().observeTrashed().map { rows -> rows.map { toRecording(it) } }

    /** Soft delete: marks the item as deleted at [now]. */
    suspend fun trashRecording(id: String, now: Instant = Instant.now()) {
        // An unknown id returns without writing, so no deleted timestamp is set for a missing row.
        db.recordings().get(id) ?: return
        db.recordings().setDeleted(id, now.epochSecond)
    }

    suspend fun restoreRecording(id: String) {
        db.recordings().setDeleted(id, null)
    }

    /** Hard-deletes every trashed recording immediately and returns how many there were. */
    suspend fun emptyTrash(): Int {
        // The returned count is the size of this list, read once before the loop.
        val trashed = db.recordings().trashed()
        for (hit in trashed) {
            deleteRecording(hit.id)
        }
        return trashed.size
    }

}
