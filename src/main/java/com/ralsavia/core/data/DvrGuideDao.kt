package com.ralsavia.core.data

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** The guide as the DVR reads it: channel streams and the airings in a time window. */
@Dao
interface DvrGuideDao {
    @Query("SELECT id, name, streamUrl FROM channels ORDER BY position")
    fun observeChannels(): Flow<List<ChannelStreamRow>>

    @Query("SELECT id, name, streamUrl FROM channels ORDER BY position")
    suspend fun channelStreams(): List<ChannelStreamRow>

    /** Null when no channel has this id. */
    @Query("SELECT id, name, streamUrl FROM channels WHERE id = :id")
    suspend fun channelStream(id: String): ChannelStreamRow?

    /** Airings that overlap [fromSec, toSec), by channel and then start. */
    @Query(
        "SELECT * FROM airings WHERE startEpochSec < :toSec AND endEpochSec > :fromSec " +
            "ORDER BY channelId, startEpochSec",
    )
    suspend fun airingsInWindow(fromSec: Long, toSec: Long): List<AiringEntity>
}
