/*
 * Holds channel match results: one exact string per channel, lists of suggestions, and unmatched
 * channels.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

data class MatchReport(
    val exact: Map<ChannelId, String>,
    val suggestions: Map<ChannelId, List<MatchSuggestion>>,
    val unmatched: List<ChannelId>,
)
