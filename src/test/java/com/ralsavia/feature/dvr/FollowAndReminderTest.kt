/*
 * Checks following a show through its three modes and the reminder path. Flag arms nothing. Remind
 * creates reminders with reminder alarms. Record schedules recordings with start alarms, and
 * unfollowing clears rules, schedule and start alarms. The reminder tests cover the alarm firing
 * ReminderReceiver into a notification that tunes the channel, a missed alarm posted once by
 * rescheduleAll, and a moved programme keeping only its new alarm.
 */
package com.ralsavia.feature.dvr

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.model.FollowMode
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FollowAndReminderTest {
    private val w = DvrWorld()

    @After fun close() = w.close()

    @Test fun followAShowChangeItsModeAndUnfollow() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        // A second News airing 25 hours out is covered by the follow; Film has another title and
        // is not.
        val later = w.airing("s:a", "News", 90000, 93600)
        w.airing("s:a", "Film", 7200, 9000)

        DvrActions.followShow(w.app, news)
        val show = w.repo.followed().single()
        assertEquals(FollowMode.Flag, show.mode)
        // Flag mode arms no alarm.
        assertTrue(w.alarms().isEmpty())

        DvrActions.setFollowMode(w.app, show.key, FollowMode.Remind)
        // Remind adds a reminder for each News airing and none for Film.
        assertEquals(setOf(news.id, later.id), w.repo.reminders().map { it.airingId }.toSet())
        assertEquals(setOf(DvrIntents.ACTION_REMINDER), w.alarms().map { it.second.action }.toSet())

        DvrActions.setFollowMode(w.app, show.key, FollowMode.Record)
        // Record schedules both News airings, in start order, each with a start alarm.
        assertEquals(listOf(news.start, later.start), w.repo.observeScheduled().first().map { it.start })
        assertEquals(2, w.alarms().count { it.second.action == DvrIntents.ACTION_START_RECORDING })

        DvrActions.unfollowShow(w.app, show.key)
        assertTrue(w.repo.followed().isEmpty() && w.repo.observeRules().first().isEmpty())
        assertTrue(w.repo.observeScheduled().first().isEmpty())
        // Unfollowing removes the rule, the scheduled recordings and their start alarms.
        assertEquals(0, w.alarms().count { it.second.action == DvrIntents.ACTION_START_RECORDING })
    }

    @Test fun aReminderIsArmedFiresItsNotificationThatTunesTheChannelAndIsDeleted() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        DvrActions.addReminder(w.app, news, "Alpha")
        val (at, intent) = w.alarms().single()
        // The alarm sits one minute before the start, 3540 s from now.
        assertEquals(news.start.minus(Duration.ofMinutes(1)), at)
        assertEquals(ReminderReceiver::class.java.name, intent.component?.className)

        w.fireAlarms()
        // The fired broadcast reaches ReminderReceiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(w.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(DvrNotifications.CHANNEL_REMINDERS, posted.channelId)
        assertEquals("Starting now on Alpha", posted.extras.getString("android.title"))
        assertEquals("News", posted.extras.getString("android.text"))
        // The notification's tap intent opens MainActivity with the channel to tune.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("s:a", tap.getStringExtra(DvrIntents.EXTRA_TUNE_CHANNEL_ID))
        assertEquals("com.ralsavia.tv.MainActivity", tap.component?.className)

        DvrActions.deleteReminder(w.app, news.id)
        assertTrue(w.repo.reminders().isEmpty() && w.alarms().isEmpty())
    }

    @Test fun aMissedReminderIsPostedByTheRescheduleOnceAndNotAgainAfterItIsDismissed() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        DvrActions.addReminder(w.app, news, "Alpha")
        val notifications = w.app.getSystemService(NotificationManager::class.java)!!
        // Half a minute before the start, its alarm's time has passed unfired.
        ReminderScheduler.rescheduleAll(w.app, news.start.minusSeconds(30))
        // At 30 s before start the alarm time (start minus 60 s) has passed, so rescheduleAll
        // posts the reminder directly.
        assertEquals("News", shadowOf(notifications).allNotifications.single().extras.getString("android.text"))
        notifications.cancelAll()
        // The tray is empty after cancelAll, so rescheduleAll posting nothing here shows it does
        // not decide by what is still shown.
        ReminderScheduler.rescheduleAll(w.app, news.start.minusSeconds(20))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test fun aReminderWhoseProgrammeMovesInTheGuideKeepsOnlyTheNewAlarm() = runBlocking {
        w.channel("s:a", "/media/a")
        // The reminder is saved against airing id "s:a@3600".
        DvrActions.addReminder(w.app, w.airing("s:a", "News", 3600, 7200), "Alpha")
        // New guide data moves the programme an hour later, under another airing id.
        DataGraph.get(w.app).database.airings().deleteForChannels(listOf("s:a"))
        val moved = w.airing("s:a", "News", 7200, 10800)
        ReminderScheduler.rescheduleAll(w.app)
        // The moved airing has id "s:a@7200"; only its alarm, 7140 s from now, remains, and the
        // alarm at 3540 s is gone.
        assertEquals(listOf(moved.start.minus(Duration.ofMinutes(1))), w.alarms().map { it.first })
    }
}
