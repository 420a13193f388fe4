package com.ralsavia.core.ingest

import com.ralsavia.core.model.CatchupCapability
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/**
 * Normalizes source lineups into the canonical [Channel] shape. Channel ids
 * are derived from the source id plus an upstream key.
 */
object LineupMapper {

    /**
     * Maps an Xtream live-stream list. Category ids without a matching
     * category are dropped.
     */
    fun fromXtream(
        sourceId: String,
        streams: List<XtreamLiveStream>,
        categories: List<XtreamCategory>,
    ): List<Channel> {
        // A repeated category id keeps the last name seen.
        val names = categories.associate { it.id to it.name }
        return streams.map { s ->
            Channel(
                id = ChannelId("$sourceId:${s.streamId}"),
                name = s.name,
                displayNumber = s.number,
                groups = s.categoryIds.mapNotNull { names[it] }.distinct(),
                logoUrl = s.icon,
                epgChannelId = s.epgChannelId,
                catchup = s.archiveDays?.takeIf { it > 0 }?.let { CatchupCapability(it) },
            )
        }
    }

    /**
     * Entries repeating a URL collapse to the first one, so no two channels get the same
     * hash-derived id from one URL.
     */
    fun fromM3u(sourceId: String, playlist: Playlist): List<Channel> {
        // A file-name key already taken by an earlier entry falls back to the URL hash.
        val used = HashSet<String>()
        return playlist.entries.distinctBy { it.url }.map { e ->
            val key = stableKey(e).takeIf { used.add(it) } ?: urlHash(e.url)
            Channel(
                id = ChannelId("$sourceId:$key"),
                name = e.name,
                displayNumber = e.channelNumber,
                groups = e.groups,
                logoUrl = e.logo,
                epgChannelId = e.tvgId,
                catchup = e.catchup?.let { CatchupCapability(it.days) },
            )
        }
    }

    /**
     * Uses the URL's file name (without query and extension) when it is all
     * digits; otherwise falls back to a hex hash of the URL.
     */
    private fun stableKey(e: PlaylistEntry): String {
        val tail = e.url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
        if (tail.isNotEmpty() && tail.all { it.isDigit() }) return tail
        return urlHash(e.url)
    }

    // Negative hash codes go through toUInt, so -1 becomes "ffffffff" and keys never carry a minus
    // sign.
    private fun urlHash(url: String): String = url.hashCode().toUInt().toString(16)
}
