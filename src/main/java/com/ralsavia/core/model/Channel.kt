package com.ralsavia.core.model

/**
 * Only id and name are required; other fields default to empty or absent.
 */
public data class Channel(
    val id: ChannelId,
    val name: String,
    /** The channel's display number; null = no number. */
    val displayNumber: String?,
    val groups: List<String> = emptyList(),
    val logoUrl: String? = null,
    /** EPG channel identifier; null = no identifier. */
    val epgChannelId: String? = null,
    /** Provider-declared catchup capability; null = none declared. */
    val catchup: CatchupCapability? = null,
)
