package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.RecordingStatus
import com.ralsavia.core.model.Watchlist
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DvrRepository(private val db: GuideDatabase) {

    companion object

    // ── Follow state ──────────────────────────────────────────────────────────
    suspend fun unfollow(airing: Airing) {
        // If no followed entry matches this airing, nothing is changed.
        Watchlist.match(followed(), airing)?.let { unfollow(it.key) }
    }

    suspend fun isFollowed(airing: Airing): Boolean = Watchlist.isFollowed(followed(), airing)

    // ── Favourite teams ───────────────────────────────────────────────────────
    fun observeFavoriteTeams(): Flow<List<String>> =
        db.favoriteTeams().observeAll().map { rows -> rows.map { it.display } }

    suspend fun addFavoriteTeam(name: String) {
        val display = name.trim()
        val key = Watchlist.normalise(display)
        // Names that trim or normalise to an empty key are skipped. Different spellings with the
        // same key share one row, and the latest display text replaces the earlier one.
        if (key.isNotEmpty()) db.favoriteTeams().upsert(FavoriteTeamEntity(key, display))
    }

    suspend fun removeFavoriteTeam(name: String) {
        // The name is normalised the same way as when adding, so any spelling with the same key
        // removes the team.
        db.favoriteTeams().delete(Watchlist.normalise(name))
    }

    /**
     * Permanently deletes a recording and its media file. A failure to delete the file
     * is ignored; the row is removed either way.
     */
    suspend fun deleteRecording(id: String) {
        val entity = db.recordings().get(id) ?: return
        entity.filePath?.let { path -> runCatching { File(path).delete() } }
        db.recordings().delete(id)
    }

    // ── Recording lifecycle ───────────────────────────────────────────────────
    suspend fun markStarted(id: String, filePath: String) {
        db.recordings().setStarted(id, "Recording", filePath)
    }

    suspend fun updateSize(id: String, sizeBytes: Long) {
        db.recordings().setSize(id, sizeBytes)
    }

    suspend fun markFinished(id: String, status: RecordingStatus, error: String?, sizeBytes: Long) {
        // Size is written before status, so a row already holds its final size when its status
        // changes.
        db.recordings().setSize(id, sizeBytes)
        db.recordings().setStatus(id, status.name, error)
    }
}
