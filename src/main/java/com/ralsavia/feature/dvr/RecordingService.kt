/*
 * Runs DVR recordings as a foreground service, with one coroutine per recording id, started or
 * stopped through the companion's intents. onStartCommand posts the notification first, then
 * launches runRecording or cancels a job. runRecording checks status, the concurrency cap and the
 * stream URL, picks a file, records, and writes the final status to the repository. jobs and
 * titles belong to each instance, while the companion's active map outlives instances and feeds
 * activeIds. Each job's completion handler clears its entries and stops the service once no jobs
 * remain.
 */
package com.ralsavia.feature.dvr

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.DvrRepository
import com.ralsavia.core.ingest.RecordingNames
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingStatus
import java.io.File
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the recordings: one [Job] per active recording, run while the service is in the
 * foreground. [onStartCommand] always promotes the service to the foreground first.
 * [onTimeout] (API 35+) stops the service when the system ends the foreground time.
 */
class RecordingService : Service() {

    /**
     * SupervisorJob keeps one failing recording from cancelling the others, while cancelling the
     * scope ends them all through runRecording's teardown path.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Presence of an id here means it is running, so a second START for the same id is ignored.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val titles = ConcurrentHashMap<String, String>()

    /** Ids the user stopped, so cancellation finishes them as Done or Cancelled. */
    private val stoppedByUser: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private val repo: DvrRepository by lazy { DataGraph.get(applicationContext).dvrRepository }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DvrNotifications.ensureChannels(this)
        // Promote immediately — MUST happen before any early return.
        enterForeground(buildNotification())

        // Both actions read the same extra, and a missing id makes either one do nothing.
        val id = intent?.getStringExtra("recording_id")
        when (intent?.action) {
            "com.ralsavia.feature.dvr.action.START_RECORDING" ->
                if (id != null && !jobs.containsKey(id)) start(id)
            "com.ralsavia.feature.dvr.action.STOP_RECORDING" -> if (id != null) stop(id)
        }
        // With no job running, for example after a STOP for an unknown id, the service leaves the
        // foreground right after entering it.
        finishIfIdle()
        return START_NOT_STICKY
    }

    /** Android 15+: the foreground service timeout was reached. Stop cleanly. */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    override fun onTimeout(startId: Int, fgsType: Int) {
        scope.cancel()
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        // active lives in the companion, so clearing it keeps activeIds from listing recordings of
        // a destroyed service.
        active.clear()
        super.onDestroy()
    }

    // ── Recording lifecycle ────────────────────────────────────────────────

    private fun start(id: String) {
        // This is set before the job runs, so the cap check in runRecording counts this recording
        // too.
        active[id] = true
        val job = scope.launch { runRecording(id) }
        jobs[id] = job
        // This runs on normal end, failure or cancel, so every exit leaves the maps and the
        // notification in step.
        job.invokeOnCompletion {
            jobs.remove(id)
            active.remove(id)
            titles.remove(id)
            refreshNotification()
            finishIfIdle()
        }
    }

    private fun stop(id: String) {
        // The id is added before cancelling, so the cancellation branch sees a user stop rather
        // than a teardown.
        stoppedByUser.add(id)
        jobs[id]?.cancel()
    }

    private suspend fun runRecording(id: String) {
        val rec = repo.recording(id) ?: return
        // Entries in any other status end the job without a status change.
        if (rec.status != RecordingStatus.Scheduled && rec.status != RecordingStatus.Recording) return

        val settings = repo.settings()
        val globalCap = settings.maxConcurrent
        // active already includes this id: with maxConcurrent 2 and two others running, size 3 > 2
        // marks it Failed.
        if (active.size > globalCap) {
            repo.markFinished(id, RecordingStatus.Failed, "connection_limit", 0L)
            return
        }

        // A portal's placeholder is resolved to its link as for playback; one that can't be is no stream.
        val url = repo.streamUrl(rec.channelId)?.let { raw ->
            runCatching { DataGraph.get(applicationContext).playUrlResolver.resolvePlayUrl(rec.channelId.value.substringBefore(':'), raw) }.getOrNull()
        }
        // This is null both when no URL is stored and when the resolver threw.
        if (url == null) {
            repo.markFinished(id, RecordingStatus.Failed, "no_stream", 0L)
            return
        }

        val target = targetFile(rec, settings.storageRoot)
        // The path is stored before recording, so targetFile reuses it if this recording starts
        // again while its directory exists.
        repo.markStarted(id, target.path)
        titles[id] = rec.title
        refreshNotification()

        try {
            val outcome = StreamRecorder().record(
                url = url,
                file = target,
                endAt = rec.end,
                onProgress = { bytes -> repo.updateSize(id, bytes) },
            )
            when (outcome) {
                is RecordOutcome.Completed ->
                    repo.markFinished(id, RecordingStatus.Done, null, outcome.bytes)
                is RecordOutcome.Failed ->
                    repo.markFinished(id, RecordingStatus.Failed, outcome.code, outcome.bytes)
            }
        } catch (e: CancellationException) {
            // User stop or service teardown.
            withContext(NonCancellable) {
                // File.length() gives 0 for a missing file, which leads to Cancelled below.
                val bytes = target.length()
                if (stoppedByUser.contains(id)) {
                    stoppedByUser.remove(id)
                    // A user stop keeps any data as Done; with none written it is Cancelled.
                    if (bytes > 0L) repo.markFinished(id, RecordingStatus.Done, null, bytes)
                    else repo.markFinished(id, RecordingStatus.Cancelled, null, 0L)
                } else {
                    // Not stopped by the user: only store the size written so far.
                    repo.updateSize(id, bytes)
                }
            }
            // Rethrowing makes the job complete as cancelled.
            throw e
        }
    }

    private fun targetFile(rec: Recording, storageRoot: String?): File {
        // Reuse a pre-set path when its directory still exists.
        rec.filePath?.let { existing ->
            val f = File(existing)
            if (f.parentFile?.exists() == true) return f
        }
        val root = DvrStorage.resolve(this, storageRoot).dir
        val name = RecordingNames.fileName(
            title = rec.title,
            channelName = rec.channelName,
            start = rec.start,
            zone = ZoneId.systemDefault(),
            extension = "ts",
        )
        // unique is given an exists check in root, so the name chosen is not already taken there.
        return File(root, RecordingNames.unique(name) { File(root, it).exists() })
    }

    // ── Foreground notification / teardown ─────────────────────────────────

    private fun finishIfIdle() {
        if (jobs.isEmpty()) {
            removeForeground()
            stopSelf()
        }
    }

    private fun removeForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE needs API 24, and older versions use the boolean form, where
            // true also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    private fun refreshNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This is skipped once the last job is gone, so the notification removed by finishIfIdle
        // is not posted again.
        if (jobs.isNotEmpty()) nm.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun enterForeground(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the call names the data sync foreground type.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun buildNotification(): Notification {
        val titleList = titles.values.toList()
        // For example, titles A and B give "2 programmes", and no titles gives the text shown
        // before any recording has a file.
        val text = when (titleList.size) {
            0 -> "Getting ready"
            1 -> titleList[0]
            else -> "${titleList.size} programmes"
        }
        // With no app intent, the notification has no tap action.
        val openApp = DvrNotifications.appIntent(this, null)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val builder = DvrNotifications.builder(this, "dvr_recording")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Recording")
            .setContentText(text)
            .setOngoing(true)
        if (openApp != null) builder.setContentIntent(openApp)
        return builder.build()
    }

    companion object {
        /**
         * startForeground and notify share this id, so updates replace the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 7101

        /** Ids currently being recorded. */
        private val active = ConcurrentHashMap<String, Boolean>()
        /**
         * It returns a copy, which later starts and stops do not change.
         */
        val activeIds: Set<String> get() = active.keys.toSet()

        fun startIntent(context: Context, recordingId: String): Intent =
            Intent(context, RecordingService::class.java)
                .setAction("com.ralsavia.feature.dvr.action.START_RECORDING")
                .putExtra("recording_id", recordingId)

        fun stopIntent(context: Context, recordingId: String): Intent =
            Intent(context, RecordingService::class.java)
                .setAction("com.ralsavia.feature.dvr.action.STOP_RECORDING")
                .putExtra("recording_id", recordingId)
    }
}
