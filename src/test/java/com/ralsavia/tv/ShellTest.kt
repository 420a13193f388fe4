/*
 * Starts the whole app in a TV configuration and drives it the way a remote and the system would.
 * launch builds MainActivity, and synced gives it the local server's playlist and guide as the
 * debug test playlist. Every check waits through runUntil, so Robolectric's clock and the compose
 * clock move on together. Intents play the part of global search picks and of the open_screen and
 * tune extras, and key events play the remote. Settings are written to shared preferences before
 * launch so the app starts with them. link reads GlobalSearchProvider's static source to get
 * channel links. Teardown destroys every launched activity, drains the main looper and stops the
 * server.
 */
package com.ralsavia.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import com.ralsavia.core.ingest.SettingsCodec
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.OpenOn
import com.ralsavia.core.model.ParentalLock
import com.ralsavia.core.model.RemoteAction
import com.ralsavia.feature.player.wav
import com.ralsavia.feature.vod.GlobalSearchProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

// The shell's own classes read System.currentTimeMillis through Robolectric's clock, so the sleep
// timer can be run out.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV, instrumentedPackages = ["com.ralsavia.tv"])
class ShellTest {
    // The app's composition coroutines resume on the main thread, as on a device: the rule's default dispatcher is
    // unconfined, which carried them on to Room's threads and recomposed the screen there.
    @get:Rule
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    // Its streams carry a WAV file, which the player plays under Robolectric.
    private val server = StandInServer.start(media = File.createTempFile("media", ".wav").apply { writeBytes(wav(60)) })

    @After
    fun stop() {
        // Takes each launched activity through pause, stop and destroy, which also stops its
        // player, then empties the list so the next test starts with none.
        launched.onEach { it.pause().stop().destroy() }.clear()
        // Drains frames and callbacks the destroyed activities left queued.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        server.stop()
    }

    /**
     * Waits until [done], else fails with [why] and the screen's text. The screen is read for the message only after
     * the wait: read before it, the read moved the clock past a message.
     */
    private fun expect(why: String, done: () -> Boolean) = compose.runUntil(done).let { assertTrue("$why${compose.screenText()}", it) }

    /**
     * Substring match against every text on screen, not just whole labels.
     */
    private fun see(text: String) = expect("'$text' not in ") { compose.shows(text) }

    /** The player shows [name] in its banner (the guide's buttons are gone). */
    private fun playing(name: String) = expect("not playing $name: ") { !compose.shows("Movies & Series") && compose.shows(name) }

    /** The app started with the stand-in's playlist (as [edit] makes it) and guide as the debug test playlist, synced. */
    private fun synced(edit: (String) -> String = { it }): ActivityController<MainActivity> {
        val files = "http://127.0.0.1:${server.port}/files/"
        // The playlist and guide files are fetched from the server and written as the debug test
        // playlist. The edit hook lets a test alter the playlist text first.
        return launch(playlist = edit(URL(files + "channels.m3u").readText()), guide = URL(files + "guide.xml").readText())
            .also { see("Playlist added"); see("World News 24") }
    }

    /** The channel's link as global search hands it out. */
    private fun link(name: String) = GlobalSearchProvider.source!!(name).first().intentData

    /** Opens [name]'s channel link, as a pick from global search does, and waits for the player to show [shown]. */
    private fun ActivityController<MainActivity>.watch(name: String, shown: String) {
        // newIntent delivers to the running activity, as a search pick does when the app is
        // already open.
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link(name))))
        playing(shown)
    }

    /**
     * Sends each code as a down event then an up event to the activity: a plain press with no
     * repeat or long-press flag.
     */
    private fun ActivityController<MainActivity>.press(vararg codes: Int) = codes.forEach {
        get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /**
     * commit writes synchronously, so the app finds these settings when a later launch reads them.
     */
    private fun settings(s: AppSettings) = RuntimeEnvironment.getApplication().getSharedPreferences("lot_settings", 0).edit()
        .putString("app_settings", SettingsCodec.encode(s)).commit()

    @Test
    fun firstRunWithNoPlaylistsShowsTheWelcome() {
        // No settings and no playlist are written, so the app starts with nothing stored.
        launch()
        see("Welcome")
    }

    @Test
    fun theTestPlaylistSyncsAndTheGuideShowsItsChannels() {
        // Adult content is hidden before the sync, and the playlist then gains a channel in an
        // Adult group.
        settings(AppSettings(hideAdultContent = true))
        synced { it + "\n#EXTINF:-1 group-title=\"Adult\",Late Night\nhttp://127.0.0.1:${server.port}/live/demo/demo/7.ts\n" }
        see("Sport Arena HD")
        assertFalse(compose.shows("Welcome"))
        // A hidden adult channel leaves no chip for its group either.
        assertFalse(compose.shows("Late Night") || compose.shows("Adult"))
        // A focused programme shows in the hero above the grid.
        compose.onAllNodes(hasContentDescription(", Sport Arena HD, ", substring = true)).onFirst()
            .performSemanticsAction(SemanticsActions.RequestFocus)
        // The hero line starts with the channel number and name; the rest depends on the
        // programme.
        see("10 Sport Arena HD · ")
    }

    @Test
    fun openScreenOpensTheNamedScreen() {
        // Every open_screen value goes to the same running activity, and each screen is recognised
        // by a text only it shows.
        val app = launch()
        mapOf(
            "search" to "Search the guide", "settings" to "Set up from phone", "recordings" to "No recordings yet",
            "record" to "Record this programme", "pin" to "Enter PIN", "first_run" to "Welcome",
            "add_playlist" to "Your login never leaves this device.", "followed" to "No followed shows",
            "reminders" to "No reminders", "exit" to "Exit the app?", "details_live" to "Start over",
            "rules" to "Rules apply from top to bottom.", "vod" to "need an Xtream Codes playlist",
        ).forEach { (name, text) ->
            app.newIntent(Intent().putExtra("open_screen", name))
            see(text)
        }
    }

    @Test
    fun aChannelLinkAndTheTuneExtraStartPlayback() {
        val app = synced()
        app.watch("Sport Arena", "Sport Arena HD")
        // The extra takes the last path segment of the channel link, which is a full id including
        // its source part.
        app.newIntent(Intent().putExtra("tune_channel_id", Uri.parse(link("News One")).lastPathSegment))
        playing("News One HD")
        // An id without its source part matches no channel.
        app.newIntent(Intent().putExtra("tune_channel_id", "plain"))
        // Waits with nothing expected, then checks that the player still shows News One HD: an
        // unmatched id leaves playback alone.
        compose.settle(1500)
        playing("News One HD")
    }

    @Test
    fun backWalksTheBackStackToTheExitConfirmation() {
        val app = synced()
        app.watch("News One", "News One HD")
        app.press(KeyEvent.KEYCODE_BACK)
        see("Movies & Series")
        compose.onNodeWithText("Now & Next").performClick()
        // Now & Next replaces the guide's buttons and lists channels such as Kids Zone.
        assertTrue(compose.runUntil { !compose.shows("Movies & Series") && compose.shows("Kids Zone") })
        app.press(KeyEvent.KEYCODE_BACK)
        see("Movies & Series")
        compose.onNodeWithText("Settings").performClick()
        see("Set up from phone")
        app.press(KeyEvent.KEYCODE_BACK)
        see("Movies & Series")
        app.press(KeyEvent.KEYCODE_BACK)
        // Back from the guide's home asks for confirmation instead of finishing straight away.
        see("Exit the app?")
        compose.onNodeWithText("Exit").performClick()
        // Confirming Exit finishes the activity.
        assertTrue(app.get().isFinishing)
    }

    @Test
    fun digitsTuneByNumberAfterThePauseOrOnOk() {
        val app = synced()
        // 1 then 0 shows the number as it is typed, then tunes channel 10 once input pauses.
        app.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0)
        see("10")
        playing("Sport Arena HD")
        app.press(KeyEvent.KEYCODE_BACK)
        see("Movies & Series")
        // OK commits the typed number before the focused programme can open its details.
        compose.onAllNodes(hasContentDescription(", Kids Zone, ", substring = true)).onFirst()
            .performSemanticsAction(SemanticsActions.RequestFocus)
        // 1 then OK tunes channel 1 at once, instead of opening the focused Kids Zone programme.
        app.press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_CENTER)
        playing("News One HD")
        app.press(KeyEvent.KEYCODE_BACK)
        see("Movies & Series")
    }

    @Test
    fun aRemappedButtonAndALongPressedOkRunTheirChosenActions() {
        // Red is mapped to Search and a long-pressed OK to Guide, both before launch.
        settings(AppSettings(remoteMapping = mapOf("Red" to RemoteAction.Search), longPressOkAction = RemoteAction.Guide))
        val app = synced()
        app.press(KeyEvent.KEYCODE_PROG_RED)
        see("Search the guide")
        app.watch("News One", "News One HD")
        val ok = KeyEvent.KEYCODE_DPAD_CENTER
        app.get().dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, ok, 0))
        // A down, then a repeat down at 500 ms with repeat count 1 and FLAG_LONG_PRESS, then an
        // up: the sequence Android sends for a held key.
        app.get().dispatchKeyEvent(KeyEvent(0, 500, KeyEvent.ACTION_DOWN, ok, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        app.get().dispatchKeyEvent(KeyEvent(0, 600, KeyEvent.ACTION_UP, ok, 0))
        // The Guide action opens the guide, where Kids Zone is listed.
        see("Kids Zone")
    }

    @Test
    fun aChannelThatFailsToTuneOffersTheChannelAfterIt() {
        // World News 24's stream is gone.
        val app = synced { it.replace("/hls/live/2/index.m3u8", "/hls/live/2/gone.m3u8") }
        // A working channel plays first, so the failed tune starts from inside the player.
        app.watch("News One", "News One HD")
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link("World News"))))
        see("Couldn't play World News 24")
        // Next channel tunes the channel after the failed one, Sport Arena HD.
        compose.onNodeWithText("Next channel").performClick()
        playing("Sport Arena HD")
        // Leaving the player with the remote's Back closes the failed tune's actions too.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link("World News"))))
        see("Couldn't play World News 24")
        app.press(KeyEvent.KEYCODE_BACK)
        see("Movies & Series")
        assertFalse(compose.shows("Couldn't play"))
    }

    @Test
    fun theChannelMenuRecordsAndLocksTheChannelBehindThePin() {
        // A PIN lock is set, and the app opens on its last channel.
        settings(AppSettings(parentalLock = ParentalLock.fromPin("1234"), openOn = OpenOn.LastChannel))
        val app = synced()
        app.watch("News One", "News One HD")
        app.press(KeyEvent.KEYCODE_BACK)
        // The channel row's menu button, described by number, name and "channel options".
        val menu = "1 News One HD, channel options"
        compose.onNodeWithContentDescription(menu).performClick()
        compose.onNodeWithText("Record").performClick()
        see("Record this programme")
        // Back through the dispatcher, as the system sends it, returns from the record screen to
        // the guide.
        app.get().onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithContentDescription(menu).performClick()
        compose.onNodeWithText("Lock channel").performClick()
        compose.onNodeWithContentDescription(menu).performClick()
        compose.onNodeWithText("Watch").performClick()
        // Watching a locked channel asks for the PIN first.
        see("Enter PIN")
        // Started again, the app opens on its last channel, now locked, only behind the PIN.
        app.pause().stop().destroy()
        // Taken out of launched so the teardown doesn't destroy it a second time.
        launched -= app
        launch()
        // The relaunch opens on News One HD, which is now locked.
        see("Enter PIN")
    }

    @Test
    fun updatingThePlaylistsTellsWhenTheSyncFailed() {
        val app = synced()
        app.newIntent(Intent().putExtra("open_screen", "settings"))
        // The playlist's file is gone.
        File(app.get().filesDir, "test.m3u").delete()
        compose.onNodeWithText("Update all").performClick()
        // Update all fails on the missing file, and the failure is reported on screen.
        see("Couldn't update the EPG")
    }

    @Test
    fun theWizardOpensFromTheRulesAndItsRulesCanBeDeletedOrUndone() {
        val app = synced()
        app.newIntent(Intent().putExtra("open_screen", "rules"))
        compose.onNodeWithText("Open EPG Wizard").performClick()
        see("Step 1 of")
        // Every proposal accepted, step by step, then applied: the rules it saved can be deleted (the guide re-syncs) or undone.
        while (!compose.shows("Apply changes")) {
            // Accepts every proposal on the current step. The count is taken once, and each Accept
            // is looked up again by index before it is clicked.
            compose.onAllNodesWithText("Accept").fetchSemanticsNodes().indices.forEach { compose.onAllNodesWithText("Accept")[it].performClick() }
            compose.onNodeWithText("Next").performClick()
            // Gives the next step time to render before its labels are read again.
            compose.settle(100)
        }
        compose.onNodeWithText("Apply changes").performClick()
        // The accepted proposals saved two rules.
        see("Saved 2 rule(s)")
        // Waits for the rules list to show its "v" buttons before pressing the first one.
        assertTrue(compose.runUntil { "v" in compose.screenText() })
        compose.onAllNodesWithText("v")[0].performClick()
        see("EPG updated")
        // The first message has to go before the next press, so the "EPG updated" seen after it is
        // a new one.
        assertTrue(compose.runUntil { !compose.shows("EPG updated") })
        compose.onAllNodesWithText("x")[0].performClick()
        see("EPG updated")
        // Undo removes what remains of the wizard's rules, leaving the list empty.
        compose.onNodeWithText("Undo last wizard").performClick()
        see("No rules yet")
    }

    @Test
    fun multiviewAddsATileForEachPickedChannelAndBackLeavesIt() {
        val app = synced()
        app.watch("News One", "News One HD")
        app.press(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Multiview ›").performClick()
        // Menu on the player opens Multiview, and settle gives the view time to open.
        compose.settle(300)
        // Each pick opens the channel picker with Menu, chooses a channel by name and waits for
        // the picker to close.
        fun pick(name: String) {
            app.press(KeyEvent.KEYCODE_MENU)
            see("Pick a channel")
            compose.onAllNodesWithText(name, substring = true).onFirst().performClick()
            assertTrue(compose.runUntil { !compose.shows("Pick a channel") })
        }
        pick("Kids Zone")
        pick("Film Classics")
        assertTrue(compose.runUntil { compose.shows("Kids Zone") && compose.shows("Film Classics") })
        app.press(KeyEvent.KEYCODE_MENU)
        see("Pick a channel")
        app.get().onBackPressedDispatcher.onBackPressed()
        // The first Back closes only the picker, and the tiles stay.
        assertTrue(compose.runUntil { !compose.shows("Pick a channel") && compose.shows("Kids Zone") })
        app.get().onBackPressedDispatcher.onBackPressed()
        // The second Back leaves multiview, taking its tiles with it.
        assertTrue(compose.runUntil { !compose.shows("Kids Zone") })
    }

    @Test
    fun aShowFollowedFromItsDetailsIsFlaggedInItsChannelsSchedule() {
        val app = synced()
        // Picks a News One HD programme that is live now, matched by two parts of its description.
        compose.onAllNodes(hasContentDescription(", News One HD, ", substring = true) and hasContentDescription(", live", substring = true))
            .onFirst().performClick()
        compose.onNodeWithText("Follow show").performClick()
        see("Following ")
        compose.onNodeWithText("Add to Favorites").performClick()
        see("Remove from Favorites")
        app.get().onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithContentDescription("1 News One HD, channel options").performClick()
        compose.onNodeWithText("Channel schedule").performClick()
        // The channel's schedule flags the followed show with "Following".
        assertTrue(compose.runUntil { "Following" in compose.screenText() })
    }

    @Test
    fun aFavoriteTeamAddedFromSportsMarksItsGameAndCanBeRemoved() {
        val app = synced()
        // The team is named after the game on now, so it is among the events whatever the hour.
        val live = compose.onAllNodes(hasContentDescription(", Sport Arena HD, ", substring = true) and hasContentDescription(", live", substring = true))
            .onFirst().fetchSemanticsNode().config[SemanticsProperties.ContentDescription].first()
        // The live programme's description starts with its title, and the first word of it is
        // taken as the team name.
        val team = live.substringBefore(' ')
        compose.onAllNodesWithText("Sports")[0].performClick()
        // Each game shows once, on the channel the guide shows (its SD variant is collapsed into it).
        see("Sport Arena HD")
        assertFalse(compose.shows("Sport Arena SD"))
        compose.onNodeWithText("Favorite teams").performClick()
        compose.onNodeWithText("Add a team").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(team)
        compose.onNodeWithText("Add").performClick()
        // The list is read again on the way back in, once the change is stored.
        fun reopen() {
            // Gives the change time to be stored before the Sports screen is left.
            compose.settle(500)
            app.get().onBackPressedDispatcher.onBackPressed()
            compose.onAllNodesWithText("Sports")[0].performClick()
        }
        reopen()
        // The team now shows on the Sports screen.
        assertTrue(compose.runUntil { team in compose.screenText() })
        compose.onNodeWithText("Favorite teams").performClick()
        compose.onNodeWithText("Remove $team").performClick()
        reopen()
        // After removal the team is gone from the reopened screen.
        assertTrue(compose.runUntil { team !in compose.screenText() })
    }

    @Test
    fun aPlaylistSentFromThePhoneIsAddedOrItsFaultShown() {
        val app = launch()
        val files = "http://127.0.0.1:${server.port}/files/"
        fun send(m3u: String) {
            // The welcome shows once the stored playlists are read (none).
            see("Set up from your phone")
            compose.onNodeWithText("Set up from your phone").performClick()
            assertTrue(compose.runUntil { compose.screenText().any { it.startsWith("http://") } })
            val page = URL(compose.screenText().first { it.startsWith("http://") }).openConnection() as HttpURLConnection
            page.requestMethod = "POST"
            page.doOutput = true
            // Posts a form the way the phone page would, with the playlist URL form-encoded.
            page.outputStream.use { it.write("type=m3u&m3u=${URLEncoder.encode(m3u, "UTF-8")}".toByteArray()) }
            // A 200 means only that the page accepted the form; the result of adding the playlist
            // shows on the TV.
            assertEquals(200, page.responseCode)
        }
        // The server has no such file, so adding fails and the screen reports it. Back leaves
        // before the second try.
        send(files + "missing.m3u")
        see("Couldn't reach that server")
        app.get().onBackPressedDispatcher.onBackPressed()
        send(files + "channels.m3u")
        see("Playlist added")
        see("World News 24")
    }

    @Test
    fun theCrashLogShowsTheLastCrash() {
        val app = launch()
        // Two entries, each a bracketed header line followed by an exception line and a stack
        // frame. Only the later entry should show.
        File(app.get().filesDir, "crash.log").writeText(
            "[2026-12-01 10:00:00 +0000]\njava.lang.IllegalStateException: first\n\tat a.B.c(B.kt:1)\n" +
                "[2026-12-02 10:00:00 +0000]\njava.lang.IllegalArgumentException: second\n\tat a.B.c(B.kt:2)\n",
        )
        // Reads the file written just before this call.
        app.get().openCrashLog()
        see("Last problem: java.lang.IllegalArgumentException: second")
    }

    @Test
    fun theSleepTimerExpiresOnTheClockTick() {
        val app = synced()
        app.watch("News One", "News One HD")
        app.press(KeyEvent.KEYCODE_MENU)
        // The first press turns the timer on at 15 minutes, and the next press moves it to 30.
        compose.onNodeWithText("Sleep timer: Off").performClick()
        see("Sleep timer: 15 min")
        // A second press moves on to the next choice.
        compose.onAllNodesWithText("Sleep timer:", substring = true)[0].performClick()
        see("Sleep timer: 30 min")
        // Moving the main looper's clock 31 minutes runs past the 30-minute timer. Playback stops
        // and the guide's buttons return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        see("Movies & Series")
    }

    @Test
    fun bootReArmsTheDvrAndOpensTheAppOnlyWhenStartOnBootIsSet() {
        val context = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With start on boot off, the broadcast starts no activity but still enqueues the
        // dvr-reschedule work.
        BootReceiver().onReceive(context, boot)
        assertNull(shadowOf(context).nextStartedActivity)
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("dvr-reschedule").get().isEmpty())
        context.getSharedPreferences("lot_settings", 0).edit()
            .putString("app_settings", SettingsCodec.encode(AppSettings(startOnBoot = true))).commit()
        // Once startOnBoot is stored, the same broadcast also starts MainActivity.
        BootReceiver().onReceive(context, boot)
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun backupThenRestoreReportsTheirCounts() {
        val app = synced()
        // The backup counts the one synced playlist, and restore then reports what it brought
        // back.
        app.get().backup()
        see("Backup saved: 1 playlist(s)")
        app.get().restore()
        see("Restored ")
    }
}
