/*
 * Turns stored channel rows and group-membership rows into the editor's lineup: memberships are
 * indexed by channel, each channel becomes an editable entry carrying its ordered group names, and
 * groups are then derived from those entries.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.ChannelId
import java.util.Locale

/**
 * Builds the lineup the editor works on: every group (case-insensitive merge, first-seen label,
 * channels without groups under "Ungrouped") with its channels, plus the full channel list.
 */
internal fun buildEditableLineup(
    channels: List<ChannelEntity>,
    groups: List<ChannelGroupEntity>,
): EditableLineup {
    // Each channel's group names follow ascending position, so a channel's lowest-positioned group
    // comes first.
    val byChannel = groups.groupBy { it.channelId }.mapValues { (_, gs) ->
        gs.sortedBy { it.position }.map { it.groupName }
    }
    val editableChannels = channels.map { c ->
        EditableChannel(
            id = ChannelId(c.id),
            sourceId = c.sourceId,
            name = c.name,
            providerName = c.providerName,
            number = c.number,
            groups = byChannel[c.id].orEmpty(),
            hidden = c.hiddenReason != null,
            hiddenReason = c.hiddenReason,
            epgChannelId = c.epgChannelId,
            logoUrl = c.logoUrl,
        )
    }
    // Names differing only in case, such as "News" and "news", share the key "news" and become one
    // group labeled with whichever spelling appears first in channel order.
    val lineupGroups = editableChannels
        .flatMap { c -> c.groups.ifEmpty { listOf("Ungrouped") }.map { it to c } }
        .groupBy { (name, _) -> name.lowercase(Locale.ROOT) }
        .values
        .map { vs ->
            val channels = vs.map { it.second }
            // A group counts as hidden only when every member channel is hidden.
            EditableGroup(vs.first().first, channels.all { it.hidden }, channels.size)
        }
    return EditableLineup(lineupGroups, editableChannels)
}
