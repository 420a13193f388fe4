package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.Generation
import com.ralsavia.core.model.GenerationPublisher
import java.time.Duration
import java.time.Instant

/**
 * Syncs one provider source. It runs the whole chain —
 *
 *   login → fetch lineup → map → apply rules → stream each guide into the
 *   airing collector → match against the final lineup → publish
 *
 * One XMLTV feed failing is recorded and skipped; a provider that won't log
 * us in, or a channel list that won't come down at all, aborts the sync
 * before anything is published.
 */
class SourceSync(
    private val http: HttpFetcher,
    private val headerHttp: HeaderHttpFetcher? = null, // Stalker needs request headers
    private val now: () -> Instant = { Instant.now() },
) {

    fun sync(
        input: SourceInput,
        rules: List<Rule>,
        epgOverrides: Map<ChannelId, String>,
        previous: Generation?,
        freshness: Duration = Duration.ofHours(36),
        options: SourceOptions = SourceOptions(),
    ): SyncOutcome {
        // 1. Lineup — each source type normalizes into the same Lineup.
        val lineup = when (input) {
            is SourceInput.Xtream -> lineupFromXtream(input)
            is SourceInput.M3u -> lineupFromM3u(input)
            is SourceInput.Stalker -> lineupFromStalker(input)
        }
        // Destructuring is by position, so this order must follow the Lineup field order. The
        // third field is the provider's guide URLs.
        val (providerChannels, streamUrls, providerGuides, account, m3uCatchups) = lineup

        // Rules first; hidden channels are kept, after the visible ones.
        val filtered = RuleEngine.apply(providerChannels, rules)

        // Provider names, before any rule renamed them.
        val names = providerChannels.associate { it.id to it.name }

        // Apply per-channel EPG mapping from overrides
        fun applyOverrides(c: Channel): Channel {
            val customEpg = epgOverrides[c.id]
            return if (customEpg != null) c.copy(epgChannelId = customEpg) else c
        }

        // Hidden channels are added back in provider order, and EPG overrides apply to hidden and
        // visible channels alike.
        val allWithOverrides = (filtered.visible + providerChannels.filter { filtered.hidden.containsKey(it.id) })
            .map(::applyOverrides)

        // Rule order for visible channels, provider order for the rest.
        val originalOrder = (filtered.visible.map { it.id } + providerChannels.map { it.id })
            .distinct().withIndex().associate { it.value to it.index }
        // Visible ids take the first indices and distinct() leaves each remaining provider id its
        // later slot. With visible [C, A] and provider [A, B, C], C=0, A=1, B=2, so hidden B sorts
        // last.
        val visible = allWithOverrides.sortedBy { originalOrder[it.id] }

        // 2. EPG — every feed, through one streaming collector. A feed that
        //    fails to fetch or parse is skipped and recorded; it never sinks
        //    the sync.
        val collector = AiringCollector(visible)
        // Duplicates are dropped so one feed is never parsed into the collector twice.
        val guideUrls = (providerGuides + input.extraEpgUrls).distinct()
        val outcomes = guideUrls.map { url ->
            try {
                val stats = http.open(url).use { XmltvParser.parse(it, collector) }
                GuideFetch(url, stats, error = null)
            } catch (e: Exception) {
                // Only the exception class name is kept. Errors that aren't Exceptions still
                // propagate.
                GuideFetch(url, stats = null, error = e.javaClass.simpleName)
            }
        }

        // 3. Match guide channels against the lineup, then publish.
        val matches = EpgMatcher.match(visible, collector.xmltvChannels.distinctBy { it.id })
        // A source whose every guide fetch failed has nothing TO publish --
        // fall through to no-generation rather than committing an empty EPG
        // over whatever was published last.
        val anyGuideParsed = outcomes.any { it.stats != null }
        // With no guide URLs at all, as for Stalker without extra feeds, nothing is published
        // either.
        val report = if (anyGuideParsed) {
            // One timestamp feeds the id, generatedAt and now so they always agree.
            val timestamp = now()
            GenerationPublisher.publish(
                previous = previous,
                update = GuideShift.shift(collector.airings(), options.timeShiftHours),
                lineup = visible.map { it.id }.toSet(),
                newId = "${input.id}-${timestamp.epochSecond}",
                fetchedAt = timestamp,
                now = timestamp,
                freshness = freshness,
            )
        } else null

        // getValue throws if a channel has no name or stream URL, so each lineup builder must key
        // its URLs with the same ids its mapper gives channels.
        return SyncOutcome(
            sourceId = input.id,
            channels = visible.map { ch ->
                SyncedChannel(
                    channel = ch,
                    providerName = names.getValue(ch.id),
                    streamUrl = streamUrls.getValue(ch.id),
                    hiddenReason = filtered.hidden[ch.id],
                    m3uCatchup = m3uCatchups[ch.id],
                )
            },
            ruleChanges = filtered.changes,
            matches = matches,
            guides = outcomes,
            publish = report,
            account = account,
            xmltvChannels = if (anyGuideParsed) collector.xmltvChannels.distinctBy { it.id } else emptyList(),
        )
    }

    // Only M3u sources carry catchup data.
    private data class Lineup(
        val channels: List<Channel>,
        val streamUrls: Map<ChannelId, String>,
        val guideUrls: List<String>,
        val account: XtreamAccountInfo?,
        val m3uCatchups: Map<ChannelId, M3uCatchup> = emptyMap(),
    )

    private fun lineupFromXtream(input: SourceInput.Xtream): Lineup {
        val client = XtreamClient(input.account, http)
        val info = client.login()
        /**
         * Throwing here aborts the sync before any stream list is fetched.
         */
        if (!info.authenticated) throw LoginRejected("The provider didn't accept this login")
        val streams = client.liveStreams()
        val channels = LineupMapper.fromXtream(input.id, streams, client.liveCategories())

        // Stream URLs keyed by "<source id>:<stream id>". The extension is
        // "ts" unless the account lists formats without it, in which case the
        // first listed format is used.
        val extension = if (info.allowedFormats.isNotEmpty() && "ts" !in info.allowedFormats)
            /**
             * ["m3u8", "ts"] gives "ts", ["m3u8"] gives "m3u8", and an empty list gives "ts".
             */
            info.allowedFormats.first() else "ts"
        val streamUrls = streams.associate {
            ChannelId("${input.id}:${it.streamId}") to client.urls.live(it.streamId, extension)
        }
        return Lineup(channels, streamUrls, listOf(client.urls.xmltv()), info)
    }

    private fun lineupFromStalker(input: SourceInput.Stalker): Lineup {
        // This shadows the plain fetcher, so the Stalker client only ever sees the header-aware
        // one.
        val http = headerHttp
            ?: throw IllegalArgumentException("Stalker needs a header-aware fetcher")
        val client = StalkerClient(input.account, http)
        client.handshake()
        client.getProfile() // called for its side effect; the result is unused
        val genres = client.genres()
        val raw = client.channels()
        val channels = StalkerMapper.toChannels(input.id, raw, genres)
        // Stream URLs are placeholders built from each channel's cmd.
        val streamUrls = raw.associate {
            ChannelId("${input.id}:${it.id}") to StalkerLinks.placeholder(input.id, it.cmd)
        }
        return Lineup(channels, streamUrls, guideUrls = emptyList(), account = null)
    }

    private fun lineupFromM3u(input: SourceInput.M3u): Lineup {
        val playlist = http.open(input.playlistUrl).use { stream ->
            M3uParser.parse(stream.reader())
        }
        val channels = LineupMapper.fromM3u(input.id, playlist)
        // Pairs each channel with its playlist entry by position, taking one
        // entry per distinct URL.
        val urls = channels.zip(playlist.entries.distinctBy { it.url })
            .associate { (ch, entry) -> ch.id to entry.url }
        // This must pair exactly as the URL map above does. zip stops at the shorter list, so a
        // surplus channel gets neither a URL nor a catchup.
        val catchups = channels.zip(playlist.entries.distinctBy { it.url })
            .mapNotNull { (ch, entry) -> entry.catchup?.let { ch.id to it } }
            .toMap()
        return Lineup(channels, urls, playlist.header.epgUrls, account = null, catchups)
    }
}
