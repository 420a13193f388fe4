package com.ralsavia.feature.dvr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Reschedules pending DVR timers. A failed run is retried until the third attempt, then reported
 * as a failure.
 */
class DvrRescheduleWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        DvrBoot.rescheduleNow(applicationContext)
        Result.success()
    } catch (_: Exception) {
        // runAttemptCount is 0 on the first run, so failed runs 0 to 2 retry and the fourth
        // reports failure.
        if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
