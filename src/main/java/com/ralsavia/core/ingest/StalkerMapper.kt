package com.ralsavia.core.ingest

import com.ralsavia.core.model.CatchupCapability
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/** Maps Stalker channels onto the shared [Channel] model. */
object StalkerMapper {

    /**
     * @param genres the account's genre table, used to resolve a channel's genre id
     *   to a readable group name.
     */
    fun toChannels(
        sourceId: String,
        channels: List<StalkerChannel>,
        genres: List<StalkerGenre>,
    ): List<Channel> {
        // An unknown or blank genre title leaves the channel with no group.
        val genreNames = genres.associate { it.id to it.title }
        return channels.map { c ->
            // Archive hours rounded up to whole days
            val days = if (c.archive && c.archiveHours > 0) (c.archiveHours + 23) / 24 else 0
            // The source id prefix keeps channel ids distinct across sources.
            Channel(
                id = ChannelId("$sourceId:${c.id}"),
                name = c.name,
                displayNumber = c.number,
                groups = listOfNotNull(c.genreId?.let { genreNames[it] }?.takeIf { it.isNotBlank() }),
                logoUrl = c.logo,
                epgChannelId = c.xmltvId,
                catchup = if (days > 0) CatchupCapability(days) else null,
            )
        }
    }
}
