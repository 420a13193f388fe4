package com.ralsavia.core.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ralsavia.core.ingest.SyncPolicy
import java.time.Duration

/**
 * WorkManager pass that refreshes the guide through the shared [SyncRunner]; a
 * periodic pass syncs only sources past their interval, a forced pass refreshes
 * everything now.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val runner = DataGraph.get(applicationContext).syncRunner
        val force = inputData.getBoolean(KEY_FORCE, false)
        // This default applies when the input has no interval, for example work enqueued without
        // input data.
        val intervalHours = inputData.getLong(KEY_INTERVAL_HOURS, SyncPolicy.DEFAULT_INTERVAL.toHours())
        val summary = if (force) runner.syncAll() else runner.syncDue(Duration.ofHours(intervalHours))
        // Retry a retryable failure with back-off, up to MAX_ATTEMPTS runs; otherwise report success.
        return if (summary.shouldRetry && runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.success()
    }

    companion object {
        const val KEY_INTERVAL_HOURS = "interval_hours"
        const val KEY_FORCE = "force"
        /**
         * runAttemptCount is 0 on the first run, so retries stop once it reaches 5. After that
         * even a retryable failure reports success, so the periodic schedule continues.
         */
        private const val MAX_ATTEMPTS = 5
    }
}
