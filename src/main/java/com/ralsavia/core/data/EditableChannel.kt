package com.ralsavia.core.data

import com.ralsavia.core.model.ChannelId

/**
 * A channel as the editor sees it: identity, current group memberships and hidden state.
 *
 * @param hiddenReason why the channel is hidden, or null.
 */
data class EditableChannel(
    val id: ChannelId,
    val sourceId: String,
    val name: String,
    val providerName: String,
    val number: String?,
    val groups: List<String>,
    val hidden: Boolean,
    val hiddenReason: String?,
    val epgChannelId: String?,
    val logoUrl: String?,
)
