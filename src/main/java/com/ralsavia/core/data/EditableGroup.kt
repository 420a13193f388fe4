package com.ralsavia.core.data

/** A group as the editor sees it: its name, whether the whole group is hidden, and how many channels it contains. */
data class EditableGroup(val name: String, val hidden: Boolean, val channelCount: Int)
