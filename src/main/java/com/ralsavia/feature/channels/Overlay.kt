package com.ralsavia.feature.channels

/**
 * Overlays the channel manager can show on top of itself for a channel or a group.
 */
sealed interface Overlay {
    data class RenameChannel(val channel: ManagerChannel) : Overlay
    data class CustomGroup(val channel: ManagerChannel) : Overlay
    /**
     * Groups have no separate id here, so group overlays identify a group by its name.
     */
    data class SortGroup(val group: String) : Overlay
    data class RenameGroup(val group: String) : Overlay
    data class ChannelActions(val channel: ManagerChannel) : Overlay
    data class MoveChannel(val channel: ManagerChannel) : Overlay
}
