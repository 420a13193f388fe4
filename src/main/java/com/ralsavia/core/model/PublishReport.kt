package com.ralsavia.core.model

/** What [GenerationPublisher.publish] made of an update: the new generation and each channel's fate. */
data class PublishReport(
    val generation: Generation,
    val acceptedChannels: Set<ChannelId>,
    val rejected: Map<ChannelId, String>,
    val discarded: Set<ChannelId>,
)
