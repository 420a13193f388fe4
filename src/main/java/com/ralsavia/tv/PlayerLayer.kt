/*
 * Draws the player screen as layers stacked in one black Box, all read from the shared AppState:
 * the video surface first, then, when chrome is on, a focus parking target, either a catch-up
 * transport or a timed live channel banner, a captions toast, an optional stats overlay, the
 * mini-guide and the options menu. PlayerMenu is the options panel, with a nested
 * audio-and-subtitles page chosen by local state; Back on key-up leaves that page first, then
 * closes the menu. MultiviewLayer draws the multiview grid held in app.multiview, plus a channel
 * picker whose choice resolves a stream URL on a coroutine before replacing or adding a tile.
 * leaveMultiview releases the grid, resumes the single player and navigates back. Focus moves
 * through LaunchedEffects keyed on open/closed flags, so closing a panel hands focus back to a
 * parking target or to the grid.
 */
package com.ralsavia.tv

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.TimeLabels
import com.ralsavia.feature.guide.NowNextList
import com.ralsavia.feature.player.BannerInfo
import com.ralsavia.feature.player.CaptionsToast
import com.ralsavia.feature.player.ChannelBanner
import com.ralsavia.feature.player.LotRow
import com.ralsavia.feature.player.MiniGuide
import com.ralsavia.feature.player.MultiviewScreen
import com.ralsavia.feature.player.MultiviewTile
import com.ralsavia.feature.player.StatsOverlay
import com.ralsavia.feature.player.TrackPicker
import com.ralsavia.feature.player.TransportOverlay
import com.ralsavia.feature.player.TuneState
import com.ralsavia.feature.player.VideoSurface
import kotlinx.coroutines.launch

@Composable
fun PlayerLayer(
    app: AppState,
    actions: ActivityActions,
    /** Full player chrome (player screen). `false` shows the bare video. */
    chrome: Boolean = true,
) {
    // Box children draw in declaration order, so the video comes first and every overlay below
    // paints over it.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The video is hidden only when sample is set and no VOD is playing; otherwise it shows
        // when an ExoPlayer exists, using the resize mode from settings, and a null player leaves
        // just the black background.
        if (!(app.sample && app.vodNowPlaying == null)) {
            app.exoPlayer?.let { VideoSurface(it, resizeMode = app.settings.resizeMode) }
        }
        if (chrome) {
            // Parking focus target, so focus has somewhere to go while no
            // panel is open.
            val parking = remember { FocusRequester() }
            // An empty focusable box that draws nothing and only exists to hold focus.
            Box(
                Modifier
                    .focusRequester(parking)
                    .focusable(),
            )

            // Re-park focus whenever the menu, mini-guide and catch-up
            // transport are all closed.
            val menuOpen = app.menuOpen
            val miniGuide = app.miniGuide
            val catchupPlaying = app.catchupPlaying
            // Keyed on the three flags, so it reruns whenever any of them changes; the body
            // rereads them from app, and runCatching swallows a failing requestFocus, such as when
            // the requester is not attached yet.
            LaunchedEffect(menuOpen, miniGuide, catchupPlaying) {
                if (!app.menuOpen && !app.miniGuide && !app.catchupPlaying) {
                    runCatching { parking.requestFocus() }
                }
            }

            // Uptime millis, compared with app.bannerUntil below, so that deadline is read as a
            // value on the same uptime clock.
            val now = SystemClock.uptimeMillis()
            // Read so the transport and the banner recompose on each clock tick.
            app.now
            val exo = app.exoPlayer

            // Catch-up transport.
            if (app.catchupPlaying && exo != null) {
                // Position and pause state are read straight from the player during composition,
                // so the overlay only advances when a recomposition happens, which the app.now
                // read above provides. Duration is clamped to 0 because ExoPlayer reports a
                // negative value while the duration is unknown. The title falls back from the VOD
                // title to the playing channel's name.
                TransportOverlay(
                    positionMs = exo.currentPosition,
                    durationMs = exo.duration.coerceAtLeast(0L),
                    isLive = false,
                    onSeek = remember(exo) { { to: Long -> exo.seekTo(to) } },
                    modifier = Modifier.align(Alignment.BottomCenter),
                    title = app.vodNowPlaying?.second ?: app.channel(app.playing)?.name,
                    paused = !exo.isPlaying,
                    onTogglePause = remember(exo) {
                        { if (exo.isPlaying) exo.pause() else exo.play() }
                    },
                )
            } else {
                // Live channel banner, naming the channel being tuned as soon as the tune starts.
                app.channel((app.tune as? TuneState.Tuning)?.channelId ?: app.playing)?.let { ch ->
                    if (now < app.bannerUntil) {
                        // A channel with no schedule entry gets an empty list, so row.now and
                        // row.next come back null and the title, times and next fields of the
                        // banner are null too.
                        val row = Browse.nowNext(ch, app.schedules[ch.id] ?: emptyList(), app.clock)
                        // nowTimes joins the start and end clock labels with an en dash in the
                        // display zone; catchup is true whenever the channel carries any catch-up
                        // config.
                        val info = BannerInfo(
                            number = ch.displayNumber,
                            name = ch.name,
                            nowTitle = row.now?.title,
                            nowTimes = row.now?.let {
                                "${TimeLabels.clock(it.start, app.displayZone)} – ${TimeLabels.clock(it.end, app.displayZone)}"
                            },
                            progress = row.progress,
                            nextTitle = row.next?.title,
                            nextTime = row.next?.let { TimeLabels.clock(it.start, app.displayZone) },
                            catchup = ch.catchup != null,
                        )
                        ChannelBanner(
                            info = info,
                            modifier = Modifier.align(Alignment.BottomCenter),
                            codecLine = app.stats()?.let {
                                // Only the non-null parts are joined with " · ": a video format
                                // with no audio gives just the format, and with both null the
                                // empty string becomes null, so the banner gets no codec line.
                                listOfNotNull(it.videoFormat, it.audio).joinToString(" · ").ifEmpty { null }
                            },
                            audioDescribed = app.describedAudio,
                        )
                    }
                }
            }

            // Caption toast (top).
            CaptionsToast(
                event = app.captionsEvent,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp),
            )

            // Stats overlay (top-right).
            if (app.settings.showStatsOverlay) {
                // A null stats() hides the overlay even when the setting is on.
                app.stats()?.let {
                    // Read so the overlay recomposes on each clock tick.
                    app.now
                    StatsOverlay(it, Modifier.align(Alignment.TopEnd).padding(LotSpace.safe))
                }
            }

            // Mini-guide (right).
            if (app.miniGuide) {
                // Builds a now/next row for every visible channel on each recomposition while the
                // guide is open.
                val rows = app.visibleChannels.map { ch ->
                    Browse.nowNext(ch, app.schedules[ch.id] ?: emptyList(), app.clock)
                }
                MiniGuide(
                    rows = rows,
                    zone = app.displayZone,
                    playing = app.playing,
                    onSelect = remember(app) {
                        { row ->
                            app.miniGuide = false
                            // The guide is closed before this, and the tune itself runs inside the
                            // block passed to app.guarded, stamped with the press time on the
                            // uptime clock.
                            app.guarded(row.channel) {
                                app.tune(row.channel, SystemClock.uptimeMillis())
                            }
                        }
                    },
                    onDismiss = remember(app) { { app.miniGuide = false } },
                    modifier = Modifier.align(Alignment.CenterEnd).padding(LotSpace.safe),
                )
            }

            // Options menu.
            if (app.menuOpen) {
                PlayerMenu(
                    app = app, actions = actions,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(LotSpace.safe),
                )
            }
        }
    }
}

/**
 * The OK/menu options panel. Lists player options, dives into the
 * [TrackPicker], closes on Back.
 */
@Composable
private fun PlayerMenu(app: AppState, actions: ActivityActions, modifier: Modifier) {
    // Picks which page the panel shows; it is local, so the menu opens on the Options page each
    // time it enters composition.
    var tracks by remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    // The first requester is attached to whichever page's top row is showing, and keying on tracks
    // refocuses that row on every page switch as well as on first open.
    LaunchedEffect(tracks) { runCatching { first.requestFocus() } }
    GlassPanel(
        modifier.width(400.dp).fillMaxHeight().onPreviewKeyEvent(remember(app) {
            { e ->
                if (e.key == Key.Back || e.key == Key.Escape) {
                    // Back and Escape are consumed on both key-down and key-up so nothing else
                    // handles them, but the action runs only on key-up, so one press acts once: it
                    // leaves the track page if open, else closes the menu.
                    if (e.type == KeyEventType.KeyUp) {
                        if (tracks) tracks = false else app.menuOpen = false
                    }
                    true
                } else false
            }
        }),
        padding = LotSpace.l,
    ) {
        if (tracks) {
            Text("Audio and subtitles", color = LotSurface.textPrimary, style = LotType.headline, modifier = Modifier.padding(horizontal = LotSpace.s))
            LotRow(onClick = { tracks = false }, modifier = Modifier.focusRequester(first)) { Text("← Back", style = LotType.bodyStrong) }
            // The track picker appears only while a player exists; otherwise the page shows just
            // its heading and Back row.
            app.exoPlayer?.let { TrackPicker(it) }
        } else {
            Text("Options", color = LotSurface.textPrimary, style = LotType.headline, modifier = Modifier.padding(horizontal = LotSpace.s))
            Column(
                verticalArrangement = Arrangement.spacedBy(LotSpace.s),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                LotRow(onClick = { tracks = true }, modifier = Modifier.focusRequester(first)) { Text("Audio and subtitles ›", style = LotType.bodyStrong) }
                // Sleep timer cycle.
                val choices = listOf(0) + AppSettings.SLEEP_CHOICES
                // choices is rebuilt each recomposition, but remember compares keys by equality,
                // so an equal list keeps the same lambda.
                val onSleep = remember(app, choices) {
                    {
                        // Remaining minutes are rounded up, so a timer just set counts as its own
                        // choice: with 14.9 min left of 15, cur is 15 and the next press gives 30.
                        val cur = app.sleepTimer?.let { ((it.remaining(System.currentTimeMillis()) + 59_999) / 60000).toInt() } ?: 0
                        // Takes the first choice larger than the current minutes; once cur is at
                        // or past the last choice nothing is larger and the timer drops to 0,
                        // which is Off.
                        app.startSleepTimer(choices.firstOrNull { it > cur } ?: 0)
                    }
                }
                LotRow(onClick = onSleep) {
                    // The label rounds down where the cycle rounds up: with 14.9 minutes left it
                    // shows 14 min while cur is 15.
                    val label = app.sleepTimer?.let { "Sleep timer: ${it.remaining(System.currentTimeMillis()) / 60000} min" } ?: "Sleep timer: Off"
                    Text(label, style = LotType.bodyStrong)
                }
                // Pause and Go live rows only appear for live playback that can be paused, never
                // during catch-up.
                if (!app.catchupPlaying && app.canPauseLive) {
                    val onPause = remember(app) {
                        { app.togglePauseLive(); app.menuOpen = false }
                    }
                    LotRow(onClick = onPause) {
                        Text("Pause live", style = LotType.bodyStrong)
                    }
                    // A paused stream can jump back to the live edge.
                    if (app.exoPlayer?.playWhenReady == false) {
                        LotRow(onClick = remember(app) { { app.goLive(); app.menuOpen = false } }) { Text("Go live", style = LotType.bodyStrong) }
                    }
                }
                // Captions toggle.
                val onCaptions = remember(app) { { app.toggleCaptions() } }
                LotRow(onClick = onCaptions) {
                    Text(
                        if (app.settings.captionsOn) "Captions: On" else "Captions: Off",
                        style = LotType.bodyStrong,
                    )
                }
                // Open the multiview grid from the player.
                val onMultiview = remember(app) { { app.menuOpen = false; openMultiview(app) } }
                LotRow(onClick = onMultiview) { Text("Multiview ›", style = LotType.bodyStrong) }
                // Picture in picture.
                val onPip = remember(app, actions) { { app.menuOpen = false; actions.enterPip() } }
                LotRow(onClick = onPip) { Text("Picture in picture ›", style = LotType.bodyStrong) }
                // Hand off to an external player.
                val onExternal = remember(app, actions) { { app.menuOpen = false; actions.openExternal() } }
                LotRow(onClick = onExternal) { Text("Open in external player ›", style = LotType.bodyStrong) }
                // The favorites row appears only when the playing channel resolves; isFav is
                // passed as the current state, and keying remember on it rebuilds the lambda when
                // membership flips.
                app.channel(app.playing)?.let { ch ->
                    val isFav = ch.id in app.favorites
                    val toggle = remember(app, ch, isFav) { { app.toggleFavorite(ch.id, isFav) } }
                    LotRow(onClick = toggle) { Text(if (isFav) "Remove from Favorites" else "Add to Favorites", style = LotType.bodyStrong) }
                }
            }
        }
    }
}

/**
 * The multiview grid layer, shown while [AppState.multiview] is set.
 */
@Composable
fun MultiviewLayer(app: AppState) {
    // Draws nothing while no multiview is set.
    val mv = app.multiview ?: return
    // Resolve each tile's channel name and current title.
    val tiles = mv.entries.map { entry ->
        val channel = app.channel(entry.channelId)
        // A tile whose channel no longer resolves shows "Channel" with no title.
        MultiviewTile(
            channelName = channel?.name ?: "Channel",
            nowTitle = channel?.let { Browse.nowNext(it, app.schedules[it.id] ?: emptyList(), app.clock).now?.title },
        )
    }
    // Coroutines launched from the picker belong to this layer's composition and are cancelled
    // when it leaves.
    val scope = rememberCoroutineScope()
    // Focus goes back to the grid whenever the picker closes, so the grid's keys work again.
    val grid = remember { FocusRequester() }
    // Keyed on pickTile, so it runs each time the picker opens or closes but requests focus only
    // when it closes.
    LaunchedEffect(app.pickTile) { if (app.pickTile == null) runCatching { grid.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        MultiviewScreen(
            modifier = Modifier.focusRequester(grid),
            controller = mv,
            tiles = tiles,
            onPickChannel = remember(app) { { idx: Int -> app.pickTile = idx } },
            onExit = remember(app) { { leaveMultiview(app) } },
            // Enter on a tile tunes to it, full-screen.
            onFullscreen = remember(mv, app) {
                { idx: Int ->
                    val ch = mv.entries.getOrNull(idx)?.channelId?.let(app::channel)
                    // The tile's channel is looked up before the grid is released, and the grid is
                    // released whether or not that lookup succeeded.
                    mv.release()
                    if (ch != null) app.tune(ch, SystemClock.uptimeMillis())
                    // The screen switches to the player even if the tile's channel no longer
                    // resolves; back to the player multiview was opened from, else to a new one.
                    if (!app.back() || app.screen != Screen.Player) app.go(Screen.Player)
                }
            },
        )
        // Channel picker for the focused tile.
        app.pickTile?.let { tileIdx ->
            GlassPanel(
                Modifier.align(Alignment.CenterEnd).padding(LotSpace.safe).width(520.dp).fillMaxHeight(),
                padding = LotSpace.l,
            ) {
                Text("Pick a channel", color = LotSurface.textPrimary, style = LotType.headline)
                // The picker lists every visible channel with its current now/next row.
                val rows = app.visibleChannels.map { ch ->
                    Browse.nowNext(ch, app.schedules[ch.id] ?: emptyList(), app.clock)
                }
                NowNextList(
                    rows = rows,
                    zone = app.displayZone,
                    onSelect = remember(app, tileIdx, mv) {
                        { row ->
                            // As on the main player, a locked channel asks for the PIN and a portal's
                            // placeholder link is resolved first.
                            app.snapshot?.streamUrls?.get(row.channel.id)?.let { raw ->
                                app.guarded(row.channel) {
                                    // The URL is resolved on the layer's scope; any failure shows
                                    // a message and returns without touching the grid.
                                    scope.launch {
                                        val url = runCatching { app.graph.playUrlResolver.resolvePlayUrl(AppState.sourceOf(row.channel.id), raw) }
                                            .getOrElse { app.say("Couldn't get a link for this channel"); return@launch }
                                        // An index inside the current entries replaces that tile;
                                        // any other index adds a new one, and a refused add shows
                                        // the limit message.
                                        if (tileIdx < mv.entries.size) mv.replace(tileIdx, row.channel.id, url)
                                        else if (!mv.add(row.channel.id, url))
                                            app.say("Multiview shows up to 4 channels")
                                    }
                                }
                            }
                            // The picker closes at once, before the launched resolve finishes, and
                            // also when the channel has no stream URL in the snapshot, in which
                            // case nothing else happens.
                            app.pickTile = null
                        }
                    },
                )
            }
        }
    }
}

/** Leaves the multiview grid, as its own Back and the app's Back do. */
fun leaveMultiview(app: AppState) {
    // Release the grid's decoders first, then hand the
    // single player back.
    app.multiview?.release()
    // Resumes the single player once the grid's decoders are released, then navigates back.
    app.exoPlayer?.play()
    app.back()
}
