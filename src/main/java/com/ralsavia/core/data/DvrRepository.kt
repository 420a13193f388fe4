package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingConflict
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.Reminder
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class DvrRepository(private val db: GuideDatabase) {

    private val _conflicts = MutableStateFlow<List<RecordingConflict>>(emptyList())
    val conflicts: StateFlow<List<RecordingConflict>> = _conflicts

    // ── Settings ──

    suspend fun settings(): DvrSettings {
        val v = db.viewer()
        val d = DvrSettings()
        // Each key falls back to its default from DvrSettings() when it is absent or not an
        // integer, and the result still goes through sanitised(), so stored values are checked by
        // the same rule as the ones being saved.
        return DvrSettings(
            startEarlyMinutes = v.get(KEY_EARLY)?.toIntOrNull() ?: d.startEarlyMinutes,
            stopLateMinutes = v.get(KEY_LATE)?.toIntOrNull() ?: d.stopLateMinutes,
            maxConcurrent = v.get(KEY_MAX)?.toIntOrNull() ?: d.maxConcurrent,
            storageRoot = v.get(KEY_ROOT),
        ).sanitised()
    }

    suspend fun setSettings(settings: DvrSettings) {
        // Values are sanitised before writing, so the stored strings are the same values
        // settings() later returns.
        val s = settings.sanitised()
        db.viewer().put(ViewerStateEntity(KEY_EARLY, s.startEarlyMinutes.toString()))
        db.viewer().put(ViewerStateEntity(KEY_LATE, s.stopLateMinutes.toString()))
        db.viewer().put(ViewerStateEntity(KEY_MAX, s.maxConcurrent.toString()))
        // The row holds a string, so a null root is written as an empty string. settings() passes
        // that string to sanitised() unchanged.
        db.viewer().put(ViewerStateEntity(KEY_ROOT, s.storageRoot ?: ""))
    }

    // ── Observation ──

    fun observeRules(): Flow<List<RecordingRule>> =
        db.recordingRules().observeAll().map { rows -> rows.mapNotNull { it.toDomain() } }

    fun observeRecordings(): Flow<List<Recording>> =
        db.recordings().observeAll().map { rows -> rows.mapNotNull { it.toDomain() } }

    /** Recordings that are scheduled or currently capturing. */
    fun observeScheduled(): Flow<List<Recording>> =
        db.recordings().observeAll().map { rows ->
            rows.mapNotNull { it.toDomain() }.filter { it.state.isTerminal.not() }
        }

    fun observeReminders(): Flow<List<Reminder>> =
        db.reminders().observeAll().map { rows -> rows.mapNotNull { it.toDomain() } }

    /** Channel names keyed by channel id, from the DVR guide data. */
    fun observeChannelNames(): Flow<Map<ChannelId, String>> =
        db.dvrGuide().observeChannels().map { rows -> rows.associate { it.toId() to it.name } }

    /** Total bytes used by recordings. */
    fun observeUsedBytes(): Flow<Long> = db.recordings().observeUsedBytes()

    // ── Creating rules ──

    /**
     * Records a single airing with the current start-early/stop-late settings.
     * Returns the rule id.
     */
    suspend fun recordAiring(airing: Airing, now: Instant = Instant.now()): String {
        // Settings are read again on every call, so the rule gets the start-early and stop-late
        // values in force at this moment.
        val s = settings()
        val rule = RecordingRule.ForAiring(
            id = newId(), createdAt = now,
            channel = airing.channelId, title = airing.title,
            airingStart = airing.start, airingEnd = airing.end,
            startEarly = s.startEarly, stopLate = s.stopLate,
        )
        saveRule(rule)
        return rule.id
    }

    /**
     * Records a series rule for this title on this channel with the current
     * start-early/stop-late settings. Returns the rule id.
     */
    suspend fun recordSeries(airing: Airing, now: Instant = Instant.now()): String {
        val s = settings()
        // Unlike ForAiring, no airing times are set; the rule is tied only to the title and the
        // channel.
        val rule = RecordingRule.Series(
            id = newId(), createdAt = now,
            channel = airing.channelId, title = airing.title,
            startEarly = s.startEarly, stopLate = s.stopLate,
        )
        saveRule(rule)
        return rule.id
    }

    companion object {
        const val ERR_INTERRUPTED = "interrupted"
        const val ERR_MISSED = "missed"

        private const val KEY_EARLY = "dvr_start_early_min"
        private const val KEY_LATE = "dvr_stop_late_min"
        private const val KEY_MAX = "dvr_max_concurrent"
        private const val KEY_ROOT = "dvr_storage_root"
        private const val FOLLOW_RULE_PREFIX = "follow:"
    }
}
