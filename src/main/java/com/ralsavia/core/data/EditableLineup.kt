package com.ralsavia.core.data

/** The full editable lineup: all groups and all channels. */
data class EditableLineup(val groups: List<EditableGroup>, val channels: List<EditableChannel>) {
    /** Channels that belong to [group]; "Ungrouped" yields the channels without any group. */
    fun channelsIn(group: String): List<EditableChannel> =
        if (group == "Ungrouped") channels.filter { it.groups.isEmpty() }
        else channels.filter { ch -> ch.groups.any { it.equals(group, ignoreCase = true) } }
}
