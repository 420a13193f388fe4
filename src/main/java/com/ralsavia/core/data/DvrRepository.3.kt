package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.FollowedShow
import com.ralsavia.core.model.RecordingTrash
import com.ralsavia.core.model.Watchlist
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DvrRepository(
    private val db: GuideDatabase,
) {

    // ---- trash ----

    /** Hard-delete trashed recordings whose trash period has expired; returns the count. */
    suspend fun purgeTrash(now: Instant): Int {
        // A trashed row with no deletedAtSec never matches, because a null comparison is not true,
        // so it is kept.
        val expired = db.recordings().trashed().filter { e ->
            e.deletedAtSec?.let { RecordingTrash.isExpired(Instant.ofEpochSecond(it), now) } == true
        }
        expired.forEach { deleteRecording(it.id) }
        return expired.size
    }

    // ---- follows ----

    fun observeFollowed(): Flow<List<FollowedShow>> =
        db.followedShows().observeAll().map { list -> list.map { toFollowed(it) } }

    suspend fun followed(): List<FollowedShow> =
        db.followedShows().all().map { toFollowed(it) }

    suspend fun follow(
        airing: Airing,
        anyChannel: Boolean = true,
        mode: FollowMode = FollowMode.Flag,
        now: Instant = Instant.now(),
    ): FollowedShow {
        val f = Watchlist.follow(airing, anyChannel, mode)
        // Upsert by key, so following the same show again replaces the row and resets createdAtSec
        // to now.
        db.followedShows().upsert(
            FollowedShowEntity(
                key = f.key, title = f.title, channelId = f.channelId?.value,
                mode = f.mode.name, createdAtSec = now.epochSecond,
            ),
        )
        return f
    }

    suspend fun setFollowMode(key: String, mode: FollowMode) {
        // An unknown key returns silently; copy keeps title, channel and createdAtSec and changes
        // only the mode.
        val cur = db.followedShows().all().firstOrNull { it.key == key } ?: return
        db.followedShows().upsert(cur.copy(mode = mode.name))
    }

    /** Remove a followed show and its "follow:" recording rule. */
    suspend fun unfollow(key: String) {
        db.followedShows().delete(key)
        // The rule id is the key prefixed with "follow:".
        db.recordingRules().delete("follow:$key")
    }

}
