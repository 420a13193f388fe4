package com.ralsavia.feature.dvr

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.DvrPlanResult
import com.ralsavia.core.model.RecordingTiming
import java.time.Instant

/**
 * Schedules the [AlarmManager] alarm that starts [RecordingService] for each
 * planned recording.
 *
 * It's the glue between the replan computation
 * ([com.ralsavia.core.data.DvrRepository.replan]) and the OS: it asks
 * the repository for the new plan, then cancels and sets alarms to match it.
 *
 * ### API 31+ exact-alarm permission
 *
 * `setExactAndAllowWhileIdle` throws a [SecurityException] on API 31+ when
 * `AlarmManager.canScheduleExactAlarms()` is false. [canScheduleExact]
 * reports this, and [exactAlarmSettingsIntent] opens the system settings page
 * where it can be granted.
 *
 * When exact scheduling isn't permitted, [setAlarm] falls back to the inexact
 * [android.app.AlarmManager.setAndAllowWhileIdle] instead of throwing. Below
 * API 31 that recording still starts, just not to-the-second on time. From API 31
 * the system refuses to start a foreground service from an inexact alarm while the
 * app is in the background, so there the recording starts only if the app is in
 * the foreground when the alarm fires; otherwise it waits for the next reschedule
 * (a late start, or "missed" once its end has passed). Granting the permission
 * ([exactAlarmSettingsIntent]) avoids this.
 */
object RecordingScheduler {

    /**
     * On API 31+, returns true if exact alarms may be scheduled. On older API
     * levels this always returns true.
     */
    fun canScheduleExact(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        // A missing AlarmManager counts as "not permitted", so setAlarm would take the inexact
        // path.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        return alarmManager.canScheduleExactAlarms()
    }

    /**
     * An [Intent] that opens the system screen where `SCHEDULE_EXACT_ALARM`
     * can be granted. Null when exact alarms are already allowed or the
     * permission doesn't exist on this API level.
     */
    fun exactAlarmSettingsIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return if (!canScheduleExact(context)) {
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:${context.packageName}"))
        } else {
            null
        }
    }

    /**
     * Recompute the plan (delegating to
     * [com.ralsavia.core.data.DvrRepository.replan]) and (re)install the
     * matching AlarmManager alarms, clearing any that belong to recordings
     * that are no longer planned.
     */
    suspend fun reschedule(context: Context, now: Instant = Instant.now()): DvrPlanResult {
        val appContext = context.applicationContext
        val dvrRepository = DataGraph.get(appContext).dvrRepository
        // Best-effort trash purge before planning; a throw here must not skip
        // the replan below.
        runCatching { dvrRepository.purgeTrash(now) }
        // Leave currently-active recordings out of the replan so their
        // `recordings` rows aren't cancelled/deleted mid-recording.
        val result = dvrRepository.replan(now, RecordingService.activeIds)

        // Bring the real AlarmManager in line with the plan just computed.
        for (removed in result.removedIds) cancelAlarm(appContext, removed)
        // The same recording id yields an equal PendingIntent, so AlarmManager replaces that
        // recording's existing alarm instead of adding a second one.
        for (recording in result.scheduled) {
            setAlarm(appContext, recording.id, RecordingTiming.alarmAt(recording.start, now))
        }

        return result
    }

    /** Cancel the alarm for a single recording. */
    fun cancelAlarm(context: Context, recordingId: String) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(pendingIntent(context, recordingId))
    }

    /**
     * Lint can't see the runtime check: canScheduleExact gates the exact call and
     * SecurityException is caught below.
     */
    @SuppressLint("MissingPermission")
    private fun setAlarm(context: Context, recordingId: String, at: Instant) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val operation = pendingIntent(context, recordingId)
        // RTC_WAKEUP expects wall-clock epoch millis, which is what Instant.toEpochMilli gives.
        val triggerMillis = at.toEpochMilli()
        try {
            if (canScheduleExact(context)) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerMillis,
                    operation,
                )
            } else {
                // Missing SCHEDULE_EXACT_ALARM: inexact-but-idle-permitted is
                // still a better fallback than throwing (see the class comment for
                // what it can start on API 31+).
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerMillis,
                    operation,
                )
            }
        } catch (_: SecurityException) {
            // The pre-check above may disagree with the actual state (e.g. the
            // permission was revoked between check and call).
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerMillis,
                operation,
            )
        }
    }

    private fun pendingIntent(context: Context, recordingId: String): PendingIntent {
        val intent = RecordingService.startIntent(context, recordingId)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. API 31+
        // requires an explicit mutability flag, and the alarm never needs to edit this intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code comes from the recording id, so cancelAlarm rebuilds the same
        // PendingIntent that setAlarm installed.
        val requestCode = recordingId.hashCode()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O onward, a service started this way must run in the foreground, so
            // getForegroundService is used. getService is only used on older API levels.
            PendingIntent.getForegroundService(context, requestCode, intent, flags)
        } else {
            PendingIntent.getService(context, requestCode, intent, flags)
        }
    }
}
