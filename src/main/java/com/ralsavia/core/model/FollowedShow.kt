package com.ralsavia.core.model

/**
 * A programme the user has asked to be notified about (or to have recorded).
 *
 * @param key the normalised follow key.
 * @param title the display title captured when following, for the list UI.
 * @param channelId when non-null, only airings on this channel match; when
 *   null, the title matches on any channel.
 * @param mode what to do with matching airings.
 */
data class FollowedShow(
    val key: String,
    val title: String,
    val channelId: ChannelId? = null,
    val mode: FollowMode = FollowMode.Flag,
)
