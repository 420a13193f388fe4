/*
 * Holds everything one source's sync produced; the publish report and account info are null when a
 * sync has none.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.PublishReport

/**
 * xmltvChannels defaults to an empty list, so callers can leave it out.
 */
data class SyncOutcome(
    val sourceId: String,
    val channels: List<SyncedChannel>,
    val ruleChanges: List<RuleChange>,
    val matches: MatchReport,
    val guides: List<GuideFetch>,
    val publish: PublishReport?,
    /** Xtream account info, if any. */
    val account: XtreamAccountInfo?,
    val xmltvChannels: List<XmltvChannel> = emptyList(),
)
