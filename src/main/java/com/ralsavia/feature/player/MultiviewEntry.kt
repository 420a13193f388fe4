/*
 * Holds one multiview tile's channel, stream URL and the player decoding it.
 */
package com.ralsavia.feature.player

import androidx.media3.exoplayer.ExoPlayer
import com.ralsavia.core.model.ChannelId

/**
 * MultiviewController releases player when the tile is replaced or removed.
 */
class MultiviewEntry(
    val channelId: ChannelId,
    internal val url: String,
    val player: ExoPlayer,
)
