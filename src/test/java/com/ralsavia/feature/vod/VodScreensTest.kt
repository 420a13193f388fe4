package com.ralsavia.feature.vod

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralsavia.core.data.SourceDraft
import com.ralsavia.core.data.testGraph
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.ingest.ContinueItem
import com.ralsavia.core.ingest.Episode
import com.ralsavia.core.ingest.VodBrowser
import com.ralsavia.core.ingest.VodStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** Movies and Series home and details on the stand-in Xtream panel's catalogue, as the shell feeds them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1920dp-h1080dp")
class VodScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val graph = testGraph(RuntimeEnvironment.getApplication())
    private val vod = graph.vodRepository
    private val server = StandInServer.start()
    private val sourceId = runBlocking {
        graph.sourceRepository.add(SourceDraft("xtream", "Panel", "http://127.0.0.1:${server.port}", "demo", "demo"))
    }
    private val catalog = runBlocking { vod.catalog(sourceId) }

    @After fun close() {
        server.stop()
        graph.database.close()
    }

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { LotEpgTheme(content) }
    }

    private fun left(title: String) = compose.onNodeWithContentDescription(title).getBoundsInRoot().left

    @Test fun homeShowsTabsCategoryRailsSortedSearchResultsAndContinue() = runBlocking {
        vod.saveProgress("movie:102", 600_000, 6_750_000, "Quiet Valley", sourceId)
        val cont = VodBrowser.continueWatching(vod.observeContinueWatching().first(), catalog.movies, emptyMap())
        var movie: VodStream? = null
        var resumed: ContinueItem? = null
        show {
            VodHomeScreen(
                catalog.movies, catalog.series, catalog.movieCategories, catalog.seriesCategories, cont,
                onMovie = { movie = it }, onSeries = {}, onContinue = { resumed = it },
            )
        }
        compose.onNodeWithText("Action").assertExists()
        compose.onNodeWithText("Drama").assertExists()
        compose.onNodeWithText("Resume").performClick()
        assertEquals("Quiet Valley", (resumed as ContinueItem.MovieItem).movie.name)

        compose.onNode(hasSetTextAction()).performTextInput("a")
        compose.onNodeWithText("Results").assertExists()
        // Recently added first, then A to Z once the sort pill is pressed.
        assertTrue(left("Quiet Valley") < left("Harbour Chase"))
        compose.onNodeWithText("Recently added").performClick()
        compose.onNodeWithText("A to Z").assertExists()
        assertTrue(left("Harbour Chase") < left("Quiet Valley"))
        compose.onNodeWithContentDescription("Harbour Chase").performClick()
        assertEquals(101L, movie?.streamId)

        compose.onNodeWithText("Series").performClick()
        compose.onNodeWithContentDescription("Flat Mates").assertExists()
        compose.onNodeWithContentDescription("Night Shift").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        compose.onNodeWithText("No matches").assertExists()
        Unit
    }

    @Test fun movieDetailsPlayResumeAndFavourite() = runBlocking {
        val movie = catalog.movies.first { it.streamId == 102L }
        val id = VodBrowser.movieContentId(movie.streamId)
        vod.saveProgress(id, 600_000, 6_750_000, movie.name, sourceId)
        val info = vod.movieInfo(sourceId, movie.streamId)
        val resume = vod.resume(id)
        val played = mutableListOf<Long>()
        show {
            val favourites by vod.observeFavorites().collectAsState(emptySet())
            val scope = rememberCoroutineScope()
            MovieDetailsScreen(movie, info, resume, id in favourites, onPlay = { played += it }, onFavorite = { scope.launch { vod.toggleFavorite(id) } })
        }
        compose.onNodeWithText("Two sisters return to the family farm.").assertExists()
        compose.onNodeWithText("Resume from 10:00").performClick()
        compose.onNodeWithText("Play from start").performClick()
        assertEquals(listOf(600_000L, 0L), played)
        compose.onNodeWithText("Add to Favorites").performClick()
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Remove from Favorites").assertExists() }.isSuccess }
        assertEquals(setOf(id), vod.observeFavorites().first())
    }

    @Test fun seriesDetailsListSeasonsAndPlayOrResumeAnEpisode() = runBlocking {
        val series = catalog.series.first { it.seriesId == 201L }
        vod.saveProgress(VodBrowser.episodeContentId(2012), 600_000, 2_650_000, series.name, sourceId)
        val info = vod.seriesInfo(sourceId, series.seriesId)
        val resume = info.episodes.values.flatten()
            .mapNotNull { e -> vod.resume(VodBrowser.episodeContentId(e.id))?.let { e.id to it } }.toMap()
        val played = mutableListOf<Pair<Long, Long>>()
        show { SeriesDetailsScreen(series, info, resume, onPlayEpisode = { e: Episode, ms -> played += e.id to ms }) }
        compose.onNodeWithText("Resume Season 1 Episode 2").performClick()
        compose.onNodeWithText("Season 2").performClick()
        compose.onNodeWithContentDescription("Return", substring = true).performClick()
        assertEquals(listOf(2012L to 600_000L, 2021L to 0L), played)
    }
}
