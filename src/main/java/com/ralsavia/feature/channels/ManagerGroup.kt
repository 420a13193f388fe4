package com.ralsavia.feature.channels

/**
 * A display group in the channel manager.
 * @param name group name
 * @param hidden whether this group is hidden
 * @param channelCount number of channels in the group
 */
data class ManagerGroup(
    val name: String,
    val hidden: Boolean,
    val channelCount: Int,
)
