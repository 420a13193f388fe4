package com.ralsavia.core.data

/** A channel's id, name and stream URL. */
data class ChannelStreamRow(
    val id: String,
    val name: String,
    val streamUrl: String,
)
