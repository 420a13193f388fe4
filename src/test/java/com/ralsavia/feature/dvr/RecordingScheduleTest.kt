/*
 * Checks that recording a single airing or a series saves the rule, schedules recordings and arms
 * start alarms aimed at RecordingService. It also checks that an alarm is armed when exact alarms
 * are not allowed. Finally it checks that cancelling keeps a recording as Cancelled while deleting
 * a series rule removes its recordings and alarms.
 */
package com.ralsavia.feature.dvr

import android.app.Application
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.RecordingStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingScheduleTest {
    private val w = DvrWorld()

    @After fun close() = w.close()

    @Test fun recordOnceAndAsASeriesSavesTheRuleSchedulesAndArmsTheAlarm() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        val tomorrow = w.airing("s:a", "News", 90000, 93600)
        w.airing("s:a", "Film", 7200, 9000)

        DvrActions.recordOnce(w.app, news)
        val once = w.repo.observeScheduled().first().single()
        // With padding set to zero the scheduled span equals the airing.
        assertEquals(news.start to news.end, once.start to once.end)
        val (at, intent) = w.alarms().single()
        assertEquals(news.start, at)
        // The alarm's intent carries the recording id under "recording_id" and targets
        // RecordingService.
        assertEquals(DvrIntents.ACTION_START_RECORDING to once.id, intent.action to intent.getStringExtra("recording_id"))
        assertEquals(RecordingService::class.java.name, intent.component?.className)

        DvrActions.recordSeries(w.app, news)
        assertTrue(w.repo.observeRules().first().any { it is RecordingRule.Series && it.titleMatch == "News" })
        // The series adds tomorrow's airing but does not duplicate news, which was already
        // recorded once; Film has another title.
        assertEquals(listOf(news.start, tomorrow.start), w.repo.observeScheduled().first().map { it.start })
        // Sorted because the order of armed alarms is not asserted.
        assertEquals(listOf(news.start, tomorrow.start), w.alarms().map { it.first }.sorted())
    }

    @Test fun withoutExactAlarmsTheAlarmIsStillArmed() = runBlocking {
        // Exact alarms are denied, yet an alarm is still expected.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        w.channel("s:a", "/media/a")
        DvrActions.recordOnce(w.app, w.airing("s:a", "News", 3600, 7200))
        assertEquals(1, w.alarms().size)
    }

    @Test fun cancelAScheduledRecordingAndDeleteASeriesRule() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        val film = w.airing("s:a", "Film", 7200, 9000)
        DvrActions.recordOnce(w.app, film)
        DvrActions.recordSeries(w.app, news)
        // Scheduled recordings come in start order: News at 3600 s, Film at 7200 s.
        val (newsRec, filmRec) = w.repo.observeScheduled().first()

        DvrActions.cancelScheduled(w.app, filmRec.id)
        assertEquals(RecordingStatus.Cancelled, w.repo.recording(filmRec.id)!!.status)
        // Cancelling removes Film's alarm and leaves News's.
        assertEquals(listOf(news.start), w.alarms().map { it.first })

        DvrActions.deleteRule(w.app, w.repo.observeRules().first().single { it is RecordingRule.Series }.id)
        assertTrue(w.repo.observeScheduled().first().isEmpty())
        assertTrue(w.alarms().isEmpty())
        // Unlike the cancelled one, the series' recording no longer exists at all.
        assertEquals(null, w.repo.recording(newsRec.id))
    }
}
