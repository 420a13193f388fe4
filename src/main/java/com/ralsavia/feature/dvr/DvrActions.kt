package com.ralsavia.feature.dvr

import android.content.Context
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.RecordingStatus

/** Thin wrappers around the DVR repository that also reconcile alarms. */
object DvrActions {
    suspend fun recordOnce(context: Context, airing: Airing) {
        DataGraph.get(context).dvrRepository.recordAiring(airing)
        // The repository is written first so that reschedule reads the updated state.
        RecordingScheduler.reschedule(context)
    }

    suspend fun recordSeries(context: Context, airing: Airing) {
        DataGraph.get(context).dvrRepository.recordSeries(airing)
        RecordingScheduler.reschedule(context)
    }

    suspend fun deleteRule(context: Context, ruleId: String) {
        DataGraph.get(context).dvrRepository.deleteRule(ruleId)
        RecordingScheduler.reschedule(context)
    }

    suspend fun cancelScheduled(context: Context, recordingId: String) {
        DataGraph.get(context).dvrRepository.cancelScheduled(recordingId)
        // Only this recording's alarm is cancelled, with no full reschedule, so other recordings'
        // alarms stay as they are.
        RecordingScheduler.cancelAlarm(context, recordingId)
    }

    /** Stop a recording already in progress. */
    fun stopRecording(context: Context, recordingId: String) {
        // Stopping goes through the service rather than the repository.
        context.startService(RecordingService.stopIntent(context, recordingId))
    }

    /** Move a recording to the trash (recoverable). Stops it first if it's recording. */
    suspend fun deleteRecording(context: Context, recordingId: String) {
        val repo = DataGraph.get(context).dvrRepository
        val recording = repo.recording(recordingId)
        // Only an active recording is stopped first. If no recording has this id, or it is in any
        // other state, it goes straight to the trash.
        if (recording?.status == RecordingStatus.Recording) stopRecording(context, recordingId)
        repo.trashRecording(recordingId)
    }

    /** Bring a recording back from the trash. */
    suspend fun restoreRecording(context: Context, recordingId: String) {
        DataGraph.get(context).dvrRepository.restoreRecording(recordingId)
    }

    /** Permanently delete a recording. */
    suspend fun deleteRecordingForever(context: Context, recordingId: String) {
        DataGraph.get(context).dvrRepository.deleteRecording(recordingId)
    }

    /** Permanently delete everything currently in the trash. */
    suspend fun emptyTrash(context: Context) {
        DataGraph.get(context).dvrRepository.emptyTrash()
    }

    /** Purge the trash using the repository's default cutoff. */
    suspend fun purgeTrash(context: Context) {
        DataGraph.get(context).dvrRepository.purgeTrash()
    }

    /** Follow a show with the given [mode], then apply follows against current guide data. */
    suspend fun followShow(context: Context, airing: Airing, anyChannel: Boolean = true, mode: com.ralsavia.core.model.FollowMode = com.ralsavia.core.model.FollowMode.Flag) {
        DataGraph.get(context).dvrRepository.follow(airing, anyChannel, mode)
        // applyFollows reschedules recordings itself, so no separate reschedule is needed here.
        applyFollows(context)
    }

    /** Change a followed show's mode and re-apply follows. */
    suspend fun setFollowMode(context: Context, key: String, mode: com.ralsavia.core.model.FollowMode) {
        DataGraph.get(context).dvrRepository.setFollowMode(key, mode)
        applyFollows(context)
    }

    /** Stop following a show. */
    suspend fun unfollowShow(context: Context, key: String) {
        DataGraph.get(context).dvrRepository.unfollow(key)
        // Recordings are rescheduled without re-running applyFollows.
        RecordingScheduler.reschedule(context)
    }

    /** Sync follows, schedule the reminders the sync added, then reschedule recordings. */
    suspend fun applyFollows(context: Context) {
        val repo = DataGraph.get(context).dvrRepository
        // Only reminders that the sync returns get alarms. An unknown channel is passed as an
        // empty name rather than skipping the reminder.
        for (r in repo.syncFollows()) ReminderScheduler.schedule(context, r, repo.channelName(r.channelId) ?: "")
        RecordingScheduler.reschedule(context)
    }

    suspend fun addFavoriteTeam(context: Context, name: String) {
        DataGraph.get(context).dvrRepository.addFavoriteTeam(name)
    }

    suspend fun removeFavoriteTeam(context: Context, name: String) {
        DataGraph.get(context).dvrRepository.removeFavoriteTeam(name)
    }

    /**
     * Add a reminder for [airing] with the given [leadTime] (default 1 minute) and schedule its
     * alarm.
     */
    suspend fun addReminder(
        context: Context,
        airing: Airing,
        channelName: String,
        leadTime: java.time.Duration = java.time.Duration.ofMinutes(1),
    ) {
        val repo = DataGraph.get(context).dvrRepository
        repo.addReminder(airing, channelName, leadTime)
        // The reminder is read back from the repository by airing id so the alarm uses the stored
        // reminder. If none is found, no alarm is scheduled.
        val reminder = repo.reminders().find { it.airingId == airing.id } ?: return
        ReminderScheduler.schedule(context, reminder, channelName)
    }

    suspend fun deleteReminder(context: Context, airingId: String) {
        DataGraph.get(context).dvrRepository.deleteReminder(airingId)
        ReminderScheduler.cancel(context, airingId)
    }
}
