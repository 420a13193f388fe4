/*
 * Room DAO for XMLTV channel rows grouped by sourceId, where replace swaps one source's whole
 * channel set.
 */
package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface XmltvChannelDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(channels: List<XmltvChannelEntity>)

    /** Drops the source's channels, then inserts the new ones in chunks of 1000. */
    suspend fun replace(sourceId: String, channels: List<XmltvChannelEntity>) {
        // Deleting first drops channels that are missing from the new list.
        deleteForSource(sourceId)
        // For example, 2500 channels are inserted as batches of 1000, 1000 and 500.
        channels.chunked(1000).forEach { insert(it) }
    }

    @Query("DELETE FROM xmltv_channels WHERE sourceId = :sourceId")
    suspend fun deleteForSource(sourceId: String)

    @Query("SELECT * FROM xmltv_channels WHERE sourceId = :sourceId ORDER BY name COLLATE NOCASE")
    suspend fun forSource(sourceId: String): List<XmltvChannelEntity>
}
