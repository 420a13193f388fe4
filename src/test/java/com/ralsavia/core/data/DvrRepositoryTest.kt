/*
 * Exercises the DVR repository over a SyncedSource whose guide is re-synced before each test, so
 * every airing lies at a known minute offset from the hour-truncated now. Each test records
 * airings, series, follows or reminders, then calls replan with a clock time and the set of job
 * ids still capturing, and checks the scheduled jobs, conflicts, statuses and stored rules. The
 * @After hook closes the loopback server and the in-memory database shared through src.
 */
package com.ralsavia.core.data

import android.app.Application
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.RecordingStatus
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DvrRepositoryTest {
    private val src = SyncedSource(RuntimeEnvironment.getApplication())
    private val dvr = src.graph.dvrRepository
    private val now = src.now

    /**
     * The wrapper returns Unit because runBlocking would otherwise return the SourceSyncResult,
     * and a JUnit method must return void.
     */
    @Before fun sync() = runBlocking { src.sync(); Unit }
    @After fun close() = src.close()

    @Test fun recordsAnAiringOnceThenAsASeries() = runBlocking {
        dvr.recordAiring(src.airing("News"))
        // A job starts one minute before its airing, so adding a minute maps it back to the guide
        // start; News airs at minute 60.
        assertEquals(listOf(src.at(60)), dvr.replan(now, emptySet()).scheduled.map { it.start.plus(Duration.ofMinutes(1)) })
        // Recording the same airing as a series also picks up the second News airing at minute
        // 1500, which is the next day at minute 60.
        dvr.recordSeries(src.airing("News"))
        // The series adds the next day's airing; today's is one job for both rules.
        assertEquals(listOf(src.at(60), src.at(1500)), dvr.replan(now, emptySet()).scheduled.map { it.start.plus(Duration.ofMinutes(1)) }.sorted())
        // A ForAiring rule carries title and a Series rule carries titleMatch; both give "News",
        // so the set has one element.
        assertEquals(setOf("News"), dvr.observeRules().first().map { (it as? RecordingRule.Series)?.titleMatch ?: (it as RecordingRule.ForAiring).title }.toSet())
    }

    /**
     * News runs 60–120 and Match 90–150, overlapping from 90 to 120, so the default limit allows
     * only one of them.
     */
    @Test fun overlappingRecordingsOverTheLimitConflict() = runBlocking {
        dvr.recordAiring(src.airing("News"))
        dvr.recordAiring(src.airing("Match"))
        val plan = dvr.replan(now, emptySet())
        assertEquals(1, plan.scheduled.size)
        assertEquals(1, plan.conflicts.size)
        // The conflicts state holds the conflicts of the last replan.
        assertEquals(plan.conflicts, dvr.conflicts.value)
        dvr.setSettings(DvrSettings(maxConcurrent = 2))
        // Raising maxConcurrent to 2 lets both overlapping jobs through with no conflict.
        assertEquals(2 to 0, dvr.replan(now, emptySet()).let { it.scheduled.size to it.conflicts.size })
    }

    @Test fun replanSettlesRecordingsThatNothingIsCapturing() = runBlocking {
        // A limit of 3 keeps the overlapping News and Match from conflicting, so all three jobs
        // exist.
        dvr.setSettings(DvrSettings(maxConcurrent = 3))
        listOf("News", "Match", "Film").forEach { dvr.recordAiring(src.airing(it)) }
        // Sorted by start this is News (59), Match (89), Film (239), matching the destructuring
        // order.
        val (news, match, film) = dvr.replan(now, emptySet()).scheduled.sortedBy { it.start }
        // The file has content, so finishing News later counts as a good recording.
        val file = File(src.app.filesDir, "news.ts").apply { writeText("ts") }
        dvr.markStarted(news.id, file.path)
        // Mid-window with no capture running: back to Scheduled, unless it is still capturing.
        dvr.replan(src.at(100), setOf(news.id))
        // Because news.id is passed as capturing, replan at minute 100 leaves it in Recording.
        assertEquals(RecordingStatus.Recording, dvr.recording(news.id)!!.status)
        dvr.replan(src.at(100), emptySet())
        assertEquals(RecordingStatus.Scheduled, dvr.recording(news.id)!!.status)
        dvr.markStarted(news.id, file.path)
        dvr.markStarted(film.id, File(src.app.filesDir, "none.ts").path)
        // Minute 400 is past every window, since Film ends at 360, so replan settles all three.
        dvr.replan(src.at(400), emptySet())
        val settled = listOf(news, match, film).map { dvr.recording(it.id)!!.let { r -> r.status to r.error } }
        // News started with a real file ends Done, Match was never started and is missed, and Film
        // started on a path with no file ends interrupted.
        assertEquals(
            listOf(RecordingStatus.Done to null, RecordingStatus.Failed to DvrRepository.ERR_MISSED, RecordingStatus.Failed to DvrRepository.ERR_INTERRUPTED),
            settled,
        )
    }

    @Test fun recordingACancelledAiringAgainSchedulesItOnceMore() = runBlocking {
        dvr.recordAiring(src.airing("News"))
        val news = dvr.replan(now, emptySet()).scheduled.single()
        dvr.cancelScheduled(news.id)
        assertTrue(dvr.replan(now, emptySet()).scheduled.isEmpty())
        dvr.recordAiring(src.airing("News"))
        // Recording the cancelled airing again brings back a job with the same id rather than a
        // new one.
        assertEquals(listOf(news.id), dvr.replan(now, emptySet()).scheduled.map { it.id })
    }

    @Test fun trashRestoreAndPurge() = runBlocking {
        dvr.recordAiring(src.airing("News"))
        dvr.recordAiring(src.airing("Film"))
        val (news, film) = dvr.replan(now, emptySet()).scheduled.sortedBy { it.start }
        // A trashed recording leaves the scheduled list; a cancelled one is never started.
        dvr.trashRecording(news.id, now)
        assertEquals(listOf(film.id), dvr.observeScheduled().first().map { it.id })
        dvr.cancelScheduled(news.id)
        // Starting a cancelled job leaves its status at Cancelled.
        dvr.markStarted(news.id, "late.ts")
        assertEquals(RecordingStatus.Cancelled, dvr.recording(news.id)!!.status)

        val file = File(src.app.filesDir, "film.ts").apply { writeText("ts") }
        dvr.markStarted(film.id, file.path)
        // The job is finished as Done with no error so that it appears among the completed
        // recordings.
        dvr.markFinished(film.id, RecordingStatus.Done, null, 2)
        assertEquals(listOf(film.id), dvr.observeRecordings().first().map { it.id })
        dvr.trashRecording(film.id, now)
        // Restoring Film leaves only News in the trash.
        dvr.restoreRecording(film.id)
        assertEquals(listOf(news.id), dvr.observeTrashed().first().map { it.id })
        // Trashing Film again with a time eight days back makes it old enough for purgeTrash to
        // remove, while News, trashed at now, stays.
        dvr.trashRecording(film.id, now.minus(Duration.ofDays(8)))
        assertEquals(1, dvr.purgeTrash(now))
        assertNull(dvr.recording(film.id))
        // Purging also deletes the recording's file.
        assertFalse(file.exists())
        // emptyTrash removes whatever is left regardless of age, here just News.
        assertEquals(1, dvr.emptyTrash())
        assertTrue(dvr.observeTrashed().first().isEmpty())
    }

    @Test fun followedShowsBecomeASeriesRuleOrReminders() = runBlocking {
        val news = src.airing("News")
        // In Record mode, following a show stores a series rule whose id is "follow:" plus the
        // show key, and syncFollows returns no reminders.
        val show = dvr.follow(news, anyChannel = false, mode = FollowMode.Record, now = now)
        assertTrue(dvr.syncFollows(now).isEmpty())
        assertEquals(listOf("follow:${show.key}"), dvr.observeRules().first().map { it.id })
        dvr.setFollowMode(show.key, FollowMode.Remind)
        // Switching to Remind drops the rule and yields one reminder per upcoming News airing:
        // today's and the next day's.
        assertEquals(setOf(news.id, src.airing("News", 1).id), dvr.syncFollows(now).map { it.airingId }.toSet())
        assertTrue(dvr.observeRules().first().isEmpty())
        dvr.unfollow(news)
        assertFalse(dvr.isFollowed(news))
    }

    @Test fun remindersFollowAMovedAiring() = runBlocking {
        // The reminder is added with a channel name, which channelName later returns for the
        // channel.
        dvr.addReminder(src.airing("Film"), "Alpha One")
        assertEquals(listOf(src.airing("Film").id), dvr.reminders().map { it.airingId })
        // Film moves from minute 240 to 300; after the re-sync the old airing id no longer matches
        // the guide.
        src.programmes = src.programmes.map { if (it.title == "Film") it.copy(startMin = 300) else it }
        src.sync()
        // reanchorReminders finds the moved Film airing and returns it as the single re-anchored
        // reminder.
        val moved = dvr.reanchorReminders(now).single()
        assertEquals(src.at(300), moved.start)
        assertEquals(listOf(moved.airingId), dvr.reminders().map { it.airingId })
        assertEquals("Alpha One", dvr.channelName(src.channel("Alpha One")))
    }
}
