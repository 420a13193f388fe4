package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.Index

/** Membership of a channel in a group; a channel may belong to several groups. */
@Entity(tableName = "channel_groups", primaryKeys = ["channelId", "groupName"], indices = [Index("groupName")])
data class ChannelGroupEntity(
    val channelId: String,
    val groupName: String,
    /** Sort position. */
    val position: Int,
)
