package com.ralsavia.feature.player

/** Everything a multiview tile needs from its channel, resolved once. */
data class MultiviewTile(
    val channelName: String,
    val nowTitle: String?,
)
