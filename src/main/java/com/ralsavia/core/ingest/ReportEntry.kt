package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * What a step changed for one channel, with an explanation.
 */
data class ReportEntry(
    val channelId: ChannelId,
    val kind: ChangeKind,
    val before: String,
    val after: String,
    val explanation: String,
)
