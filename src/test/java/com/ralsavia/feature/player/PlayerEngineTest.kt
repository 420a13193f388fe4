package com.ralsavia.feature.player

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.Player
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.ChannelId
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerEngineTest {
    /**
     * Serves a 60 s WAV, a 2 s WAV and a one-second MP4; any other path, such as /gone.ts, gets a
     * 404, which is how the tests make a dead channel.
     */
    private val server = Loopback(mapOf("/a.wav" to wav(60), "/b.wav" to wav(2), "/av.mp4" to mp4()))
    private val states = mutableListOf<TuneState>()
    /**
     * Lazy, so a test's settings or decoders can be installed first; tearDown's release() creates
     * it for the tests that never touch it.
     */
    private val engine by lazy { PlayerEngine(RuntimeEnvironment.getApplication(), { states += it }, AppSettings()) }
    @get:Rule val compose = createEmptyComposeRule()
    private val a = ChannelId("m3u:a")
    private val b = ChannelId("m3u:b")

    @After fun tearDown() {
        engine.release()
        server.close()
        // Lets Compose send the snapshot changes (multiview's tiles) before the looper is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Tunes and then waits until the channel is in Playing.
     */
    private fun play(id: ChannelId, path: String) {
        engine.tune(id, server.url(path))
        settled(id)
    }

    /**
     * Waits only until the state leaves Tuning, so a Failed state shows up as an assertion error
     * rather than a 20 s timeout.
     */
    private fun settled(id: ChannelId) {
        runUntil { states.last() !is TuneState.Tuning }
        assertEquals(TuneState.Playing(id), states.last())
    }

    /**
     * With nothing playing, a failed tune has no stillPlaying channel; once a is playing, a failed
     * tune to b reports a as stillPlaying, keeps a in the arbiter and puts a's URL back on the
     * player.
     */
    @Test fun tuneGoesTuningThenPlayingAndADeadUrlFailsWithThePreviousChannelKept() {
        engine.tune(b, server.url("/gone.ts"))
        runUntil { states.last() is TuneState.Failed }
        assertEquals(null, (states.last() as TuneState.Failed).stillPlaying)
        // Cleared so the next check sees only the states of a's tune: exactly Tuning then Playing.
        states.clear()

        play(a, "/a.wav")
        assertEquals(listOf(TuneState.Tuning(a), TuneState.Playing(a)), states)

        engine.tune(b, server.url("/gone.ts"))
        runUntil { states.last() is TuneState.Failed }
        val failed = states.last() as TuneState.Failed
        assertEquals(b to a, failed.channelId to failed.stillPlaying)
        assertEquals(a, engine.arbiter.playing)
        // The channel that was playing is put back on the player.
        assertEquals(server.url("/a.wav"), engine.player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test fun anHlsLiveChannelPlays() {
        val hls = StandInServer.start()
        try {
            engine.tune(a, "http://127.0.0.1:${hls.port}/hls/live/2/index.m3u8")
            settled(a)
        } finally {
            hls.stop()
        }
    }

    @Test fun statsDescribeThePlayingStream() {
        // Null before anything is tuned; a.wav is mono PCM with no video track, hence a null video
        // format and "audio/raw 1 ch".
        assertEquals(null, engine.stats())
        play(a, "/a.wav")
        val stats = engine.stats()!!
        assertEquals(null to "audio/raw 1 ch", stats.videoFormat to stats.audio)
    }

    /**
     * a, then b, play, and then a tune back to a fails: the last channel stays a, the one playing
     * before b, the last tune that worked.
     */
    @Test fun theLastChannelIsTheOnePlayingBeforeTheLastTuneThatWorked() {
        assertEquals(null, engine.arbiter.lastChannel())
        play(a, "/a.wav")
        play(b, "/b.wav")
        engine.tune(a, server.url("/gone.ts"))
        runUntil { states.last() is TuneState.Failed }
        assertEquals(a, engine.arbiter.lastChannel())
    }

    /**
     * Catch-up starts 1,000 ms into the served WAV; the recording starts 1,500 ms into a 2 s local
     * file opened through a file URI.
     */
    @Test fun catchupAndARecordingFilePlayFromTheirPosition() {
        engine.playCatchup(a, server.url("/a.wav"), 1_000L, null)
        settled(a)
        assertTrue(engine.player.currentPosition >= 1_000L)

        val rec = ChannelId("rec:7")
        val file = File.createTempFile("rec", ".wav").apply { writeBytes(wav(2)) }
        engine.playCatchup(rec, Uri.fromFile(file).toString(), 1_500L, null)
        settled(rec)
        assertTrue(engine.player.currentPosition >= 1_500L)
    }

    /**
     * After the pause, a seek to 1,500 ms; goLive must resume play and move to a position before
     * that seek.
     */
    @Test fun pauseLiveHoldsThePictureAndGoLiveReturnsToTheDefaultPosition() {
        play(a, "/a.wav")
        assertTrue(engine.canPauseLive)
        engine.togglePauseLive()
        assertFalse(engine.player.playWhenReady)
        engine.player.seekTo(1_500L)
        engine.goLive()
        assertTrue(engine.player.playWhenReady)
        assertTrue(engine.player.currentPosition < 1_500L)
    }

    /**
     * av.mp4 carries an English tx3g track, so subtitles on with "en" selects text after tuning.
     * Each round toggles, stores the reported state and applies the settings again, checking the
     * text type stays in the state the toggle set: first off, then on.
     */
    @Test fun captionsToggleFlipsTheSubtitleAndTheStoredSettingDoesNotUndoIt() {
        installVideoDecoder()
        // As AppState does: settings applied on attach, and the state a toggle reports stored.
        var settings = AppSettings(subtitlesOn = true, preferredSubtitleLanguage = "en")
        engine.applyPlayback(settings)
        engine.tune(a, server.url("/av.mp4"))
        val textOn = { engine.player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        runUntil(textOn)
        for (on in listOf(false, true)) {
            // toggleCaptions returns the new state, expected false on the first round and true on
            // the second.
            assertEquals(on, engine.toggleCaptions(settings.captionLanguage))
            settings = settings.copy(captionsOn = on)
            engine.applyPlayback(settings)
            assertEquals(!on, C.TRACK_TYPE_TEXT in engine.player.trackSelectionParameters.disabledTrackTypes)
            runUntil { textOn() == on }
        }
    }

    /**
     * The test MP4 runs at 25 fps; of the offered 60, 50 and 24 Hz modes at the display's own
     * size, the expected pick is mode 2, 50 Hz, twice the stream rate.
     */
    @Test fun frameRateMatchingPicksTheDisplayModeForTheStreamRate() {
        installVideoDecoder()
        // Gives the activity a display context, as on a device.
        System.setProperty("robolectric.createActivityContexts", "true")
        val activity = try {
            Robolectric.buildActivity(Activity::class.java).setup().get()
        } finally {
            System.clearProperty("robolectric.createActivityContexts")
        }
        val size = activity.display.mode
        val mode = { id: Int, hz: Float ->
            ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(size.physicalWidth).setHeight(size.physicalHeight).setRefreshRate(hz).build()
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(1, 60f), mode(2, 50f), mode(3, 24f))
        engine.tune(a, server.url("/av.mp4"))
        runUntil { engine.player.videoFormat != null }
        assertTrue(FrameRateMatcher.apply(activity, engine.player))
        assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    }

    /**
     * Four tiles are accepted and a fifth is refused; only the first tile starts with volume 1,
     * and focus(2) moves it to the third tile.
     */
    @Test fun multiviewTakesFourTilesMovesAudioWithFocusAndRefusesAFifth() {
        val mv = MultiviewController(RuntimeEnvironment.getApplication())
        repeat(4) { assertTrue(mv.add(ChannelId("m3u:$it"), server.url("/a.wav"))) }
        assertFalse(mv.add(ChannelId("m3u:5"), server.url("/b.wav")))
        assertEquals(listOf(1f, 0f, 0f, 0f), mv.entries.map { it.player.volume })
        mv.focus(2)
        assertEquals(listOf(0f, 0f, 1f, 0f), mv.entries.map { it.player.volume })
        // Waits until every tile is ready or past it before releasing all four players.
        runUntil { mv.entries.all { it.player.playbackState >= Player.STATE_READY } }
        mv.release()
    }

    @Test fun trackPickerListsTheStreamsTracksAndSelectsOne() {
        installVideoDecoder()
        engine.tune(a, server.url("/av.mp4"))
        // Four groups: the video track, English and French audio and the English subtitle.
        runUntil { engine.player.currentTracks.groups.size == 4 }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { screen ->
            screen.get().setContent { LotEpgTheme { TrackPicker(engine.player) } }
            compose.onNodeWithText("English, 1 ch").assertIsDisplayed()
            // The file stores the French track's language as "fra", and the selected group's
            // format reports it as "fr".
            compose.onNodeWithText("French, 1 ch").performClick()
            runUntil {
                engine.player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).language == "fr" }
            }
            // This "English" entry without a channel count is the subtitle track, and clicking it
            // must turn text selection on.
            compose.onNodeWithText("English").performClick()
            runUntil { engine.player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
        }
    }
}
