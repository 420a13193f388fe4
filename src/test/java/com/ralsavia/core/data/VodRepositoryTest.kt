/*
 * Checks the Xtream VOD catalogue, playback URLs, resume progress, favourites and catalogue
 * caching through an in-memory DataGraph and a StandInServer. The server's request log shows when
 * a catalogue is served from cache, and stopping the server shows that a forced refresh falls back
 * to the cached copy.
 */
package com.ralsavia.core.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VodRepositoryTest {
    private val graph = testGraph(RuntimeEnvironment.getApplication())
    private val requests = mutableListOf<String>()
    /**
     * The log callback runs on server threads, so additions to the list are synchronised.
     */
    private val server = StandInServer.start(log = { synchronized(requests) { requests += it } })
    private val base = "http://127.0.0.1:${server.port}"

    @After fun close() {
        server.stop()
        graph.database.close()
    }

    @Test fun xtreamCatalogueUrlsAndProgress() = runBlocking {
        // The two positional arguments are the username and the secret, both demo.
        val id = graph.sourceRepository.add(SourceDraft("xtream", "Panel", base, "demo", "demo"))
        val vod = graph.vodRepository
        assertEquals(listOf(VodSource(id, "Panel")), vod.xtreamSources())
        val catalog = vod.catalog(id)
        assertEquals(listOf("Harbour Chase", "Quiet Valley", "Iron Summit"), catalog.movies.map { it.name })
        assertEquals(listOf("Night Shift", "Flat Mates"), catalog.series.map { it.name })
        // The second movie has stream id 102, so its URL is the movie path with the credentials
        // and the mkv extension.
        assertEquals("$base/movie/demo/demo/102.mkv", vod.movieUrl(id, catalog.movies[1]))
        // Series 201 has one episode in season 2, whose URL uses episode id 2021.
        val returning = vod.seriesInfo(id, 201).episodes.getValue(2).single()
        assertEquals("$base/series/demo/demo/2021.mkv", vod.episodeUrl(id, returning))

        assertNull(vod.resume("movie:102"))
        // The position is 600000 ms of a 6750000 ms runtime.
        vod.saveProgress("movie:102", 600_000, 6_750_000, "Quiet Valley", id)
        assertEquals(600_000L, vod.resume("movie:102")?.positionMs)
        // The first toggle turns the favourite on and the second turns it off.
        assertEquals(listOf(true, false), listOf(vod.toggleFavorite("movie:102"), vod.toggleFavorite("movie:102")))

        // Served from the cache, also when a forced refresh finds the provider gone.
        val asked = requests.size
        assertEquals(catalog, vod.catalog(id))
        assertEquals(asked, requests.size)
        // With the server stopped, a forced refresh cannot reach the provider.
        server.stop()
        assertEquals(catalog, vod.catalog(id, forceRefresh = true))
    }
}
