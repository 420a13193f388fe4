package com.ralsavia.feature.channels

/** A channel entry for the channel manager. */
data class ManagerChannel(
    val id: String,
    val name: String,
    val number: String?,
    val hidden: Boolean,
    val epgChannelId: String?,
)
