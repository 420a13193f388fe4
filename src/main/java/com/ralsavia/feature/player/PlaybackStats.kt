package com.ralsavia.feature.player

/** What the stats overlay and the banner's codec line show; null fields are unknown. */
data class PlaybackStats(
    val videoFormat: String?,
    val audio: String?,
    val bitrateKbps: Int?,
    val bufferedMs: Long,
    val droppedFrames: Int,
    val decoderName: String?,
)
