/*
 * Checks the recording trash: deleting recordings trashes them, restoring clears the trash time,
 * deleting forever or emptying the trash removes rows and files, and rescheduling purges items
 * trashed over seven days ago. The helper makes three finished recordings with two-byte files.
 */
package com.ralsavia.feature.dvr

import android.app.Application
import com.ralsavia.core.model.RecordingStatus
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingTrashTest {
    private val w = DvrWorld()

    @After fun close() = w.close()

    /** Three finished recordings, each with its file (their rules gone, as a one-off's is once it has aired). */
    private fun finished(): List<Pair<String, File>> = runBlocking {
        w.channel("s:a", "/media/a")
        // Starts are 600, 1200 and 1800 s from now, each airing lasting 300 s, so scheduled order
        // matches the title list.
        listOf("Film", "Match", "News").forEachIndexed { i, title -> DvrActions.recordOnce(w.app, w.airing("s:a", title, 600L * i + 600, 600L * i + 900)) }
        w.repo.observeRules().first().forEach { w.repo.deleteRule(it.id) }
        w.repo.observeScheduled().first().map { r ->
            val file = File(w.app.filesDir, "${r.title}.ts").apply { writeText("ts") }
            w.repo.markStarted(r.id, file.path)
            w.repo.markFinished(r.id, RecordingStatus.Done, null, 2)
            r.id to file
        }
    }

    @Test fun trashRestoreDeleteForeverAndEmptyTrash() = runBlocking {
        val (film, match, news) = finished()
        for ((id, _) in listOf(film, match, news)) DvrActions.deleteRecording(w.app, id)
        // All three recordings are in the trash after the deletes.
        assertEquals(3, w.repo.observeTrashed().first().size)

        DvrActions.restoreRecording(w.app, film.first)
        // Restoring clears deletedAt and keeps the row.
        assertNull(w.repo.recording(film.first)!!.deletedAt)
        DvrActions.deleteRecordingForever(w.app, match.first)
        assertNull(w.repo.recording(match.first))
        // Deleting forever removes both the row and its file.
        assertFalse(match.second.exists())
        DvrActions.emptyTrash(w.app)
        assertTrue(w.repo.observeTrashed().first().isEmpty())
        assertFalse(news.second.exists())
        // Emptying the trash removed News's file and left the restored Film's.
        assertTrue(film.second.exists())
    }

    @Test fun theTrashIsPurgedAfterSevenDaysWhenAlarmsAreRescheduled() = runBlocking {
        val (film, match) = finished()
        // Film was trashed seven days and a minute ago; Match six days ago.
        w.repo.trashRecording(film.first, Instant.now().minus(Duration.ofDays(7)).minusSeconds(60))
        w.repo.trashRecording(match.first, Instant.now().minus(Duration.ofDays(6)))
        // The reschedule purges Film only, as Match is under seven days in the trash.
        RecordingScheduler.reschedule(w.app)
        assertNull(w.repo.recording(film.first))
        assertEquals(listOf(match.first), w.repo.observeTrashed().first().map { it.id })
    }
}
