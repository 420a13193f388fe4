package com.ralsavia.core.model

/**
 * The immutable screen state for the viewer.
 *
 * Playback scalars are top-level; [browse] is the sub-state the guide reads.
 */
data class ViewerState private constructor(
    val playingChannelId: ChannelId?,
    val previousPlayingChannelId: ChannelId?,
    val browse: BrowseState?,
)
