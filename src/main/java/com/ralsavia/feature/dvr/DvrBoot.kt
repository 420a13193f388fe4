package com.ralsavia.feature.dvr

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.DvrPlanResult

/**
 * Re-establishes the DVR's scheduled recordings and reminders.
 */
object DvrBoot {

    /** Enqueues the reschedule worker as unique work, replacing any pending run. */
    fun reschedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(DvrRescheduleWorker::class.java).build()
        // REPLACE cancels a still-pending run, so back-to-back calls collapse into one reschedule
        // that reflects the latest state. The application context avoids holding an Activity.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "dvr-reschedule",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** Immediate resync: syncs follows (failures ignored), then reschedules recordings and reminders. */
    suspend fun rescheduleNow(context: Context): DvrPlanResult {
        // A failed follow sync is swallowed so recordings and reminders are still rescheduled.
        runCatching { DataGraph.get(context).dvrRepository.syncFollows() }
        val result = RecordingScheduler.reschedule(context)
        // Re-arm reminders alongside the recordings.
        ReminderScheduler.rescheduleAll(context)
        return result
    }
}
