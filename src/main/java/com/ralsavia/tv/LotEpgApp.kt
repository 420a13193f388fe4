/*
 * Composes the TV app's root. Three long-running effects feed AppState: the playlist sources, a
 * guide snapshot window from one day back to seven days ahead, and a one-second tick. AppScreen
 * then picks the composable for app.screen. Remote keys reach a focusable root Box. A preview
 * handler first claims OK for typed digits and long presses. Keys no focused control took go to
 * onKey, and Back goes to onBack; both change AppState and so what is shown. The tune-failed
 * actions, channel menu, busy line, typed digits and toasts are layered over the screen. The
 * helpers below build Details and Record screens from airings, run remapped remote actions, open
 * multiview and add a playlist sent from a phone.
 */
package com.ralsavia.tv

import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.tv.material3.Text
import com.ralsavia.core.data.RuleEntity
import com.ralsavia.core.data.SourceDraft
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.ContinueItem
import com.ralsavia.core.ingest.ResumePoint
import com.ralsavia.core.ingest.SeriesInfo
import com.ralsavia.core.ingest.VodBrowser
import com.ralsavia.core.ingest.VodInfo
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelFilter
import com.ralsavia.core.model.DetailAction
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.ProgrammeDetails
import com.ralsavia.core.model.RemoteAction
import com.ralsavia.core.model.SportsView
import com.ralsavia.core.model.TimeLabels
import com.ralsavia.core.model.Watchlist
import com.ralsavia.core.pairing.LanAddress
import com.ralsavia.core.pairing.PairingServer
import com.ralsavia.core.pairing.PairingSource
import com.ralsavia.core.pairing.PairingSubmission
import com.ralsavia.core.pairing.QrEncoder
import com.ralsavia.feature.channels.ChannelsHost
import com.ralsavia.feature.channels.MenuDialog
import com.ralsavia.feature.channels.MenuItem
import com.ralsavia.feature.channels.TextPromptDialog
import com.ralsavia.feature.channels.PlaylistEditHost
import com.ralsavia.feature.dvr.DvrActions
import com.ralsavia.feature.dvr.DvrStorage
import com.ralsavia.feature.dvr.FollowedShowsScreen
import com.ralsavia.feature.dvr.RecordDialog
import com.ralsavia.feature.dvr.RecordingScheduler
import com.ralsavia.feature.dvr.RecordingsScreen
import com.ralsavia.feature.dvr.RemindersScreen
import com.ralsavia.feature.guide.ChannelMenu
import com.ralsavia.feature.guide.ChannelScheduleScreen
import com.ralsavia.feature.guide.FilterChips
import com.ralsavia.feature.guide.GuideCell
import com.ralsavia.feature.guide.GuideHero
import com.ralsavia.feature.guide.GuideScreen
import com.ralsavia.feature.guide.NowNextList
import com.ralsavia.feature.guide.ProgrammeDetailsPanel
import com.ralsavia.feature.guide.SearchScreen
import com.ralsavia.feature.guide.SportsScreen
import com.ralsavia.feature.onboarding.AddPlaylistScreen
import com.ralsavia.feature.onboarding.FirstRunScreen
import com.ralsavia.feature.onboarding.PhoneSetupScreen
import com.ralsavia.feature.player.ExitConfirm
import com.ralsavia.feature.player.GlassToast
import com.ralsavia.feature.player.GuidePreview
import com.ralsavia.feature.player.TuneFailedActions
import com.ralsavia.feature.player.TuneState
import com.ralsavia.feature.settings.PinPad
import com.ralsavia.feature.settings.PlaylistRow
import com.ralsavia.feature.settings.RulesScreen
import com.ralsavia.feature.settings.SettingsScreen
import com.ralsavia.feature.vod.MovieDetailsScreen
import com.ralsavia.feature.vod.SeriesDetailsScreen
import com.ralsavia.feature.vod.VodHomeScreen
import com.ralsavia.feature.wizard.EpgWizardScreen
import com.ralsavia.feature.wizard.WizardUiState
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app's root: feeds [AppState] from the guide store, the playlists and a one-second clock,
 * shows the current [Screen] with the feature package's screen for it, lays the toasts, the busy
 * line, the typed digits, the tune-failed actions and the channel menu over it, and hands the
 * remote's keys to [AppState].
 */
@Composable
fun LotEpgApp(app: AppState, actions: ActivityActions) {
    val graph = app.graph
    val scope = rememberCoroutineScope()
    // Keyed on app, so a new AppState restarts the collection. PlaylistCollector is handed the app
    // to write into.
    LaunchedEffect(app) { graph.sourceRepository.observeSources().collect(PlaylistCollector(app)) }
    LaunchedEffect(app) {
        // The window is fixed when the effect starts, from one day before start to seven days
        // after, and does not move with the clock.
        val start = Instant.now()
        app.store.observe(start.minus(Duration.ofDays(1)), start.plus(Duration.ofDays(7))).collect(SnapshotCollector(app))
    }
    LaunchedEffect(app) {
        // Ticks once a second while composed. It updates now, then feeds the sleep timer
        // wall-clock millis and the number entry uptime millis, the same clock the key handlers
        // pass for digits.
        while (true) {
            app.now = Instant.now()
            app.tickSleep(System.currentTimeMillis())
            app.tickNumberEntry(SystemClock.uptimeMillis())
            delay(1000)
        }
    }
    // System Back from the activity goes through the same onBack as the remote's Back below.
    BackHandler { onBack(app, actions) }
    val root = remember { FocusRequester() }
    // The root box takes focus once at start so its key handlers receive keys. runCatching covers
    // a requester that isn't attached yet.
    LaunchedEffect(Unit) { runCatching { root.requestFocus() } }
    // OK commits typed digits, and a long-pressed OK runs its chosen action, before any focused control sees
    // it; the rest of that press, up to its release, goes nowhere.
    var okHeld by remember { mutableStateOf(false) }
    // Returns true to consume the key. The okHeld check comes before the others, so the repeats
    // and release of a press already used are swallowed. Digits are checked before the long-press
    // action, so OK always commits typed digits first. For example, with "12" typed, the OK down
    // calls commitNumber and sets okHeld. The repeat downs then return true, and the up both
    // returns true and clears okHeld.
    val okKey = { e: KeyEvent ->
        val action = app.settings.longPressOkAction
        when {
            e.key != Key.DirectionCenter && e.key != Key.Enter -> false
            // While held, every event of the press is consumed. The KeyUp makes okHeld false,
            // which ends the capture.
            okHeld -> { okHeld = e.type != KeyEventType.KeyUp; true }
            e.type == KeyEventType.KeyDown && app.typedDigits.isNotEmpty() -> { okHeld = true; app.commitNumber(SystemClock.uptimeMillis()); true }
            // With no long-press action set, OK passes on to the focused control and then to
            // onKey.
            action == RemoteAction.None -> false
            // isLongPress is set on a repeat down event once the platform counts the press as
            // long. The first down returns false, so a short press still reaches the focused
            // control. The channel menu's panel is closed before the action runs.
            e.type == KeyEventType.KeyDown && e.nativeKeyEvent.isLongPress -> { okHeld = true; app.menuOpen = false; onRemoteAction(app, action); true }
            else -> false
        }
    }
    // Keys other than Back act on their down event only, and only when onKey claims them.
    Box(
        Modifier.fillMaxSize().onPreviewKeyEvent(okKey).onKeyEvent { e ->
            // Back that no focused control took acts on its release, as the system's would; its press is taken
            // too, or Compose would spend it on moving focus out to this box.
            if (e.key == Key.Back) { if (e.type == KeyEventType.KeyUp) onBack(app, actions); true }
            else e.type == KeyEventType.KeyDown && onKey(app, e.key)
        }.focusRequester(root).focusable(),
    ) {
        // The screen draws first, and each later child of the Box is laid over it. On tune
        // failure, Next channel clears the failure and moves up from the failed channel, and Back
        // clears it and goes back only from the player.
        AppScreen(app, actions)
        (app.tune as? TuneState.Failed)?.let { failed ->
            TuneFailedActions(
                channelName = app.channel(failed.channelId)?.name ?: "This channel",
                onRetry = app::retry,
                onNextChannel = { app.tune = TuneState.Idle; app.channelUp(SystemClock.uptimeMillis(), from = failed.channelId) },
                onBack = { app.tune = TuneState.Idle; if (app.screen == Screen.Player) app.back() },
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // channelMenu holds a channel id. An id that no longer resolves to a channel shows no
        // menu.
        app.channelMenu?.let(app::channel)?.let { ch ->
            val fav = ch.id in app.favorites
            // Null when no airing covers the clock. Record and Info are then passed as null
            // callbacks.
            val airingNow = airingNow(app, ch)
            val locked = app.settings.lockedGroups
            // A channel counts as locked if any of its groups is locked. Toggling removes all its
            // groups or adds them all, behind app.guarded.
            val isLocked = ch.groups.any { it in locked }
            ChannelMenu(
                channel = ch, isFavorite = fav, isLocked = isLocked,
                onWatch = { app.channelMenu = null; app.watch(ch, SystemClock.uptimeMillis()) },
                onFavorite = { app.channelMenu = null; app.toggleFavorite(ch.id, fav) },
                onDismiss = { app.channelMenu = null },
                onSchedule = { app.channelMenu = null; app.go(Screen.ChannelSchedule(ch.id)) },
                onRecord = airingNow?.let { a -> { app.channelMenu = null; app.go(record(app, ch, a)) } },
                onInfo = airingNow?.let { a -> { app.channelMenu = null; app.go(details(app, ch, a)) } },
                onLock = {
                    app.channelMenu = null
                    app.guarded(ch) { app.updateSettings(app.settings.copy(lockedGroups = if (isLocked) locked - ch.groups.toSet() else locked + ch.groups)) }
                },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
        app.busy?.let { GlassToast(Modifier.align(Alignment.TopCenter).padding(LotSpace.safe)) { Text(it, style = LotType.body) } }
        // Typed digits show top right while typedDigits is non-empty.
        if (app.typedDigits.isNotEmpty()) {
            GlassToast(Modifier.align(Alignment.TopEnd).padding(LotSpace.safe)) { Text(app.typedDigits, style = LotType.display) }
        }
        // Keyed on the message, so a different toast restarts the three-second timer, while the
        // same text posted again while shown does not.
        app.toast?.let { message ->
            LaunchedEffect(message) { delay(3000); app.toast = null }
            GlassToast(Modifier.align(Alignment.BottomCenter).padding(LotSpace.safe)) { Text(message, style = LotType.body) }
        }
    }
}

/** Back: closes the player's panels, leaves the player, walks the back stack, then asks before leaving. */
private fun onBack(app: AppState, actions: ActivityActions) {
    // The first match wins, so one Back does one thing: the channel menu, then the mini guide,
    // then the tile picker close before any screen changes. app.back() is called as a condition,
    // and when it returns false the exit branches are tried.
    when {
        app.channelMenu != null -> app.channelMenu = null
        app.miniGuide -> app.miniGuide = false
        app.pickTile != null -> app.pickTile = null
        app.screen == Screen.Multiview -> leaveMultiview(app)
        app.screen == Screen.Player -> { app.leavePlayer(); app.back() }
        app.back() -> Unit
        app.settings.confirmOnExit -> app.go(Screen.ExitConfirm)
        else -> actions.exit()
    }
}

/** The remote's keys that no focused control took: digits, channel up/down, last, OK/Menu, Info, or the action a button is remapped to. */
private fun onKey(app: AppState, key: Key): Boolean {
    // Order of checks: a remapped button beats every built-in meaning, so mapping Channel up to
    // Guide stops it changing channel. Digits work on the player and the guide. Every later case
    // needs the player.
    val now = SystemClock.uptimeMillis()
    val watching = app.screen == Screen.Player
    // The key's position in digits is its value, or -1 when it isn't a digit key.
    val digit = digits.indexOf(key)
    // buttons gives the setting name for the key. A key with no name or no mapping counts as None.
    val mapped = buttons[key]?.let(app.settings.remoteMapping::get) ?: RemoteAction.None
    return when {
        mapped != RemoteAction.None -> { onRemoteAction(app, mapped); true }
        // '0' + digit turns 0..9 into the characters '0'..'9'.
        digit >= 0 && (watching || app.screen == Screen.Guide) -> { app.digit('0' + digit, now); true }
        !watching -> false
        key == Key.ChannelUp || key == Key.PageUp -> { app.channelUp(now); true }
        key == Key.ChannelDown || key == Key.PageDown -> { app.channelDown(now); true }
        key == Key.LastChannel -> { app.lastChannel(now); true }
        key == Key.Info -> { app.showBanner(now); true }
        key == Key.Guide -> { app.miniGuide = true; true }
        // OK and Menu open the player menu only when no focused control took them. A long-pressed
        // OK with an action set was already consumed by okKey.
        key == Key.DirectionCenter || key == Key.Enter || key == Key.Menu -> { app.menuOpen = true; true }
        else -> false
    }
}

/** Runs the action chosen in settings for a remote button or a long-pressed OK. */
private fun onRemoteAction(app: AppState, action: RemoteAction) {
    val now = SystemClock.uptimeMillis()
    val watching = app.screen == Screen.Player
    when (action) {
        RemoteAction.ChannelUp -> app.channelUp(now)
        RemoteAction.ChannelDown -> app.channelDown(now)
        RemoteAction.LastChannel -> app.lastChannel(now)
        // On the player, Guide opens the mini guide over playback. Elsewhere it goes home.
        RemoteAction.Guide -> if (watching) app.miniGuide = true else app.home()
        // Leaves the player first when watching, then sets the favourites filter and goes home.
        RemoteAction.Favorites -> { if (watching) app.leavePlayer(); app.filter = ChannelFilter.Favorites; app.home() }
        RemoteAction.Search -> app.go(Screen.Search)
        // Needs a playing channel with an airing that covers the clock. Otherwise nothing happens.
        RemoteAction.Record -> app.channel(app.playing)?.let { ch -> airingNow(app, ch)?.let { app.go(record(app, ch, it)) } }
        RemoteAction.Multiview -> openMultiview(app)
        RemoteAction.None -> Unit
    }
}

/** The names [AppSettings.REMAPPABLE_BUTTONS] gives the remote's buttons. */
private val buttons = mapOf(
    Key.ProgramRed to "Red", Key.ProgramGreen to "Green", Key.ProgramYellow to "Yellow", Key.ProgramBlue to "Blue",
    Key.ChannelUp to "Channel up", Key.ChannelDown to "Channel down", Key.Menu to "Menu", Key.Info to "Info",
)

/**
 * Each key's index equals its digit, which onKey relies on through indexOf.
 */
private val digits = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)

/** Opens the multiview grid with the playing channel as its first tile; the main player pauses meanwhile. */
fun openMultiview(app: AppState) {
    // Without a multiview controller nothing happens, and the main player keeps playing.
    val mv = app.multiview ?: return
    app.exoPlayer?.pause()
    val id = app.playing
    val url = app.currentUrl
    // The playing channel seeds the grid only when it is empty, so re-entering keeps the earlier
    // tiles. Both an id and a url are needed.
    if (mv.entries.isEmpty() && id != null && url != null) mv.add(id, url)
    app.go(Screen.Multiview)
}

/** [airing]'s details as of now, with the channel's current favourite state. */
private fun programme(app: AppState, channel: Channel, airing: Airing): ProgrammeDetails =
    Browse.details(channel, airing, app.clock, channel.id in app.favorites)

/**
 * The Screen carries this snapshot, but the Details branch of AppScreen rebuilds it from the
 * channel and airing on every composition.
 */
private fun details(app: AppState, channel: Channel, airing: Airing): Screen = Screen.Details(programme(app, channel, airing))

private fun record(app: AppState, channel: Channel, airing: Airing): Screen = Screen.Record(programme(app, channel, airing))

/**
 * First airing in the channel's schedule that covers the clock. It is null with no schedule or in
 * a gap.
 */
private fun airingNow(app: AppState, channel: Channel): Airing? = app.schedules[channel.id]?.firstOrNull { it.covers(app.clock) }

@Composable
private fun AppScreen(app: AppState, actions: ActivityActions) {
    val graph = app.graph
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uptime = { SystemClock.uptimeMillis() }
    // Channel names collected once here and shared by the Recordings, Reminders and Followed
    // screens.
    val names by remember { graph.dvrRepository.observeChannelNames() }.collectAsState(emptyMap())
    // Each screen is its own branch, so state remembered inside a branch is dropped when the
    // screen changes.
    when (val s = app.screen) {
        Screen.FirstRun -> FirstRunScreen(
            onAddPlaylist = { app.go(Screen.AddPlaylist) }, onSample = app::lookAround,
            onPhoneSetup = { app.go(Screen.PhoneSetup) },
        )
        Screen.Guide -> Column {
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s), modifier = Modifier.padding(LotSpace.safe)) {
                LotButton("Search", { app.go(Screen.Search) })
                LotButton("Now & Next", { app.go(Screen.NowNext) })
                LotButton("Movies & Series", { app.go(Screen.Vod) })
                LotButton("Sports", { app.go(Screen.Sports) })
                LotButton("Recordings", { app.go(Screen.Recordings) })
                LotButton("Reminders", { app.go(Screen.Reminders) })
                LotButton("Channels", { app.go(Screen.Channels) })
                LotButton("Settings", { app.go(Screen.Settings) })
            }
            FilterChips(Browse.filters(app.lineup), app.filter, { app.filter = it })
            // Selecting a programme cell opens its details. Any other cell tunes the channel.
            GuideScreen(
                channels = app.visibleChannels, schedules = app.schedules, now = app.clock, zone = app.displayZone,
                playing = app.playingRow,
                onSelect = { id, cell ->
                    app.channel(id)?.let { ch ->
                        if (cell is GuideCell.Programme) app.go(details(app, ch, cell.airing)) else app.watch(ch, uptime())
                    }
                },
                density = app.settings.guideDensity,
                hero = { airing, channel ->
                    Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.xl), modifier = Modifier.padding(horizontal = LotSpace.SafeHorizontal)) {
                        // The shared ExoPlayer is shown in the hero only while the guide preview
                        // setting is on.
                        if (app.settings.guidePreview) app.exoPlayer?.let { GuidePreview(it) }
                        GuideHero(channel, airing, app.displayZone, app.clock)
                    }
                },
                onChannel = { app.channelMenu = it },
            )
        }
        Screen.NowNext -> NowNextList(
            app.visibleChannels.map { Browse.nowNext(it, app.schedules[it.id] ?: emptyList(), app.clock) },
            app.displayZone, onSelect = { app.watch(it.channel, uptime()) },
        )
        Screen.Channels -> ChannelsHost(graph, onBack = { app.back() })
        Screen.Recordings -> {
            val dvr = graph.dvrRepository
            val recordings by remember { dvr.observeRecordings() }.collectAsState(emptyList())
            val scheduled by remember { dvr.observeScheduled() }.collectAsState(emptyList())
            val rules by remember { dvr.observeRules() }.collectAsState(emptyList())
            val trashed by remember { dvr.observeTrashed() }.collectAsState(emptyList())
            // The free space shown is that of the drive chosen for recordings, when there is one.
            val root by produceState<String?>(null) { value = dvr.settings().storageRoot }
            // Free space comes from the chosen drive once its root is known, and from
            // actions.freeBytes() otherwise. root starts null, so the first frame uses the latter.
            RecordingsScreen(
                recordings, scheduled, rules, onPlay = actions::playFile,
                onDelete = { r -> app.launchDvr { deleteRecording(it, r) } },
                onCancelScheduled = { r -> app.launchDvr { cancelScheduledRecording(it, r) } },
                onDeleteRule = { r -> app.launchDvr { deleteRecordingRule(it, r) } },
                freeBytes = root?.let { DvrStorage.freeBytes(context, it) } ?: actions.freeBytes(), channelNames = names, onBrowseGuide = app::home, trashed = trashed,
                onRestore = { r -> app.launchDvr { restoreRecording(it, r) } },
                onDeleteForever = { r -> app.launchDvr { deleteRecordingForever(it, r) } },
                onEmptyTrash = { app.launchDvr { emptyTrash(it) } }, now = app.now,
            )
        }
        Screen.Sports -> {
            val teams by remember { graph.dvrRepository.observeFavoriteTeams() }.collectAsState(emptyList())
            var teamsMenu by remember { mutableStateOf(false) }
            var addTeam by remember { mutableStateOf(false) }
            SportsScreen(
                SportsView.events(app.lineup, app.schedules.values.flatten(), app.clock, teams), app.clock, app.displayZone,
                onSelect = { app.watch(it.channel, uptime()) }, onBrowseGuide = app::home, onManageTeams = { teamsMenu = true },
            )
            // Favourite teams are added by name and removed from this menu.
            if (teamsMenu) MenuDialog(
                "Favorite teams",
                listOf(MenuItem("Add a team") { addTeam = true }) +
                    teams.map { t -> MenuItem("Remove $t") { app.launchDvr { DvrActions.removeFavoriteTeam(it, t) } } },
                onDismiss = { teamsMenu = false },
            )
            // Confirming launches the add. The dialog state is cleared only through onDismiss.
            if (addTeam) TextPromptDialog(
                "Add a favorite team", "Team name", "", "Add",
                onConfirm = { name -> app.launchDvr { DvrActions.addFavoriteTeam(it, name) } }, onDismiss = { addTeam = false },
            )
        }
        Screen.Reminders -> {
            val reminders by remember { graph.dvrRepository.observeReminders() }.collectAsState(emptyList())
            RemindersScreen(reminders, onDelete = { r -> app.launchDvr { deleteReminder(it, r) } }, channelNames = names, onBrowseGuide = app::home)
        }
        Screen.Search -> {
            // History starts from recent() and is replaced by add()'s result on each query.
            var history by remember { mutableStateOf(graph.searchHistory.recent()) }
            SearchScreen(
                app.channels, app.schedules, app.clock, app.displayZone,
                onChannel = { app.watch(it, uptime()) },
                onProgramme = { a -> app.channel(a.channelId)?.let { app.go(details(app, it, a)) } },
                history = history, onQuery = { history = graph.searchHistory.add(it) },
            )
        }
        Screen.AddPlaylist -> AddPlaylistScreen(
            onSubmit = app::addPlaylist, onPhoneSetup = { app.go(Screen.PhoneSetup) }, onCancel = { app.back() },
            error = app.addError, fileRoots = remember { actions.storageRoots() },
        )
        is Screen.EditPlaylist -> PlaylistEditHost(graph, s.sourceId, onDone = { app.back() })
        // Nothing is drawn until the DVR settings load. onDvrChange updates the local copy first,
        // so the row shows the change at once, then saves in a coroutine.
        Screen.Settings -> {
            var dvr by remember { mutableStateOf<DvrSettings?>(null) }
            LaunchedEffect(Unit) { dvr = graph.dvrRepository.settings() }
            dvr?.let { d ->
                SettingsScreen(
                    app.settings, app::updateSettings,
                    app.playlists.map {
                        // The last sync is formatted in app.zone, and a playlist never synced
                        // shows "Never".
                        PlaylistRow(it.id, it.name, it.kind, it.status.name,
                            it.lastSyncEpochSec?.let { t -> TimeLabels.clock(Instant.ofEpochSecond(t), app.zone) } ?: "Never", it.channelCount)
                    },
                    onAddPlaylist = { app.go(Screen.AddPlaylist) }, onPhoneSetup = { app.go(Screen.PhoneSetup) },
                    onEditPlaylist = { app.go(Screen.EditPlaylist(it)) }, onUpdatePlaylist = app::updateEpg,
                    onRemovePlaylist = app::removePlaylist, groups = app.channels.flatMap { it.groups }.distinct(),
                    checkPin = app::checkPin, dvr = d,
                    onDvrChange = { dvr = it; scope.launch { graph.dvrRepository.setSettings(it) } },
                    drives = remember { DvrStorage.candidates(context).map { it.path to it.label } },
                    exactAlarmsAllowed = RecordingScheduler.canScheduleExact(context),
                    onAllowExactAlarms = { RecordingScheduler.exactAlarmSettingsIntent(context)?.let { runCatching { context.startActivity(it) } } },
                    onOpenFollowed = { app.go(Screen.Followed) }, onOpenRules = { app.go(Screen.Rules) },
                    onBackup = actions::backup, onRestore = actions::restore, onCheckForUpdate = actions::checkForUpdate,
                    onOpenCrashLog = actions::openCrashLog, versionName = BuildConfig.VERSION_NAME,
                )
            }
        }
        Screen.Multiview -> MultiviewLayer(app)
        Screen.Followed -> {
            val shows by remember { graph.dvrRepository.observeFollowed() }.collectAsState(emptyList())
            FollowedShowsScreen(
                shows, onSetMode = { show, mode -> app.launchDvr { setFollowMode(it, show, mode) } },
                onUnfollow = { show -> app.launchDvr { unfollowShow(it, show) } }, channelNames = names, onBrowseGuide = app::home,
            )
        }
        Screen.Rules -> Column {
            // Bumping version re-runs both produceStates below, reloading the rules and the undo
            // state after each change.
            val version = remember { mutableStateOf(0) }
            val rules by produceState(emptyList<RuleEntity>(), version.value) {
                // Rules are shown in the order RulePositionComparator gives. onDelete and onMove
                // index into this sorted list.
                value = graph.database.viewer().allRules().sortedWith(RulePositionComparator())
            }
            val canUndo by produceState(false, version.value) { value = graph.wizardController.canUndoLastWizard() }
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.s), modifier = Modifier.padding(LotSpace.safe)) {
                // The rules list offers the wizard only while it is empty.
                if (rules.isNotEmpty()) LotButton("Open EPG Wizard", { app.go(Screen.Wizard) })
                if (canUndo) LotButton("Undo last wizard", {
                    scope.launch {
                        val undone = graph.wizardController.undoLastWizard()
                        app.say("Removed ${undone.rulesRemoved} rule(s) and ${undone.overridesReverted} guide match(es)")
                        version.value++
                    }
                })
            }
            RulesScreen(
                rules.map { it.json },
                onDelete = { i -> scope.launch { deleteRuleAndBump(app, rules[i], version) } },
                onMove = { from, to -> scope.launch { replaceRules(app, rules.toMutableList().apply { add(to, removeAt(from)) }, version) } },
                onOpenWizard = { app.go(Screen.Wizard) },
            )
        }
        Screen.Vod -> {
            // Loads the catalogue on entry only when none is held yet.
            LaunchedEffect(Unit) { if (app.vodCatalog == null) app.openVod() }
            val entries by remember { graph.vodRepository.observeContinueWatching() }.collectAsState(emptyList())
            val source = app.vodSourceId
            // Drawn only when both a catalogue and a source id exist, so the source!! calls in the
            // callbacks see the value checked here.
            app.vodCatalog?.takeIf { source != null }?.let { c ->
                VodHomeScreen(
                    c.movies, c.series, c.movieCategories, c.seriesCategories,
                    VodBrowser.continueWatching(entries, c.movies, app.vodEpisodes),
                    onMovie = { app.go(Screen.Movie(source!!, it)) }, onSeries = { app.go(Screen.SeriesDetails(source!!, it)) },
                    onContinue = { item ->
                        when (item) {
                            is ContinueItem.MovieItem -> app.playMovie(source!!, item.movie, item.point.positionMs)
                            is ContinueItem.EpisodeItem -> app.playEpisode(source!!, item.ref.series, item.ref.episode, item.point.positionMs)
                        }
                    },
                )
            }
        }
        Screen.PhoneSetup -> PhoneSetup(app)
        Screen.Wizard -> {
            val controller = graph.wizardController
            // A failing start is swallowed, and the screen stays empty while session is null.
            LaunchedEffect(Unit) { runCatching { controller.start(null, useHelper = false, helperKey = null) } }
            val session by controller.session.collectAsState()
            session?.let { WizardUiState.from(it, null) }?.let { state ->
                EpgWizardScreen(
                    state, onAnswer = controller::answer, onSkip = controller::skip, onBack = controller::back,
                    onUndo = controller::undo, onFinish = { scope.launch { finishSetup(app) } },
                )
            }
        }
        // The player drops its chrome while in picture-in-picture.
        Screen.Player -> PlayerLayer(app, actions, chrome = !app.inPip)
        is Screen.Details -> {
            // The details follow the favourite state (and the clock) while shown.
            val d = programme(app, s.details.channel, s.details.airing)
            ProgrammeDetailsPanel(d, app.displayZone, onAction = { onDetailAction(app, d, it) })
        }
        is Screen.SeriesDetails -> {
            // Reloaded for each screen value. A failed load leaves info null.
            val info by produceState<SeriesInfo?>(null, s) {
                value = runCatching { graph.vodRepository.seriesInfo(s.sourceId, s.series.seriesId) }.getOrNull()
            }
            val entries by remember { graph.vodRepository.observeContinueWatching() }.collectAsState(emptyList())
            // Resume points are keyed by episode id, parsed from content ids of the form
            // "episode:<id>". Ids that don't parse as Long are dropped.
            SeriesDetailsScreen(
                s.series, info,
                entries.mapNotNull { e -> e.point.contentId.removePrefix("episode:").toLongOrNull()?.let { it to e.point } }.toMap(),
                onPlayEpisode = { ep, from -> app.playEpisode(s.sourceId, s.series, ep, from) },
            )
        }
        is Screen.Movie -> {
            // This id both fetches the movie's resume point and is tested against the favourites
            // set.
            val id = VodBrowser.movieContentId(s.movie.streamId)
            val info by produceState<VodInfo?>(null, s) {
                value = runCatching { graph.vodRepository.movieInfo(s.sourceId, s.movie.streamId) }.getOrNull()
            }
            val resume by produceState<ResumePoint?>(null, s) { value = graph.vodRepository.resume(id) }
            val favorites by remember { graph.vodRepository.observeFavorites() }.collectAsState(emptySet())
            MovieDetailsScreen(
                s.movie, info, resume, id in favorites, onPlay = { app.playMovie(s.sourceId, s.movie, it) },
                onFavorite = { scope.launch { toggleMovieFavorite(app, id) } },
            )
        }
        is Screen.Record -> RecordDialog(
            s.details.airing, s.details.channel,
            onRecordOnce = { app.recordOnce(s.details.airing); app.back() },
            onRecordSeries = { app.recordSeries(s.details.airing); app.back() },
            onCancel = { app.back() }, zone = app.displayZone,
        )
        is Screen.Pin -> PinPad(onDone = { pin -> if (app.checkPin(pin)) { app.back(); s.then() } else app.say("Wrong PIN") })
        is Screen.ChannelSchedule -> app.channel(s.channelId)?.let { ch ->
            val shows by remember { graph.dvrRepository.observeFollowed() }.collectAsState(emptyList())
            // A missing schedule gives an empty list. The keys of Watchlist.flagged mark the
            // airings passed as followed.
            val airings = app.schedules[ch.id] ?: emptyList()
            ChannelScheduleScreen(
                ch, airings, app.clock, app.displayZone, onSelect = { app.go(details(app, ch, it)) },
                followed = Watchlist.flagged(shows, airings).keys,
            )
        }
        Screen.ExitConfirm -> ExitConfirm(onExit = actions::exit, onStay = { app.back() })
    }
}

/**
 * StartOver and PlayFromStart go through app.guarded for the channel before catch-up playback is
 * launched. toggleFavorite receives the current state, so false adds and true removes.
 */
private fun onDetailAction(app: AppState, d: ProgrammeDetails, action: DetailAction) {
    when (action) {
        DetailAction.Watch -> app.watch(d.channel, SystemClock.uptimeMillis())
        DetailAction.StartOver, DetailAction.PlayFromStart -> app.guarded(d.channel) { app.launchDvr { app.playCatchupDetails(d) } }
        DetailAction.AddToFavorites -> app.toggleFavorite(d.channel.id, false)
        DetailAction.RemoveFromFavorites -> app.toggleFavorite(d.channel.id, true)
        DetailAction.Remind -> app.remind(d)
        DetailAction.Record -> app.go(Screen.Record(d))
        DetailAction.Follow -> app.launchDvr { followFromDetails(it, d, app) }
    }
}

/** Serves the phone form while shown; a submitted playlist is added like one typed on the TV. */
@Composable
private fun PhoneSetup(app: AppState) {
    // The scope outlives the server's callback thread, so each submission is added in a coroutine.
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf<Pair<String, String>?>(null) }
    // A playlist the phone sent that can't be added says why here, as the form would.
    LaunchedEffect(app.addError) { app.addError?.let(app::say) }
    // The server lives as long as this screen: it starts with a fresh code on entry and stops on
    // dispose. addError is cleared first so an older error isn't announced.
    DisposableEffect(Unit) {
        app.addError = null
        val server = PairingServer(onSubmission = { sub -> scope.launch { addFromPhone(app, sub) } })
        val code = server.start()
        // Without a LAN address, the page URL falls back to loopback.
        page = server.urlFor(LanAddress.find() ?: "127.0.0.1") to code
        onDispose { server.stop() }
    }
    page?.let { (url, code) -> PhoneSetupScreen(remember(url) { QrEncoder.encode(url) }, url, code, onCancel = { app.back() }) }
}

/**
 * Rules sent with the submission are imported before the source is added.
 */
private suspend fun addFromPhone(app: AppState, sub: PairingSubmission) {
    sub.rulesJson?.let { importServerRules(app, it) }
    // An absent EPG url gives an empty list.
    val epg = listOfNotNull(sub.epgUrl)
    // Each kind of source becomes a draft named after its URL's host, with a fallback name per
    // kind when no host parses. The Stalker MAC goes in the secret field.
    app.addDraft(
        when (val s = sub.source) {
            is PairingSource.Xtream -> SourceDraft("xtream", Uri.parse(s.server).host ?: "Xtream", s.server, s.username, s.password, epg)
            is PairingSource.M3u -> SourceDraft("m3u", Uri.parse(s.url).host ?: "Playlist", s.url, epgUrls = epg)
            is PairingSource.Stalker -> SourceDraft("stalker", Uri.parse(s.portalUrl).host ?: "Portal", s.portalUrl, secret = s.mac, epgUrls = epg)
        },
    )
}
