/*
 * Room row for the channels table; indices on sourceId, epgChannelId and position serve lookups by
 * source or guide id and ordering.
 */
package com.ralsavia.core.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A channel as ingested and indexed.
 */
@Entity(
    tableName = "channels",
    indices = [Index("sourceId"), Index("epgChannelId"), Index("position")],
)
/**
 * Both catchup fields default to null in Kotlin and NULL in the schema, so callers may omit them.
 */
data class ChannelEntity(
    @PrimaryKey val id: String,
    val sourceId: String,
    val name: String,
    val providerName: String,
    val number: String?,
    val logoUrl: String?,
    val epgChannelId: String?,
    val catchupDays: Int?,
    val streamUrl: String,
    val position: Int,
    /** Non-null when the channel is hidden. */
    val hiddenReason: String?,
    @ColumnInfo(defaultValue = "NULL") val catchupMode: String? = null,
    @ColumnInfo(defaultValue = "NULL") val catchupSource: String? = null,
)
