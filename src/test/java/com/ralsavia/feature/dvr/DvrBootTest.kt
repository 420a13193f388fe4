/*
 * Exercises DvrBoot.reschedule end to end. A series rule and two reminders are saved with nothing
 * armed, and the reschedule runs as unique WorkManager work. The test then checks which alarms are
 * armed and which reminder is posted at once. Finally it adds a later airing of the series and
 * runs the reschedule again, waiting each time by polling the work's state while idling the
 * Robolectric main looper.
 */
package com.ralsavia.feature.dvr

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DvrBootTest {
    private val w = DvrWorld()

    init {
        // WorkManager for this test's app (the manifest has no initialiser of its own).
        WorkManagerImpl.setDelegate(WorkManagerImpl(w.app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()))
    }

    @After fun close() {
        // Unsetting the delegate stops a later test's getInstance from returning this test's
        // WorkManager, built on this test's app.
        WorkManagerImpl.setDelegate(null)
        w.close()
    }

    /** Runs the reschedule as boot and new guide data do, and waits for the worker to succeed. */
    private fun rescheduleThroughTheWorker() {
        DvrBoot.reschedule(w.app)
        // The future lists work under the unique name; singleOrNull gives null until exactly one
        // entry exists, so the loop keeps polling.
        val work = { WorkManager.getInstance(w.app).getWorkInfosForUniqueWork("dvr-reschedule").get() }
        // Gives the worker 20 seconds of real time; past that, check fails and its message carries
        // the current work infos.
        val until = System.currentTimeMillis() + 20_000
        while (work().singleOrNull()?.state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < until) { "worker: ${work()}" }
            // Robolectric runs posted main-looper tasks only when the looper is idled, so each
            // pass idles it before sleeping 50 ms.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test fun bootAndNewGuideDataReArmRecordingsAndReminders() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        val soon = w.airing("s:a", "Film", 30, 3600)
        // Saved before the "boot", with no alarms armed.
        w.repo.recordSeries(news)
        w.repo.addReminder(news, "Alpha")
        w.repo.addReminder(soon, "Alpha")

        rescheduleThroughTheWorker()
        // News starts 3600 s from now, so its reminder alarm sits at 3540 s and its recording
        // alarm at 3600 s. Film starts in 30 s, so its reminder time (start minus one minute) has
        // already passed and it gets no alarm.
        assertEquals(
            listOf(news.start.minus(Duration.ofMinutes(1)) to DvrIntents.ACTION_REMINDER, news.start to DvrIntents.ACTION_START_RECORDING),
            w.alarms().map { it.first to it.second.action }.sortedBy { it.first },
        )
        // The reminder already due is posted at once.
        val posted = shadowOf(w.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Film", posted.extras.getString("android.text"))

        // A second News airing 90,000 s (25 h) out arrives as new guide data; no reminder is added
        // for it.
        val next = w.airing("s:a", "News", 90000, 93600)
        rescheduleThroughTheWorker()
        // Reminder alarms sit a minute before each start, so only recording alarms match these two
        // instants. A count of two means the series rule armed the new airing and kept the first.
        assertEquals(2, w.alarms().count { it.first == next.start || it.first == news.start })
    }
}
