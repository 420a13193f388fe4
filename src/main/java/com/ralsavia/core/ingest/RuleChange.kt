package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/** Record of which [rule] changed a channel, with before/after. */
data class RuleChange(
    val channelId: ChannelId,
    val rule: Rule,
    val before: String,
    val after: String,
)
