package com.ralsavia.tv

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshotFlow
import androidx.media3.session.MediaSession
import com.ralsavia.core.data.BackupManager
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.SourceDraft
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.ingest.SettingsCodec
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.Recording
import com.ralsavia.core.testing.Fixtures
import com.ralsavia.feature.dvr.RecordingScheduler
import com.ralsavia.feature.onboarding.StorageRoots
import com.ralsavia.feature.player.ExternalPlayer
import com.ralsavia.feature.player.FrameRateMatcher
import com.ralsavia.feature.player.MultiviewController
import com.ralsavia.feature.player.PipHelper
import com.ralsavia.feature.player.PlayerEngine
import com.ralsavia.feature.player.TuneState
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The single TV activity. It builds the one [PlayerEngine] (and its media session) for the
 * app, owns the [AppState] state model, hands everything to the Compose UI, and implements
 * [ActivityActions] for the side effects the UI asks for.
 */
class MainActivity : ComponentActivity(), ActivityActions {

    private val scope = MainScope()
    private var engine: PlayerEngine? = null
    private var multiview: MultiviewController? = null
    private var mediaSession: MediaSession? = null
    private lateinit var graph: DataGraph
    private lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        graph = DataGraph.get(this)
        app = AppState(this, graph, scope, getSharedPreferences("lot_settings", MODE_PRIVATE))

        val eng = PlayerEngine(this, onTuneState = {
            app.onTuneState(it)
            if (it is TuneState.Playing && app.settings.autoFrameRate) {
                // Reads the field rather than the local so the callback can run before engine is
                // assigned; a Playing state reported during construction skips frame-rate
                // matching.
                engine?.let { e -> FrameRateMatcher.apply(this, e.player) }
            }
        }, initialSettings = app.settings)
        engine = eng
        // A MediaSession lets media keys drive the player. It is best-effort: if it can't be
        // built, playback goes on without it.
        mediaSession = runCatching { MediaSession.Builder(this, eng.player).build() }.getOrNull()
        multiview = MultiviewController(this)
        // Safe to assert: multiview was assigned on the line above.
        app.attach(eng, multiview!!)

        setContent {
            LotEpgTheme(app.settings.accent.name, app.settings.fontScale) {
                LotEpgApp(app, this@MainActivity)
            }
        }

        // Android 13+ needs POST_NOTIFICATIONS at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // A channel id passed as an extra, or a lotg://channel/<id> link, starts playback.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Screen jumps and the test playlist are honoured only in debuggable builds.
        intent?.getStringExtra("open_screen")?.let { screen ->
            if (isDebuggable()) openForCheck(screen)      // debug-only visual check hook
        }
        if (intent?.getBooleanExtra("test_playlist", false) == true && isDebuggable()) {
            addTestPlaylist()                              // debug-only setup hook
        }
        val id = intent?.getStringExtra("tune_channel_id")
            ?: intent?.data?.takeIf { it.scheme == "lotg" && it.host == "channel" }?.lastPathSegment
        if (id != null) scope.launch {
            // On a cold start the lineup is still loading from the database, so this waits (up to
            // 15 s) until it holds the channel.
            val cid = runCatching { ChannelId(id) }.getOrNull()
            withTimeoutOrNull(15_000) { snapshotFlow { app.channel(cid) }.filterNotNull().first() }
                ?.let { app.watch(it, SystemClock.uptimeMillis()) }
        }
    }

    // --- picture in picture / external player ---

    /** Auto-enter PiP as you press Home while watching, so playback keeps going. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only when the player screen is up and actually playing; a paused player is left as is.
        if (app.screen == Screen.Player && engine?.player?.isPlaying == true) enterPipQuietly()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        app.inPip = isInPictureInPictureMode
    }

    private fun enterPipQuietly(): Boolean {
        // Returns false without closing menus, so a refused request leaves the UI as it was.
        if (app.playing == null || app.sample) return false
        app.menuOpen = false; app.miniGuide = false; app.channelMenu = null
        // PiP shows whatever screen is current, so switch to the player before entering.
        if (app.screen != Screen.Player) app.go(Screen.Player)   // render the PiP-sized player
        return PipHelper.enter(this)
    }

    /** Explicit PiP request — tell the user why it can't be used instead of silently doing nothing. */
    override fun enterPip() {
        // Same test as enterPipQuietly, repeated here only to give a specific message.
        if (app.playing == null || app.sample) { app.say("Start a channel first, then use picture-in-picture"); return }
        if (!enterPipQuietly()) app.say("Picture-in-picture isn't available on this device")
    }

    /** Hand the current stream to another video app. */
    override fun openExternal() {
        val playUrl = app.currentUrl
            ?: run { app.say("Nothing is playing"); return }
        val chan = app.channel(app.playing)
        // Pause first so the stream doesn't keep playing here while the other app plays it.
        engine?.player?.pause()
        val ok = ExternalPlayer.open(this, playUrl, chan?.name ?: "Video", app.settings.externalPlayerPackage)
        if (!ok) app.say("No video player app found")
    }

    override fun playFile(recording: Recording) {
        app.playRecording(recording)
    }

    // --- lifecycle ---
    // Pause — but never tear down — the player when the activity leaves the foreground
    // (unless it is in picture-in-picture), and save VOD progress.
    override fun onStop() {
        super.onStop()
        // isInPictureInPictureMode needs API 24, so older devices always take the pause path.
        val inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode
        if (!inPip) {
            // Progress is saved before pausing, so it reflects the position playback reached.
            app.saveVodProgress()
            engine?.player?.pause()
        }
    }

    override fun onStart() {
        super.onStart()
        // Auto-resume only when we were in the full-screen player.
        if (app.screen == Screen.Player) engine?.player?.play()
    }

    override fun onDestroy() {
        // Cancel the scope first so a pending delayed tune or backup job can't run against a
        // player that is being released below.
        scope.cancel()
        multiview?.release()
        // The session was built on the engine's player, so it is released before that player.
        mediaSession?.release(); mediaSession = null
        engine?.release(); engine = null
        super.onDestroy()
    }

    // --- ActivityActions ---

    /**
     * Debug-only: add the test playlist from the app's files directory (with its programme
     * guide, if present) as a file source.
     */
    private fun addTestPlaylist() {
        val m3u = File(filesDir, "test.m3u")
        val xml = File(filesDir, "test.xml")
        // Without test.m3u nothing is added; test.xml is optional and only attached if it exists.
        if (!m3u.exists()) { app.say("No test playlist on this device"); return }
        app.addDraft(SourceDraft("m3u", "Test streams", "file://${m3u.absolutePath}",
            epgUrls = if (xml.exists()) listOf("file://${xml.absolutePath}") else emptyList()))
    }

    private fun isDebuggable(): Boolean = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Debug-only: jump straight to a named screen pre-populated with fixture data, so a
     * screen can be checked visually.
     */
    private fun openForCheck(name: String) {
        app.lookAround()
        val f = Fixtures
        fun details(airing: Airing) =
            Browse.details(f.harbourNews, airing, f.now, false)
        // Any unrecognised name opens the guide.
        app.screen = when (name) {
            "now_next" -> Screen.NowNext
            "search" -> Screen.Search
            "settings" -> Screen.Settings
            "sports" -> Screen.Sports
            "recordings" -> Screen.Recordings
            "schedule" -> Screen.ChannelSchedule(f.harbourNews.id)
            "record" -> Screen.Record(details(f.harbourTonight))
            "pin" -> Screen.Pin {}
            "first_run" -> Screen.FirstRun
            "add_playlist" -> Screen.AddPlaylist
            "followed" -> Screen.Followed
            "reminders" -> Screen.Reminders
            "vod" -> Screen.Vod
            "exit" -> Screen.ExitConfirm
            "details_live" -> Screen.Details(details(f.harbourTonight))
            "details_next" -> Screen.Details(details(f.weatherDesk))
            "rules" -> Screen.Rules
            else -> Screen.Guide
        }
    }

    override fun exit() { finish() }

    override fun storageRoots(): List<File> = StorageRoots.list(this)

    override fun freeBytes(): Long? =
        runCatching {
            // Falls back to internal storage when external storage is unavailable; any exception
            // yields null, meaning unknown.
            val dir = getExternalFilesDir(null) ?: filesDir
            dir.usableSpace
        }.getOrNull()

    override fun backup() {
        scope.launch {
            val file = BackupManager.defaultFile(this@MainActivity)
            // Any export failure becomes null and is reported as a failed backup.
            val summary = runCatching {
                graph.backupManager.export(file, SettingsCodec.encode(app.settings), false)
            }.getOrNull()
            app.say(
                if (summary != null)
                    "Backup saved: ${summary.sources} playlist(s), ${summary.rules} rule(s), ${summary.favorites} favorite(s)"
                else "Couldn't save the backup",
            )
        }
    }

    override fun restore() {
        scope.launch {
            val file = BackupManager.defaultFile(this@MainActivity)
            if (!file.exists()) {
                app.say("No backup found on this device")
                return@launch
            }
            val result = runCatching { graph.backupManager.import(file) }.getOrNull()
            if (result == null) {
                app.say("Couldn't read the backup")
                return@launch
            }
            // Settings are applied only when the backup carries them and they decode; otherwise
            // the current settings stay.
            result.settingsJson?.let { json -> SettingsCodec.decode(json)?.let { app.updateSettings(it) } }
            app.say("Restored ${result.sourcesAdded} playlist(s), ${result.rulesAdded} rule(s), ${result.favoritesAdded} favorite(s)")
            // Only newly added sources trigger a guide refresh; a restore that adds none skips it.
            if (result.sourcesAdded > 0) app.updateEpg(null)  // pull the restored sources' data in
        }
    }

    override fun checkForUpdate() {
        scope.launch {
            val current = runCatching {
                // versionName may be null; "0" is used then.
                packageManager.getPackageInfo(packageName, 0).versionName
            }.getOrNull() ?: "0"
            // A thrown error and a null result both end in the "latest version" message.
            val info = runCatching { graph.updateChecker.check(current) }.getOrNull()
            app.say(
                if (info != null) "Version ${info.latestVersion} is available"
                else "You have the latest version ($current)",
            )
        }
    }

    override fun openCrashLog() {
        val log = graph.crashLog.read()
        // Entries are appended as "[stamp]" then the trace, so the last one is shown: its first
        // non-blank line after the stamp (the exception), cut to 120 characters.
        val last = log?.lines()?.let { lines -> lines.drop(lines.indexOfLast { it.startsWith("[") } + 1) }?.firstOrNull { it.isNotBlank() }
        app.say(if (log.isNullOrBlank()) "No problems recorded" else "Last problem: ${last.orEmpty().take(120)}")
    }

    private fun exactAlarmsAllowed(): Boolean = RecordingScheduler.canScheduleExact(this)
}
