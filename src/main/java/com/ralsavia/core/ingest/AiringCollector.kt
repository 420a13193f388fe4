package com.ralsavia.core.ingest

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/**
 * Gathers XMLTV programmes into [Airing] objects, joined to channels by [Channel.epgChannelId].
 *
 * Only EPG ids that match an imported channel are collected; everything else is counted and dropped.
 *
 * XMLTV optionally omits `<stop>`. For those, an airing runs until the next programme on the same
 * channel starts; a non-overlap guard then discards any programme that would overlap the one before it.
 *
 * Call [airings] once all programmes have been fed in.
 */
class AiringCollector(channels: List<Channel>) : XmltvSink {
    // epgChannelId (lowercased) -> every internal channel id that claims it (several channels may share one).
    private val byEpgId: Map<String, List<ChannelId>> =
        channels
            .filter { it.epgChannelId != null }
            .groupBy { it.epgChannelId!!.lowercase() }
            .mapValues { (_, v) -> v.map { it.id } }

    private val pending = HashMap<String, MutableList<XmltvProgramme>>()
    private val channelList = ArrayList<XmltvChannel>()

    /** Programmes seen that matched no imported channel. */
    var unjoinedProgrammes = 0
        private set

    /** The `<channel>` entries collected from this source. */
    val xmltvChannels: List<XmltvChannel> get() = channelList

    override fun channel(channel: XmltvChannel) {
        channelList.add(channel)
    }

    override fun programme(programme: XmltvProgramme) {
        val key = programme.channelId.lowercase()
        if (key !in byEpgId) {
            unjoinedProgrammes++
            return
        }
        pending.getOrPut(key) { ArrayList() }.add(programme)
    }

    /** Resolve stop times, guard overlaps, and emit one [Airing] per programme. */
    fun airings(): Map<ChannelId, List<Airing>> {
        val out = HashMap<ChannelId, MutableList<Airing>>()
        for ((epgKey, progs) in pending) {
            // Sorting by start is required: a missing stop is filled from the next programme in
            // this order, and the overlap check only looks at the previous kept airing.
            val sorted = progs.sortedBy { it.start }
            val resolved = ArrayList<Airing>()
            sorted.forEachIndexed { idx, p ->
                val end = p.stop ?: sorted.getOrNull(idx + 1)?.start ?: return@forEachIndexed
                // Zero-length or reversed times are dropped.
                if (end <= p.start) return@forEachIndexed
                val last = resolved.lastOrNull()
                // The comparison is against the last airing kept, not the last one seen, so a
                // skipped programme never blocks the next one.
                if (last != null && p.start < last.end) return@forEachIndexed // overlaps previous — skip
                resolved.add(
                    Airing(
                        id = "${p.channelId}@${p.start.epochSecond}",
                        channelId = ChannelId("xmltv:${p.channelId}"), // replaced per-channel below
                        title = p.title,
                        start = p.start,
                        end = end,
                        description = p.description,
                    ),
                )
            }
            // getValue cannot fail, because programme() only stores keys found in byEpgId.
            for (cid in byEpgId.getValue(epgKey)) {
                // The id is rebuilt per channel so channels sharing one EPG id get distinct ids.
                // For example, a start at epoch second 3600 on channel "a" gives "a@3600".
                out.getOrPut(cid) { ArrayList() }
                    .addAll(resolved.map { it.copy(id = "${cid.value}@${it.start.epochSecond}", channelId = cid) })
            }
        }
        return out
    }
}
