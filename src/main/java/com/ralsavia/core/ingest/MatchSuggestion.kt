package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * A fuzzy (non-exact) suggested match between a channel and an XMLTV channel.
 */
data class MatchSuggestion(
    val channelId: ChannelId,
    val xmltvId: String,
    val xmltvName: String,
    val evidence: MatchEvidence,
    val score: Double,
)
