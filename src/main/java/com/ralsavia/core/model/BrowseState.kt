package com.ralsavia.core.model

import java.time.Instant

/** Browsing state: focused channel, time anchor, guide view and channel filter. */
public data class BrowseState(
    val channelId: ChannelId,
    val timeAnchor: Instant,
    val view: GuideView = GuideView.GRID,
    val filter: ChannelFilter = ChannelFilter.All,
)
