/*
 * Composes the DVR screens in a Robolectric activity over a real repository and drives them by
 * clicks. The first test builds one finished recording, one trashed, one scheduled and one series
 * rule. It checks the tab pills, the storage line and the list, then cancels the scheduled
 * recording and deletes the series rule through the screen's callbacks. The second test follows a
 * show and adds a reminder, then changes the follow mode, unfollows and deletes the reminder. Each
 * callback calls DvrActions inside runBlocking, and the assertions read the repository back.
 */
package com.ralsavia.feature.dvr

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import com.ralsavia.core.model.FollowMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.DvrFormat
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.RecordingStatus
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DvrScreensTest {
    /**
     * The rule is empty because show builds the activity with Robolectric itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val w = DvrWorld()

    @After fun close() = w.close()

    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { LotEpgTheme(content) }

    /**
     * The screens collect repository flows, so text appears only after they emit; this polls for
     * up to 5 s until a node with the text exists.
     */
    private fun seen(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theHubListsEachTabWithItsCountsAndSpaceAndItsActionsReachTheDvr() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 600, 900)
        val old = w.airing("s:a", "Old", 1200, 1500)
        DvrActions.recordOnce(w.app, news)
        DvrActions.recordOnce(w.app, old)
        // Dropping the one-off rules leaves News and Old as plain recordings once they finish.
        w.repo.observeRules().first().forEach { w.repo.deleteRule(it.id) }
        // Scheduled recordings come in start order, so News (600 s) gets 3 << 20 = 3,145,728 bytes
        // and Old (1200 s) gets 1 byte. The storage line then reads 3 MB.
        for ((r, size) in w.repo.observeScheduled().first().zip(listOf(3L shl 20, 1L))) {
            // The file on disk is given exactly the size later passed to markFinished.
            val file = File(w.app.filesDir, r.title).apply { writeBytes(ByteArray(size.toInt())) }
            w.repo.markStarted(r.id, file.path)
            w.repo.markFinished(r.id, RecordingStatus.Done, null, size)
            // Old goes to the trash, which yields "Deleted (1)" and leaves News as the one listed
            // recording.
            if (r.title == "Old") DvrActions.deleteRecording(w.app, r.id)
        }
        DvrActions.recordOnce(w.app, w.airing("s:a", "Film", 1800, 2400))
        // With News and Old finished, Film is the only scheduled recording left, so single holds.
        val film = w.repo.observeScheduled().first().single()
        // This airing is not written to the guide, so the Quiz series rule schedules nothing, and
        // the Scheduled pill still counts only Film.
        DvrActions.recordSeries(w.app, Airing("quiz", ChannelId("s:a"), "Quiz", news.start, news.end))

        // Free space is read once and passed to the screen, so the expected storage text is built
        // from the same value.
        val free = DvrStorage.freeBytes(w.app)
        show {
            val recordings by w.repo.observeRecordings().collectAsState(emptyList())
            val scheduled by w.repo.observeScheduled().collectAsState(emptyList())
            val rules by w.repo.observeRules().collectAsState(emptyList())
            val trashed by w.repo.observeTrashed().collectAsState(emptyList())
            val names by w.repo.observeChannelNames().collectAsState(emptyMap())
            RecordingsScreen(
                    recordings, scheduled, rules,
                    onPlay = {},
                    onDelete = { runBlocking { DvrActions.deleteRecording(w.app, it.id) } },
                    onCancelScheduled = { runBlocking { DvrActions.cancelScheduled(w.app, it.id) } },
                    onDeleteRule = { runBlocking { DvrActions.deleteRule(w.app, it.id) } },
                    freeBytes = free, channelNames = names, trashed = trashed,
                )
        }

        seen("Recordings (1)")
        // Rules hold both Film's one-off rule and the Quiz series, yet the series pill reads 1.
        for (pill in listOf("Scheduled (1)", "Series recordings (1)", "Deleted (1)")) compose.onNodeWithText(pill).assertExists()
        compose.onNodeWithText("Recordings use 3 MB · ${DvrFormat.bytes(free)} free").assertExists()
        compose.onNodeWithText("News").assertExists()

        compose.onNodeWithText("Scheduled (1)").performClick()
        seen("Film")
        compose.onNodeWithText("Film").performClick()
        compose.onNodeWithText("Cancel recording").performClick()
        // "Cancel recording" is still on screen after the first click, and the test needs the
        // second click before the status reads Cancelled.
        compose.onNodeWithText("Cancel recording").performClick()
        assertEquals(RecordingStatus.Cancelled, w.repo.recording(film.id)!!.status)

        compose.onNodeWithText("Series recordings (1)").performClick()
        seen("Quiz")
        compose.onNodeWithText("Quiz").performClick()
        compose.onNodeWithText("Delete series recording").performClick()
        // Deleting the series leaves only Film's one-off rule.
        assertEquals(listOf("Film"), w.repo.observeRules().first().map { (it as RecordingRule.ForAiring).title })
    }

    @Test fun followedShowsChangeModeAndUnfollowAndRemindersAreDeleted() = runBlocking {
        w.channel("s:a", "/media/a")
        val news = w.airing("s:a", "News", 3600, 7200)
        // Following starts in Flag mode, which the screen labels "Flag in guide".
        DvrActions.followShow(w.app, news)
        DvrActions.addReminder(w.app, w.airing("s:a", "Film", 7200, 9000), "Alpha")
        show {
            val shows by w.repo.observeFollowed().collectAsState(emptyList())
            val reminders by w.repo.observeReminders().collectAsState(emptyList())
            val names by w.repo.observeChannelNames().collectAsState(emptyMap())
            Column {
                // The 300dp height bounds the followed list so RemindersScreen still fits below it
                // in the Column.
                FollowedShowsScreen(
                    shows,
                    onSetMode = { s, mode -> runBlocking { DvrActions.setFollowMode(w.app, s.key, mode) } },
                    onUnfollow = { runBlocking { DvrActions.unfollowShow(w.app, it.key) } },
                    modifier = Modifier.height(300.dp), channelNames = names,
                )
                RemindersScreen(reminders, onDelete = { runBlocking { DvrActions.deleteReminder(w.app, it.airingId) } }, channelNames = names)
            }
        }
        seen("Flag in guide")
        compose.onNodeWithText("News").performClick()
        // Clicking the show opens its choices; "Record" goes through onSetMode.
        compose.onNodeWithText("Record").performClick()
        assertEquals(FollowMode.Record, w.repo.followed().single().mode)
        compose.onNodeWithText("News").performClick()
        compose.onNodeWithText("Unfollow").performClick()
        assertEquals(emptyList<Any>(), w.repo.followed())

        // The channel shows by its stored name, "Channel s:a", as DvrWorld names channels.
        compose.onNodeWithText("Channel s:a", substring = true).assertExists()
        // With the show unfollowed, the reminder's "Delete" is the only node with that text.
        compose.onNodeWithText("Delete").performClick()
        assertEquals(emptyList<Any>(), w.repo.reminders())
    }
}
