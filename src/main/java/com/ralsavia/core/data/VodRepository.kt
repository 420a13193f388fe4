/*
 * Loads and caches the Movies and TV Shows catalog for each Xtream source, and builds stream URLs,
 * detail lookups, resume progress and favorites on the Room database. catalog() checks memory
 * first, then the JSON file on disk, and then the provider. A successful fetch updates both
 * caches. A failed fetch falls back to whatever snapshot exists. Progress and favorites go
 * straight to the database DAOs. Every provider call builds a fresh client from the stored source
 * row and the vault password.
 */
package com.ralsavia.core.data

import androidx.room.withTransaction

import com.ralsavia.core.ingest.Episode
import com.ralsavia.core.ingest.HttpFetcher
import com.ralsavia.core.ingest.ResumePoint
import com.ralsavia.core.ingest.SeriesInfo
import com.ralsavia.core.ingest.VodCachePolicy
import com.ralsavia.core.ingest.VodCatalog
import com.ralsavia.core.ingest.VodCatalogCodec
import com.ralsavia.core.ingest.VodInfo
import com.ralsavia.core.ingest.VodProgress
import com.ralsavia.core.ingest.VodStream
import com.ralsavia.core.ingest.WatchEntry
import com.ralsavia.core.ingest.XtreamAccount
import com.ralsavia.core.ingest.XtreamVodClient

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cached Movies & TV Shows data per Xtream source, stream URLs, resume
 * progress and favorites.
 *
 * Catalogs are kept in memory and persisted as JSON under [cacheDir]; a stale
 * or unreachable provider falls back to the last cached catalog. Catalog
 * loads serialise through [lock].
 */
class VodRepository(
    private val db: GuideDatabase,
    private val vault: CredentialVault,
    private val fetcher: HttpFetcher,
    private val cacheDir: File,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val lock = Mutex()
    /**
     * Maps a source id to its catalog and the time it was fetched, in milliseconds; only catalog()
     * reads or writes it, under the lock.
     */
    private val memory = HashMap<String, Pair<VodCatalog, Long>>()

    /**
     * Only rows whose kind is "xtream" are offered, because client() rejects every other kind.
     */
    suspend fun xtreamSources(): List<VodSource> = db.sources().all()
        .filter { it.kind == "xtream" }
        .map { VodSource(it.id, it.name) }

    suspend fun catalog(sourceId: String, forceRefresh: Boolean = false): VodCatalog {
        return lock.withLock {
            withContext(Dispatchers.IO) {
                val now = nowMs()
                // A snapshot read from disk is copied into memory, so later calls skip the file.
                val snapshot = memory[sourceId] ?: readDisk(sourceId)?.also { memory[sourceId] = it }
                // Passing forceRefresh skips the freshness check, but a stale or forced snapshot
                // is still kept as the fallback below.
                if (!forceRefresh && snapshot != null &&
                    VodCachePolicy.isFresh(snapshot.second, now)
                ) return@withContext snapshot.first

                // Only an IOException falls back here; the IllegalArgumentException from
                // client()'s checks reaches the caller.
                val client = try {
                    client(sourceId)
                } catch (failure: IOException) {
                    return@withContext snapshot?.first ?: throw failure
                }
                try {
                    // The four lists are fetched in turn, and any IOException discards them all,
                    // so the cache never holds a partial catalog.
                    val catalog = VodCatalog(
                        movieCategories = client.vodCategories(),
                        seriesCategories = client.seriesCategories(),
                        movies = client.vodStreams(),
                        series = client.series(),
                    )
                    // The timestamp is the time taken before the fetch began, not the time it
                    // finished.
                    memory[sourceId] = catalog to now
                    // Disk failures are swallowed inside writeDisk, so the fresh catalog is
                    // returned even if it was not saved.
                    writeDisk(sourceId, catalog, now)
                    catalog
                } catch (failure: IOException) {
                    snapshot?.first ?: throw failure
                }
            }
        }
    }

    suspend fun movieInfo(sourceId: String, streamId: Long): VodInfo =
        withContext(Dispatchers.IO) { client(sourceId).vodInfo(streamId) }

    suspend fun seriesInfo(sourceId: String, seriesId: Long): SeriesInfo =
        withContext(Dispatchers.IO) { client(sourceId).seriesInfo(seriesId) }

    /**
     * A missing container extension defaults to DEFAULT_EXTENSION, so a movie without one gets an
     * mp4 URL.
     */
    suspend fun movieUrl(sourceId: String, movie: VodStream): String =
        client(sourceId).urls.movie(movie.streamId, movie.containerExtension ?: DEFAULT_EXTENSION)

    suspend fun episodeUrl(sourceId: String, episode: Episode): String =
        client(sourceId).urls.episode(episode.id, episode.containerExtension ?: DEFAULT_EXTENSION)

    suspend fun saveProgress(
        contentId: String,
        positionMs: Long,
        durationMs: Long,
        title: String,
        sourceId: String,
    ) {
        // Negative positions or durations are stored as 0, and the watch time comes from the
        // injected clock.
        db.vod().upsertProgress(
            VodProgressEntity(
                contentId = contentId,
                positionMs = positionMs.coerceAtLeast(0),
                durationMs = durationMs.coerceAtLeast(0),
                lastWatchedMs = nowMs(),
                title = title,
                sourceId = sourceId,
            ),
        )
    }

    /** Continue-watching entries, at most [limit]. */
    fun observeContinueWatching(limit: Int = 50): Flow<List<WatchEntry>> =
        db.vod().observeProgress(limit).map { rows ->
            rows.map {
                VodProgress.entry(it.contentId, it.positionMs, it.durationMs, it.lastWatchedMs)
            }
        }

    suspend fun resume(contentId: String): ResumePoint? =
        db.vod().progress(contentId)?.let {
            // Returns null when no progress row exists for the content id.
            VodProgress.entry(it.contentId, it.positionMs, it.durationMs, it.lastWatchedMs).point
        }

    suspend fun clearProgress(contentId: String) {
        db.vod().deleteProgress(contentId)
    }

    /**
     * The check and the flip run in one transaction, so two concurrent toggles cannot both add.
     * The result is the new favorite state.
     */
    suspend fun toggleFavorite(contentId: String): Boolean = db.withTransaction {
        val isFav = db.vod().isFavorite(contentId)
        if (!isFav) {
            db.vod().addFavorite(VodFavoriteEntity(contentId))
            true
        } else {
            db.vod().removeFavorite(contentId)
            false
        }
    }

    fun observeFavorites(): Flow<Set<String>> =
        db.vod().observeFavorites().map { it.toSet() }

    /**
     * Reads the source and the password on every call; nothing is cached between calls.
     */
    private suspend fun client(sourceId: String): XtreamVodClient {
        val source = db.sources().get(sourceId)
        require(source != null && source.kind == "xtream") { "Not an Xtream source" }
        val password = withContext(Dispatchers.IO) { vault.get(sourceId) }
        val username = source.username
        require(!username.isNullOrBlank() && !password.isNullOrBlank()) { "Account details are missing" }
        return XtreamVodClient(XtreamAccount(source.serverUrl, username, password), fetcher)
    }

    private fun file(sourceId: String): File {
        // Every character except letters, digits and '-' is dropped, so "src_1/a" becomes
        // "vod/src1a.json".
        val safe = sourceId.filter { it.isLetterOrDigit() || it == '-' }
        return File(cacheDir, "vod/$safe.json")
    }

    /**
     * A missing file, a read error or a decode error all yield null, which catalog() treats as no
     * cache.
     */
    private fun readDisk(sourceId: String): Pair<VodCatalog, Long>? = runCatching {
        val json = file(sourceId).takeIf { it.isFile }?.readText() ?: return null
        VodCatalogCodec.decode(json)
    }.getOrNull()

    private fun writeDisk(sourceId: String, catalog: VodCatalog, at: Long) {
        runCatching {
            val target = file(sourceId)
            target.parentFile?.mkdirs()
            // The JSON is written to a temp file and then renamed. If the rename fails, the old
            // target is deleted and the rename is tried once more.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(VodCatalogCodec.encode(catalog, at))
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        }
    }

    private companion object {
        /** Container used when the provider reports none. */
        const val DEFAULT_EXTENSION = "mp4"
    }
}
