/*
 * Room table that maps each channel id, as primary key, to one EPG channel id.
 */
package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "epg_overrides")
data class EpgOverrideEntity(@PrimaryKey val channelId: String, val epgChannelId: String)
