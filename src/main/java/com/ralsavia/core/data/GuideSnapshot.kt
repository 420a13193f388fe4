package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/**
 * Immutable view of everything the guide screen needs.
 */
data class GuideSnapshot(
    val channels: List<Channel>,
    val schedules: Map<ChannelId, List<Airing>>,
    val streamUrls: Map<ChannelId, String>,
    val favorites: List<ChannelId>,
    val recents: List<ChannelId>,
)
