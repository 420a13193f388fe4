package com.ralsavia.feature.dvr

import android.app.Application
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.RecordingStatus
import java.io.File
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingServiceTest {
    private val w = DvrWorld()
    /**
     * Bytes the server returns for a media path; recordings are compared with them.
     */
    private val media by lazy { URL("${w.base}/media/x").readBytes() }

    /**
     * One controller serves every start in a test and is destroyed in close.
     */
    private val service = Robolectric.buildService(RecordingService::class.java)

    @After fun close() {
        service.destroy()
        w.close()
    }

    /** Schedules a programme on a channel playing [path], fires its alarm and runs the service it starts. */
    private fun recordAtTheAlarm(path: String, endSec: Long): String = runBlocking {
        w.channel("s:a", path)
        // The airing started 60 s ago, so the recording runs from now until endSec.
        DvrActions.recordOnce(w.app, w.airing("s:a", "News", -60, endSec))
        w.fireAlarms()
        val start = shadowOf(w.app).nextStartedService
        // The started intent goes to the service as start id 1.
        service.withIntent(start).create().startCommand(0, 1)
        assertEquals(DvrNotifications.CHANNEL_RECORDING, shadowOf(service.get()).lastForegroundNotification.channelId)
        // The recording id is read back from the alarm's intent.
        start.getStringExtra(DvrIntents.EXTRA_RECORDING_ID)!!
    }

    @Test fun atTheAlarmARawStreamBehindRedirectsIsRecordedToAFile() {
        // The recording ends 5 s from now, so the stream is read behind its redirects for that
        // long.
        val done = w.awaitEnd(recordAtTheAlarm("/redirect/2/media/a", endSec = 5))
        assertEquals(RecordingStatus.Done, done.status)
        // At least the whole stream once; it reconnects until the end.
        val bytes = File(done.filePath!!).readBytes()
        assertEquals(done.sizeBytes, bytes.size.toLong())
        assertArrayEquals(media, bytes.copyOf(media.size))
        // Recordings are written into DvrStorage's recordings directory.
        assertTrue(File(done.filePath!!).parentFile == DvrStorage.recordingsDir(w.app))
        // The service stops itself once its recording ends.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun anHlsStreamIsRecordedSegmentBySegment() {
        // The airing runs 600 s, yet awaitEnd's 30 s suffice and the file equals the media
        // exactly, so the recording ends when the playlist's segments run out.
        val done = w.awaitEnd(recordAtTheAlarm("/hls/vod/a/index.m3u8", endSec = 600))
        assertEquals(RecordingStatus.Done, done.status)
        assertArrayEquals(media, File(done.filePath!!).readBytes())
    }

    @Test fun aStreamThatStopsFailsWithItsReason() {
        // A longer wait is allowed before the lost stream is given up.
        val failed = w.awaitEnd(recordAtTheAlarm("/gone", endSec = 600), seconds = 40)
        assertEquals(RecordingStatus.Failed to RecordError.STREAM_LOST, failed.status to failed.error)
        assertEquals("Stopped: stream lost", failed.statusText())
    }

    @Test fun deletingARunningRecordingStopsItKeepsWhatWasWrittenAndTrashesIt() = runBlocking {
        val id = recordAtTheAlarm("/media/a", endSec = 600)
        // Polls up to 200 × 50 ms, about 10 s, until the file has bytes, so the delete hits a
        // recording in progress.
        repeat(200) { if (File(w.repo.recording(id)?.filePath ?: "").length() == 0L) Thread.sleep(50) }
        DvrActions.deleteRecording(w.app, id)
        // The delete starts the service again; that intent is delivered as start id 2.
        service.withIntent(shadowOf(w.app).nextStartedService).startCommand(0, 2)
        val stopped = w.awaitEnd(id)
        assertEquals(RecordingStatus.Done, stopped.status)
        // The stopped recording keeps Done status and its bytes, and it has a trash time.
        assertTrue(stopped.sizeBytes > 0 && stopped.deletedAt != null)
    }

    @Test fun noStreamUrlAndTooManyAtOnceFail() = runBlocking {
        // A limit of 3 while the three overlapping recordings are scheduled; it drops to 1 before
        // any starts.
        w.repo.setSettings(DvrSettings(0, 0, maxConcurrent = 3))
        w.channel("s:a", "/media/a")
        w.channel("s:b", "/media/b")
        DvrActions.recordOnce(w.app, w.airing("s:a", "News", -60, 600))
        DvrActions.recordOnce(w.app, w.airing("s:b", "Match", -60, 600))
        // "s:gone" has no channel row, so its recording has no stream URL.
        DvrActions.recordOnce(w.app, w.airing("s:gone", "Film", -60, 600))
        // Sorted by title: Film, Match, News.
        val (film, match, news) = w.repo.observeScheduled().first().sortedBy { it.title }
        w.repo.setSettings(DvrSettings(0, 0, maxConcurrent = 1))
        service.create()
        service.withIntent(RecordingService.startIntent(w.app, film.id)).startCommand(0, 1)
        assertEquals(RecordError.NO_STREAM, w.awaitEnd(film.id).error)
        service.withIntent(RecordingService.startIntent(w.app, news.id)).startCommand(0, 2)
        // Waits until News is Recording and holds the one slot.
        repeat(200) { if (w.repo.recording(news.id)!!.status != RecordingStatus.Recording) Thread.sleep(50) }
        service.withIntent(RecordingService.startIntent(w.app, match.id)).startCommand(0, 3)
        // Match is refused because News holds the only slot.
        assertEquals(RecordError.CONNECTION_LIMIT, w.awaitEnd(match.id).error)
    }

    @Test fun aFullDiskIsRefusedBeforeConnecting() = runBlocking {
        val file = File(w.app.filesDir, "x.ts")
        // Long.MAX_VALUE free bytes cannot be met, so any disk counts as full.
        val outcome = StreamRecorder(minFreeBytes = Long.MAX_VALUE).record("${w.base}/media/a", file, Instant.now().plusSeconds(60)) {}
        assertEquals(RecordOutcome.Failed(RecordError.DISK_FULL, 0), outcome)
        // The refusal leaves no file behind and reports 0 bytes written.
        assertFalse(file.exists())
    }
}
