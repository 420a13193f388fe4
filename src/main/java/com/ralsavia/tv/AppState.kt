package com.ralsavia.tv

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import com.ralsavia.core.data.DataGraph
import com.ralsavia.core.data.GuideSnapshot
import com.ralsavia.core.data.GuideStore
import com.ralsavia.core.data.SourceDraft
import com.ralsavia.core.data.SourceSummary
import com.ralsavia.core.data.SyncScheduler
import com.ralsavia.core.data.VerifyResult
import com.ralsavia.core.ingest.CatchupResult
import com.ralsavia.core.ingest.Episode
import com.ralsavia.core.ingest.EpisodeRef
import com.ralsavia.core.ingest.Series
import com.ralsavia.core.ingest.SettingsCodec
import com.ralsavia.core.ingest.VodBrowser
import com.ralsavia.core.ingest.VodCatalog
import com.ralsavia.core.ingest.VodStream
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelFilter
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.ChannelNavigator
import com.ralsavia.core.model.CollapsedChannel
import com.ralsavia.core.model.NumberEntry
import com.ralsavia.core.model.OpenOn
import com.ralsavia.core.model.ProgrammeDetails
import com.ralsavia.core.model.QualityVariants
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.SleepTimer
import com.ralsavia.core.testing.Fixtures
import com.ralsavia.feature.dvr.DvrActions
import com.ralsavia.feature.dvr.DvrBoot
import com.ralsavia.feature.onboarding.LocalPlaylists
import com.ralsavia.feature.onboarding.PlaylistForm
import com.ralsavia.feature.player.CaptionsToastEvent
import com.ralsavia.feature.player.MultiviewController
import com.ralsavia.feature.player.PlaybackStats
import com.ralsavia.feature.player.PlayerEngine
import com.ralsavia.feature.player.TuneState
import com.ralsavia.feature.vod.GlobalSearchProvider
import com.ralsavia.feature.vod.SearchHit
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * App-level navigation/session state: screen, filter, tune phase and settings,
 * plus the handle of the [PlayerEngine] that does the actual playback.
 */
class AppState(
    internal val context: Context,
    val graph: DataGraph,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
) {
    val store: GuideStore = graph.guideStore

    var screen: Screen by mutableStateOf(Screen.Guide)

    /**
     * The way back. Capped at 20 entries; a PIN screen is never pushed.
     */
    private val backStack = ArrayDeque<Screen>()

    var filter: ChannelFilter by mutableStateOf(ChannelFilter.All)

    var snapshot: GuideSnapshot? by mutableStateOf(null)
    /** All configured playlists. */
    var playlists: List<SourceSummary> by mutableStateOf(emptyList())

    /** The tune phase, updated from the engine through [onTuneState]. */
    var tune: TuneState by mutableStateOf(TuneState.Idle)
    /** now + bannerTimeoutSeconds, or 0 = nothing on screen. */
    var bannerUntil: Long by mutableStateOf(0L)
    /** The player is currently a PiP window. */
    var inPip: Boolean by mutableStateOf(false)
    var now: Instant by mutableStateOf(Instant.now())
    /** Transient one-line message. */
    var toast: String? by mutableStateOf(null)
    /** Non-null while blocking work runs (adding a playlist, updating the EPG, loading VOD). */
    var busy: String? by mutableStateOf(null)
    var addError: String? by mutableStateOf(null)
    /** The settings menu overlay is open. */
    var menuOpen: Boolean by mutableStateOf(false)

    /**
     * True while a recording, catch-up programme or VOD title plays instead of live TV.
     */
    var catchupPlaying: Boolean by mutableStateOf(false)

    /** The sleep timer. */
    var sleepTimer: SleepTimer? by mutableStateOf(null)

    /** Which multiview tile a confirmed pick lands on, or null. */
    var pickTile: Int? by mutableStateOf(null)

    /** The last URL handed to the engine. */
    var currentUrl: String? = null
        internal set

    internal var engine: PlayerEngine? = null

    /** The number buffer: typed channel digits. */
    val numberEntry = NumberEntry()
    /** The live digits for the entry pill — empty when not entering. */
    var typedDigits: String by mutableStateOf("")

    val zone: ZoneId = ZoneId.systemDefault()

    var settings: AppSettings by mutableStateOf(
        prefs.getString(KEY_SETTINGS, null)?.let { SettingsCodec.decode(it) } ?: AppSettings(),
    )
        private set

    init {
        // This must come after settings is declared. Property initialisers and init blocks run in
        // source order, so settings is already loaded here.
        filter = settings.defaultView.toFilter()
    }

    /** The selected Xtream source's id and its loaded VOD catalogue. Null until
     *  the user opens "Movies and Series". */
    var vodSourceId: String? by mutableStateOf(null)
    var vodCatalog: VodCatalog? by mutableStateOf(null)

    /** Episode lookup: episode id → owning series + episode, filled as episodes play. */
    var vodEpisodes = HashMap<Long, EpisodeRef>()

    /** The multiview controller, set by [attach]. */
    var multiview: MultiviewController? = null
        private set

    /** The channel playing in the sample lineup before any real source exists. */
    private var sampleChannel: ChannelId? by mutableStateOf(Fixtures.harbourNews.id)

    /** The mini guide: a floating strip over playback. */
    var miniGuide: Boolean by mutableStateOf(false)

    /** The channel-menu panel: the channel's id while open, null while closed. */
    var channelMenu: ChannelId? by mutableStateOf(null)

    var captionsEvent: CaptionsToastEvent? by mutableStateOf(null)

    /** Fingerprint of the schedule size; the DVR plan is rebuilt when it changes. */
    private var lastPlanKey = 0
    private var restored = false
    private var unlockedUntil: Long = 0

    var vodNowPlaying: Triple<String, String, String>? = null
        private set

    /** Retune the channel that failed. */
    fun retry() {
        val failed = tune as? TuneState.Failed ?: return
        val id = failed.channelId
        tune = TuneState.Idle
        // tune is reset to Idle first. If the channel is no longer in the lineup, it stays Idle.
        channel(id)?.let { tune(it, SystemClock.uptimeMillis()) }
    }

    fun stats(): PlaybackStats? = engine?.stats()

    fun toggleCaptions() {
        val e = engine ?: return
        val on = e.toggleCaptions(settings.captionLanguage)
        // The stored flag follows what the engine reports, not a simple inversion.
        updateSettings(settings.copy(captionsOn = on))
        // nanoTime gives each toggle a distinct event, even when two toggles reach the same state.
        captionsEvent = CaptionsToastEvent(on, System.nanoTime())
    }

    val describedAudio: Boolean get() = engine?.hasDescribedAudio == true

    fun attach(engine: PlayerEngine, multiview: MultiviewController) {
        this.engine = engine
        // Settings may have loaded before the engine existed, so they are applied on attach as
        // well as in updateSettings.
        engine.applyPlayback(settings)
        this.multiview = multiview
    }

    val exoPlayer: ExoPlayer? get() = engine?.player

    /** Real data once a playlist synced; otherwise the demo fixtures. */
    val sample: Boolean get() = snapshot?.channels.isNullOrEmpty()

    /**
     * The !! cannot throw here. When sample is false, snapshot is non-null and has channels.
     */
    val channels: List<Channel> get() = if (sample) Fixtures.lineup else snapshot!!.channels
    val schedules: Map<ChannelId, List<Airing>>
        get() = if (sample) Fixtures.schedules() else snapshot!!.schedules
    val favorites: List<ChannelId> get() = snapshot?.favorites ?: emptyList()
    val recents: List<ChannelId> get() = snapshot?.recents ?: emptyList()

    /**
     * The sample lineup uses the fixtures' own clock and zone, so its schedules line up with "now"
     * no matter the real time.
     */
    val clock: Instant get() = if (sample) Fixtures.now else now
    val displayZone: ZoneId get() = if (sample) Fixtures.toronto else zone

    /** The channel list the UI shows: the browse filter applied, adult channels
     *  dropped when hidden, quality variants collapsed per setting. */
    val visibleRows: List<CollapsedChannel> get() = shown(Browse.apply(filter, channels, favorites, recents))

    /** Every channel the guide can show, before the browse filter: what the filter chips and the sports list offer. */
    val lineup: List<Channel> get() = shown(channels).map { it.row }

    private fun shown(list: List<Channel>): List<CollapsedChannel> =
        list
            .filter { !(settings.hideAdultContent && isAdult(it)) }
            .let {
                QualityVariants.visible(
                    it,
                    settings.collapseQualityVariants,
                )
            }

    val visibleChannels: List<Channel> get() = visibleRows.map { it.row }

    /** The row showing the playing channel — a collapsed variant maps to its primary. */
    val playingRow: ChannelId? get() {
        val row = QualityVariants
            .rowFor(visibleRows, playing)
        // A channel not among the visible rows maps to its own id.
        return row?.primary?.id ?: playing
    }

    /** The channel the engine's arbiter is playing (the sample channel in demo mode). */
    val playing: ChannelId? get() {
        if (sample) return sampleChannel
        // Reading tune makes Compose observe changes of the arbiter's channel.
        tune
        return engine?.arbiter?.playing
    }

    // ——— Nav ———

    fun go(to: Screen) {
        // Navigating to the current screen pushes nothing, so repeated calls leave no duplicate
        // entries.
        if (to == screen) return
        // A PIN screen is never pushed, so going back from the unlocked screen skips the PIN.
        if (screen !is Screen.Pin) backStack.addLast(screen)
        // The oldest entry is dropped first, so the stack holds at most 20 screens.
        if (backStack.size > 20) backStack.removeFirst()
        screen = to
    }

    fun back(): Boolean {
        menuOpen = false
        val prev = backStack.removeLastOrNull()
        // With an empty stack, any screen but Guide or FirstRun falls back to Guide. False means
        // there is nowhere to go back to.
        if (prev == null) {
            if (screen != Screen.Guide && screen != Screen.FirstRun) {
                screen = Screen.Guide
                return true
            }
            return false
        }
        screen = prev
        return true
    }

    fun home() {
        backStack.clear()
        screen = Screen.Guide
    }

    fun onSnapshot(s: GuideSnapshot) {
        snapshot = s
        // FirstRun is left as soon as real channels arrive.
        if (s.channels.isNotEmpty() && screen == Screen.FirstRun) screen = Screen.Guide
        // The search source captures this snapshot's lineup. A later snapshot replaces it.
        val lineup = s.channels
        GlobalSearchProvider.source = { q ->
            Browse.searchChannels(q, lineup).take(10).map { c ->
                SearchHit(
                    c.id.value,
                    c.name,
                    c.displayNumber?.let { "Channel $it" },
                    intentData = "lotg://channel/" + Uri.encode(c.id.value),
                )
            }
        }
        // A cheap fingerprint of the schedule size: total airings times 31 plus the channel count.
        // For example, 120 airings on 10 channels gives 120 * 31 + 10 = 3730. The DVR plan is
        // rebuilt only when this number changes.
        val key = s.schedules.values.sumOf { it.size } * 31 + s.channels.size
        // lastPlanKey starts at 0, so the first snapshot with channels always reschedules.
        // Snapshots with no channels never touch the plan.
        if (key != lastPlanKey && s.channels.isNotEmpty()) {
            lastPlanKey = key
            DvrBoot.reschedule(context)
        }
        // Once, on the first real data: reopen the last channel if asked to.
        if (!restored && s.channels.isNotEmpty()) {
            // This is set before the launch, so later snapshots never start a second restore.
            restored = true
            scope.launch {
                val id = store.lastChannel() ?: return@launch
                if (settings.openOn == OpenOn.LastChannel) {
                    channel(id)?.let { c ->
                        guarded(c) {
                            // record = false, so the automatic restore is not logged as a watch.
                            tune(c, 0L, false)
                            screen = Screen.Player
                        }
                    }
                } else if (settings.guidePreview && playing == null) {
                    channel(id)?.takeIf { !locked(it) }?.let { tune(it, 0L, false) }
                }
            }
        }
    }

    // ——— First run / playlist management ———

    fun onPlaylists(list: List<SourceSummary>) {
        playlists = list
        // FirstRun is shown only from the Guide, and only if the user has not accepted the sample
        // lineup.
        if (list.isEmpty() && !prefs.getBoolean(KEY_SAMPLE_OK, false) && screen == Screen.Guide) {
            screen = Screen.FirstRun
        }
    }

    /** Accept the sample lineup instead of adding a playlist. */
    fun lookAround() {
        prefs.edit().putBoolean(KEY_SAMPLE_OK, true).apply()
        home()
    }

    fun updateSettings(s: AppSettings) {
        // This is compared before settings is overwritten. Afterwards both sides would be equal.
        val refreshChanged = s.refreshIntervalHours != settings.refreshIntervalHours
        settings = s
        engine?.applyPlayback(s)
        // apply() writes asynchronously. The in-memory settings are already updated.
        prefs.edit().putString(KEY_SETTINGS, SettingsCodec.encode(s)).apply()
        if (refreshChanged) {
            // The sync job is rescheduled only when the interval changed, so other setting edits
            // leave it alone.
            SyncScheduler.schedule(context, interval = Duration.ofHours(s.refreshIntervalHours.toLong()))
        }
    }

    fun say(message: String) {
        toast = message
    }

    fun addPlaylist(form: PlaylistForm) {
        val draft = when (form) {
            is PlaylistForm.Xtream -> SourceDraft(
                "xtream",
                form.name,
                form.serverUrl.trim(),
                form.username.trim(),
                form.password,
            )
            is PlaylistForm.M3u -> SourceDraft(
                "m3u",
                form.name,
                form.playlistUrl.trim(),
                epgUrls = listOfNotNull(form.epgUrl.trim().takeIf { it.isNotEmpty() }),
            )
            is PlaylistForm.Stalker -> SourceDraft(
                "stalker",
                form.name,
                form.portalUrl.trim(),
                secret = form.mac.trim().uppercase(Locale.ROOT),
            )
            is PlaylistForm.LocalFile -> {
                // Any import failure is reported as unreadable and returns before any verification
                // starts.
                val copy = runCatching { LocalPlaylists.import(context, File(form.path)) }.getOrNull()
                if (copy == null) {
                    addError = "Couldn't read that file."
                    return
                }
                SourceDraft("m3u", form.name, "file://" + copy.absolutePath)
            }
        }
        addDraft(draft)
    }

    /** Verify the source, add it, sync it, then go home. */
    fun addDraft(draft: SourceDraft) {
        addError = null
        busy = "Checking your login\u2026"
        scope.launch {
            try {
                when (graph.sourceRepository.verify(draft)) {
                    VerifyResult.Ok -> {
                        val id = graph.sourceRepository.add(draft)
                        busy = "Loading channels and TV Guide\u2026"
                        graph.syncRunner.syncSource(id)
                        SyncScheduler.schedule(
                            context,
                            interval = Duration.ofHours(settings.refreshIntervalHours.toLong()),
                        )
                        busy = null
                        home()
                        say("Playlist added")
                    }
                    VerifyResult.LoginRejected -> {
                        busy = null
                        addError = "The provider rejected this login. Check the username and password."
                    }
                    VerifyResult.Unreachable -> {
                        busy = null
                        addError = "Couldn't reach that server. Check the address and your connection."
                    }
                    VerifyResult.Invalid -> {
                        busy = null
                        addError = "Some details look wrong. Check the address."
                    }
                }
            } catch (e: Exception) {
                busy = null
                addError = "Couldn't add the playlist (${e.javaClass.simpleName})."
            }
        }
    }

    /** Sync one source, or all of them when [sourceId] is null. */
    fun updateEpg(sourceId: String?) {
        busy = "Updating EPG\u2026"
        scope.launch {
            // The sync reports a source's failure in its result; anything it throws is caught too, so
            // busy is always cleared.
            val failed = runCatching {
                if (sourceId == null) graph.syncRunner.syncAll().failed > 0 else graph.syncRunner.syncSource(sourceId).failure != null
            }.getOrDefault(true)
            busy = null
            say(if (failed) "Couldn't update the EPG" else "EPG updated")
        }
    }

    fun removePlaylist(id: String) {
        scope.launch {
            graph.sourceRepository.remove(id)
            say("Playlist removed")
        }
    }

    fun onTuneState(state: TuneState) {
        tune = state
    }

    fun showBanner(nowMillis: Long) {
        // For example, a 5 s timeout at nowMillis 1,000 gives bannerUntil 6,000.
        bannerUntil = settings.bannerTimeoutSeconds * 1000L + nowMillis
    }

    /** Locked when a parental lock is set and a group is locked, or adult content is hidden and the channel is adult. */
    private fun locked(channel: Channel): Boolean {
        // With no PIN configured, nothing is locked.
        settings.parentalLock ?: return false
        return channel.groups.any {
            it in settings.lockedGroups || (settings.hideAdultContent && isAdult(channel))
        }
    }

    /** Runs [action] now, or after the PIN when the channel is locked; an unlock lasts four hours. */
    fun guarded(channel: Channel, action: () -> Unit) {
        // One unlock opens every locked channel until unlockedUntil. Before any unlock the value
        // is 0, so a locked channel always asks.
        if (locked(channel) && System.currentTimeMillis() > unlockedUntil) {
            go(
                Screen.Pin {
                    // 14,400,000 ms is 4 h. The window is set before the action runs, so anything
                    // the action tunes is already inside it.
                    unlockedUntil = System.currentTimeMillis() + 14_400_000L
                    action()
                },
            )
        } else {
            action()
        }
    }

    /**
     * With no parental lock, any PIN passes.
     */
    fun checkPin(pin: String): Boolean = settings.parentalLock?.verify(pin) ?: true

    /** Tune through the engine when connected, else just record the sample channel. */
    fun tune(channel: Channel, nowMillis: Long, record: Boolean = true) {
        showBanner(nowMillis)
        // A live tune always ends catch-up/VOD mode.
        catchupPlaying = false
        if (sample) {
            if (channel.id in Fixtures.failingChannels) {
                tune = TuneState.Failed(channel.id, "Sample channel set to fail", sampleChannel)
            } else {
                sampleChannel = channel.id
                tune = TuneState.Playing(channel.id)
            }
            return
        }
        // A channel without a stream URL is ignored silently. The banner still shows.
        val url = snapshot?.streamUrls?.get(channel.id) ?: return
        scope.launch {
            val playable = try {
                graph.playUrlResolver.resolvePlayUrl(sourceOf(channel.id), url)
            } catch (e: Exception) {
                // The channel still playing is passed with the failure.
                tune = TuneState.Failed(channel.id, "Couldn't get a link for this channel", playing)
                return@launch
            }
            // currentUrl changes only after a link was resolved. A failed resolve keeps the
            // previous URL.
            currentUrl = playable
            engine?.tune(channel.id, playable)
            if (record) store.watched(channel.id, Instant.now())
        }
    }

    /** Watch a channel: tune it and open the player, behind the PIN gate if locked. */
    fun watch(channel: Channel, nowMillis: Long) {
        guarded(channel) {
            tune(channel, nowMillis)
            // In sample mode the user stays on the current screen.
            if (!sample) go(Screen.Player)
        }
    }

    /** Play a programme's catch-up archive. */
    fun playCatchup(details: ProgrammeDetails, fromStart: Boolean) {
        guarded(details.channel) {
            if (sample) {
                say("Catch-up plays once you add a playlist"); return@guarded
            }
            scope.launch {
                val url = (runCatching { graph.playUrlResolver.catchupUrl(details.channel, details.airing, Instant.now()) }.getOrNull() as? CatchupResult.Url)?.url
                if (url == null) {
                    say("Couldn't open catch-up for this programme"); return@launch
                }
                currentUrl = url
                engine?.playCatchup(details.channel.id, url, 0L, null)
                // This is set after the engine call. A later live tune resets it.
                catchupPlaying = true
                go(Screen.Player)
            }
        }
    }

    /** CH+/CH−: move within the visible set and play that channel. */
    // CH+ steps from [from]: the playing channel, or after a failed tune the channel that failed; a locked one asks for the PIN.
    fun channelUp(nowMillis: Long, from: ChannelId? = playing): Unit? =
        ChannelNavigator(visibleChannels).next(from)?.let { c ->
            guarded(c) { tune(c, nowMillis) }
        }

    fun channelDown(nowMillis: Long): Unit? =
        ChannelNavigator(visibleChannels).previous(playing)?.let { c ->
            guarded(c) { tune(c, nowMillis) }
        }

    fun lastChannel(nowMillis: Long) {
        if (sample) return
        // Tuned like any other channel, so its link, the live mode and the recents follow it.
        channel(engine?.arbiter?.lastChannel())?.let { c -> guarded(c) { tune(c, nowMillis) } }
    }

    fun togglePauseLive() {
        engine?.togglePauseLive()
    }

    fun goLive() {
        engine?.goLive()
    }

    val canPauseLive: Boolean get() = engine?.canPauseLive == true

    // ——— Number entry ———

    /** A digit into the buffer; jumps once the buffer commits a number. */
    fun digit(d: Char, nowMillis: Long) {
        val number = numberEntry.type(d, nowMillis)
        // The pill mirrors the buffer after every key.
        typedDigits = numberEntry.digits
        if (number != null) goToNumber(number, nowMillis)
    }

    /** Time the buffer forward; jumps if it timed out holding digits. */
    fun tickNumberEntry(nowMillis: Long) {
        numberEntry.tick(nowMillis)?.let { goToNumber(it, nowMillis) }
        // This is refreshed after the tick, which may have committed and emptied the buffer.
        typedDigits = numberEntry.digits
    }

    /** Commit on demand — jump now; nothing if no digits. */
    fun commitNumber(nowMillis: Long) {
        numberEntry.commit()?.let { goToNumber(it, nowMillis) }
        typedDigits = ""
    }

    private fun goToNumber(number: String, nowMillis: Long) {
        typedDigits = ""
        // This searches the whole lineup, not the filtered rows. A typed number can reach a
        // channel the current filter hides.
        ChannelNavigator(channels).byNumber(number)?.let { ch ->
            guarded(ch) { tune(ch, nowMillis); if (!sample && screen != Screen.Player) go(Screen.Player) }
        }
    }

    // ——— Favorites ———

    fun toggleFavorite(id: ChannelId, isFavorite: Boolean) {
        if (sample) return
        scope.launch { store.toggleFavorite(id, isFavorite) }
    }

    // ——— Sleep timer ———

    fun startSleepTimer(minutes: Int) {
        // Zero or negative minutes turn the timer off.
        sleepTimer = if (minutes <= 0) null else SleepTimer(minutes, System.currentTimeMillis())
        say(if (minutes <= 0) "Sleep timer off" else "Sleep timer: $minutes min")
    }

    fun extendSleep() {
        // Nothing happens when no timer is running.
        sleepTimer = sleepTimer?.extend(30)
    }

    /** Pause playback and go home once the timer lapses. */
    fun tickSleep(nowMs: Long) {
        val t = sleepTimer ?: return
        if (t.expired(nowMs)) {
            sleepTimer = null
            // This pauses rather than stops, so playback can resume later.
            engine?.player?.pause()
            home()
        }
    }

    // ——— Recording and reminders ———

    fun recordOnce(airing: Airing): Job = scope.launch {
        DvrActions.recordOnce(context, airing)
        say("Recording scheduled")
    }

    fun recordSeries(airing: Airing): Job = scope.launch {
        DvrActions.recordSeries(context, airing)
        say("Series recording set")
    }

    fun remind(details: ProgrammeDetails): Job = scope.launch {
        DvrActions.addReminder(context, details.airing, details.channel.name)
        say("We'll remind you when it starts")
    }

    fun launchDvr(block: suspend (Context) -> Unit): Job = scope.launch { block(context) }

    // ——— Movies and Series ———

    fun openVod() {
        go(Screen.Vod)
        scope.launch {
            // Only the first Xtream source is used for Movies and Series.
            val source = graph.vodRepository.xtreamSources().firstOrNull()
            if (source == null) {
                say("Movies and Series need an Xtream Codes playlist")
                return@launch
            }
            vodSourceId = source.id
            busy = "Loading Movies and Series\u2026"
            // Any failure loading the catalogue becomes null, which triggers the message below.
            vodCatalog = runCatching { graph.vodRepository.catalog(source.id) }.getOrNull()
            busy = null
            if (vodCatalog == null) say("Couldn't load Movies and Series")
        }
    }

    fun playMovie(sourceId: String, movie: VodStream, fromMs: Long): Job = scope.launch {
        val url = runCatching { graph.vodRepository.movieUrl(sourceId, movie) }.getOrNull()
        if (url == null) {
            say("Couldn't open this movie")
            return@launch
        }
        startVod(VodBrowser.movieContentId(movie.streamId), movie.name, sourceId, url, fromMs)
    }

    fun playEpisode(sourceId: String, series: Series, ep: Episode, fromMs: Long): Job = scope.launch {
        // The episode is registered before the URL fetch, so the entry stays even if the fetch
        // fails.
        vodEpisodes[ep.id] = EpisodeRef(series, ep)
        val url = runCatching { graph.vodRepository.episodeUrl(sourceId, ep) }.getOrNull()
        if (url == null) {
            say("Couldn't open this episode")
            return@launch
        }
        startVod(
            VodBrowser.episodeContentId(ep.id),
            "${series.name} S${ep.season} E${ep.number}",
            sourceId,
            url,
            fromMs,
        )
    }

    private fun startVod(contentId: String, title: String, sourceId: String, url: String, fromMs: Long) {
        // Without an engine nothing changes, including vodNowPlaying.
        val p = engine ?: return
        vodNowPlaying = Triple(contentId, title, sourceId)
        currentUrl = url
        // The "vod:" prefix keeps VOD content ids apart from real channel ids.
        p.playCatchup(ChannelId("vod:$contentId"), url, fromMs, null)
        catchupPlaying = true
        go(Screen.Player)
    }

    /** Store the playing VOD title's position, once its duration is known. */
    fun saveVodProgress() {
        // Nothing is stored when no VOD title is playing or no engine is attached.
        val (id, title, source) = vodNowPlaying ?: return
        val p = engine?.player ?: return
        val pos = p.currentPosition
        // Media3 reports an unknown duration as a negative value. Until the duration is known, no
        // progress is saved.
        val dur = p.duration.takeIf { it > 0L } ?: return
        scope.launch { graph.vodRepository.saveProgress(id, pos, dur, title, source) }
    }

    fun leavePlayer() {
        // A failed tune's actions close with the player, as their own Back does.
        if (tune is TuneState.Failed) tune = TuneState.Idle
        // Progress is saved first. saveVodProgress reads vodNowPlaying, which is cleared just
        // below.
        saveVodProgress()
        if (vodNowPlaying != null) {
            vodNowPlaying = null
            catchupPlaying = false
            // Only VOD playback is stopped on leaving. Live and catch-up keep playing.
            engine?.player?.stop()
        }
    }

    fun playRecording(rec: Recording) {
        val path = rec.filePath
        if (path == null) {
            say("This recording has no file yet"); return
        }
        val f = File(path)
        if (!f.exists()) {
            say("The recording file is missing"); return
        }
        val url = Uri.fromFile(f).toString()
        currentUrl = url
        // The "rec:" prefix keeps recording ids apart from real channel ids.
        engine?.playCatchup(ChannelId("rec:${rec.id}"), url, 0L, null)
        catchupPlaying = true
        go(Screen.Player)
    }

    /**
     * A null id matches no channel.
     */
    fun channel(id: ChannelId?): Channel? = channels.firstOrNull { it.id == id }

    companion object {
        const val KEY_SAMPLE_OK = "sample_ok"
        const val KEY_SETTINGS = "app_settings"

        /**
         * This is case-insensitive with a leading word boundary only. "XXX Movies" matches, and so
         * does "Adults Only".
         */
        private val adultPattern = Regex("(?i)\\b(adult|xxx|18\\+|porn)")

        /** A channel is adult when any of its groups looks adult. */
        fun isAdult(c: Channel): Boolean = c.groups.any { adultPattern.containsMatchIn(it) }

        /** The source part of a channel id: everything before the first ':'. */
        fun sourceOf(id: ChannelId): String = id.value.substringBefore(':')
    }
}
