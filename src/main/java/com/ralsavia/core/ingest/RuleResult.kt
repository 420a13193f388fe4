package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/**
 * Result of applying a rule stack.
 */
data class RuleResult(
    /** Channels that remain visible. */
    val visible: List<Channel>,
    /** Hiding reason per hidden channel, keyed by its id. */
    val hidden: Map<ChannelId, String>,
    /** Changes made by the rules. */
    val changes: List<RuleChange>,
)
