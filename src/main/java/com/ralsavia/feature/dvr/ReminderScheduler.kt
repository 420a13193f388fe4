/*
 * Keeps per-airing reminder alarms in step with the repository and remembers which reminders have
 * already been shown. Each airing gets one broadcast PendingIntent, keyed by the hash of its
 * airing id, and that intent is handed to AlarmManager. cancel rebuilds the same key to drop it.
 * rescheduleAll re-anchors the reminders, then arms, cancels or posts each one, using a fired-id
 * set kept in SharedPreferences that markFired adds to and rescheduleAll prunes.
 */
package com.ralsavia.feature.dvr

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.model.Reminder
import com.ralsavia.core.model.ReminderPlanner
import com.ralsavia.core.model.ReminderStatus
import java.time.Instant

/**
 * Arms the system alarm that fires a reminder notification, the reminder
 * counterpart to [RecordingScheduler]. Uses the exact doze-safe alarm
 * ([AlarmManager.setExactAndAllowWhileIdle]) when permitted, otherwise the
 * inexact [AlarmManager.setAndAllowWhileIdle].
 */
object ReminderScheduler {

    /** Arm an alarm to post the reminder notification at [Reminder.fireAt]. */
    fun schedule(context: Context, reminder: Reminder, channelName: String) {
        val app = context.applicationContext
        setAlarm(app, reminder, channelName)
    }

    /** Drop the alarm for a reminder. No-op if none was armed. */
    fun cancel(context: Context, airingId: String) {
        // Extras are blank because PendingIntent matching ignores extras. The same action,
        // receiver and airing-hash request code still find the armed intent. A missing
        // AlarmManager returns quietly.
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(pendingIntent(context, airingId, "", "", ""))
    }

    /**
     * Reconcile per-airing alarms against the re-anchored reminder list.
     * Reminders that are no longer scheduled lose their alarm, future ones
     * are (re)armed, and a reminder whose time has already passed but which
     * was never notified on-device is posted directly rather than dropped.
     */
    suspend fun rescheduleAll(context: Context, now: Instant = Instant.now()) {
        val app = context.applicationContext
        val repository = DataGraph.get(app).dvrRepository

        // Heal drifted anchors first, then drop the alarms left on airing ids that reminders moved off.
        val oldIds = repository.reminders().map { it.airingId }
        val reminders = repository.reanchorReminders(now)
        (oldIds - reminders.map { it.airingId }.toSet()).forEach { cancel(app, it) }

        // Channel names are keyed by airing id from repository.reminders(). A missing name becomes
        // an empty string here and gets the fallback label below.
        val channelNames = buildMap {
            repository.reminders().forEach { reminder ->
                put(reminder.airingId, repository.channelName(reminder.channelId).orEmpty())
            }
        }

        // The set is loaded once and edited in memory during the loop, and the single saveFired
        // call at the end writes it back.
        val alreadyFired = firedIds(app)
        for (reminder in reminders) {
            if (reminder.status != ReminderStatus.Scheduled) {
                // A reminder that is no longer scheduled must not keep an
                // armed alarm around. cancel() is a no-op if none was armed,
                // so this is safe to call unconditionally.
                cancel(app, reminder.airingId)
                continue
            }
            val channelName = channelNames[reminder.airingId].orEmpty().ifEmpty { "this channel" }
            // With now at 19:00, a reminder set for 20:00 is armed, while one set for 18:30 goes
            // on to the due check below.
            if (reminder.fireAt.isAfter(now)) {
                // Clearing the id lets a re-armed future reminder be posted again when it next
                // falls due.
                alreadyFired.remove(reminder.airingId)
                setAlarm(app, reminder, channelName)
            } else if (reminder !in ReminderPlanner.due(listOf(reminder), now)) {
                // fireAt is at/before now but the reminder isn't due, so
                // there is nothing to fire.
            } else if (reminder.airingId !in alreadyFired) {
                // A past fireAt that still needs to be notified: post it
                // directly rather than arming an alarm in the past.
                ReminderReceiver.post(app, reminder.airingId, reminder.channelId.value, channelName, reminder.title)
                alreadyFired.add(reminder.airingId)
            }
        }
        saveFired(app, alreadyFired)
    }

    /**
     * Records that [airingId]'s reminder has fired, so a later
     * [rescheduleAll] doesn't post it again.
     */
    internal fun markFired(context: Context, airingId: String) {
        val fired = firedIds(context)
        fired.add(airingId)
        saveFired(context, fired)
    }

    /**
     * Copies the stored set into a new mutable set, since a set returned by SharedPreferences must
     * not be modified. A missing key yields an empty set.
     */
    private fun firedIds(context: Context): MutableSet<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_FIRED, emptySet())
            .orEmpty()
            .toMutableSet()

    private fun saveFired(context: Context, ids: Set<String>) {
        // toSet() stores a copy of the caller's set, and apply() writes it asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_FIRED, ids.toSet())
            .apply()
    }

    private fun setAlarm(context: Context, reminder: Reminder, channelName: String) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = pendingIntent(context, reminder.airingId, reminder.channelId.value, channelName, reminder.title)
        val triggerAt = reminder.fireAt.toEpochMilli()
        try {
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device. Exact timing is
            // used only when canScheduleExact allows it.
            if (RecordingScheduler.canScheduleExact(context)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (e: SecurityException) {
            // Exact alarms can still be refused; fall back to the inexact variant.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    private fun pendingIntent(
        context: Context,
        airingId: String,
        channelId: String,
        channelName: String,
        title: String,
    ): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction("com.ralsavia.feature.dvr.action.REMINDER")
            .putExtra("airing_id", airingId)
            .putExtra("tune_channel_id", channelId)
            .putExtra("channel_name", channelName)
            .putExtra("title", title)
        // FLAG_UPDATE_CURRENT refreshes the extras when an airing is re-armed, and AlarmManager
        // replaces that PendingIntent's earlier alarm instead of adding another.
        return PendingIntent.getBroadcast(
            context, airingId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private const val PREFS = "dvr_reminders"
    private const val KEY_FIRED = "fired"
}
