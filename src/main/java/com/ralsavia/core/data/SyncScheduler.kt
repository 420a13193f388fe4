package com.ralsavia.core.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ralsavia.core.ingest.SyncPolicy
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Background refresh. Schedules a periodic worker at the chosen interval, with
 * exponential back-off, and requires a network connection.
 */
object SyncScheduler {
    /**
     * Separate unique names keep a forced sync from replacing or being skipped by the periodic
     * schedule, and the reverse.
     */
    const val PERIODIC_NAME = "guide-sync-periodic"
    const val NOW_NAME = "guide-sync-now"
    private val connected = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    // WorkManager accepts back-off between 10 s and 5 h. Keep our wanted back-off within
    // that band so the policy value is what WorkManager actually uses.
    private val WORK_MIN_BACKOFF_MS = 10_000L
    private val WORK_MAX_BACKOFF_MS = TimeUnit.HOURS.toMillis(5)

    /** Schedule (or reschedule) the periodic guide refresh at [interval]. */
    fun schedule(
        context: Context,
        policy: SyncPolicy = SyncPolicy(),
        interval: Duration = SyncPolicy.DEFAULT_INTERVAL,
    ) {
        // Only whole hours count here: a 90-minute interval becomes 1 before intervalOf picks the
        // period.
        val every = SyncPolicy.intervalOf(interval.toHours().toInt())
        // The policy value, held within WorkManager's accepted band so back-off is exact.
        val backoffMs = policy.backoff(1).toMillis().coerceIn(WORK_MIN_BACKOFF_MS, WORK_MAX_BACKOFF_MS)
        // The period and the worker's interval input both come from every, so the due check
        // matches the period it runs at.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(every.toMillis(), TimeUnit.MILLISECONDS)
            .setConstraints(connected)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffMs, TimeUnit.MILLISECONDS)
            .setInputData(Data.Builder().putLong(SyncWorker.KEY_INTERVAL_HOURS, every.toHours()).build())
            .build()
        // UPDATE so changing the interval replaces the old schedule instead of being ignored.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(PERIODIC_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /** Cancel the periodic refresh. */
    fun cancel(context: Context) {
        // This cancels only the periodic work. A refresh queued by syncNow under NOW_NAME is left
        // to run.
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(PERIODIC_NAME)
    }

    /** One-off immediate refresh. */
    fun syncNow(context: Context) {
        // KEY_FORCE makes the worker refresh every source, not just those past their interval.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(connected)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, SyncPolicy.BACKOFF_START.toMillis(), TimeUnit.MILLISECONDS)
            .setInputData(Data.Builder().putBoolean(SyncWorker.KEY_FORCE, true).build())
            .build()
        // KEEP: don't pile up duplicates if one is already queued/running.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(NOW_NAME, ExistingWorkPolicy.KEEP, request)
    }
}
