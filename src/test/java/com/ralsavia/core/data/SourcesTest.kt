package com.ralsavia.core.data

import android.app.Application
import com.ralsavia.core.ingest.CatchupResult
import com.ralsavia.core.ingest.SourceStatus
import com.ralsavia.core.ingest.SyncFailure
import java.io.File
import java.net.ServerSocket
import com.ralsavia.core.model.Airing
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** Playlist sources through [DataGraph] against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class SourcesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val graph = DataGraph.get(app)
    private val server = StandInServer.start()
    private val base = "http://127.0.0.1:${server.port}"

    private companion object {
        /**
         * Used as the Stalker portal's secret, in the form of a device MAC address.
         */
        const val MAC = "00:1A:79:00:00:01"
    }

    @After
    fun stop() {
        server.stop()
        graph.database.close()
    }

    /**
     * Fails the test unless verification returns Ok and the first sync succeeds; returns the new
     * source id.
     */
    private suspend fun addAndSync(draft: SourceDraft): String {
        assertEquals(VerifyResult.Ok, graph.sourceRepository.verify(draft))
        val id = graph.sourceRepository.add(draft)
        assertTrue(graph.syncRunner.syncSource(id).succeeded)
        return id
    }

    private suspend fun snapshot(): GuideSnapshot {
        val now = Instant.now()
        return graph.guideStore.observe(now.minus(Duration.ofHours(12)), now.plus(Duration.ofDays(2))).first()
    }

    private fun assertGuide(snapshot: GuideSnapshot) {
        // first throws if no channel's name starts with News One, which also fails the test.
        val news = snapshot.channels.first { it.name.startsWith("News One") }
        assertTrue(snapshot.schedules[news.id].orEmpty().isNotEmpty())
    }

    @Test
    fun m3uWithGzipXmltvGuide() = runBlocking {
        addAndSync(SourceDraft("m3u", "Demo", "$base/files/channels.m3u", epgUrls = listOf("$base/files/guide.xml.gz")))
        assertGuide(snapshot())
    }

    @Test
    fun xtreamSourceAndItsCatchupUrl() = runBlocking {
        addAndSync(SourceDraft("xtream", "Panel", base, username = "demo", secret = "demo"))
        val snapshot = snapshot()
        assertGuide(snapshot)
        val news = snapshot.channels.first { it.name.startsWith("News One") }
        val start = Instant.now().minus(Duration.ofHours(3))
        // The airing started three hours ago and lasted an hour, well inside a catch-up archive.
        val airing = Airing("past", news.id, "Earlier", start, start.plus(Duration.ofHours(1)))
        // The cast throws if the resolver returns an Unsupported reason instead of a URL.
        val url = (graph.playUrlResolver.catchupUrl(news, airing, Instant.now()) as CatchupResult.Url).url
        // The Xtream timeshift path carries the username and password, both demo here.
        assertTrue(url, url.startsWith("$base/timeshift/demo/demo/"))
    }

    @Test
    fun stalkerSourceResolvesItsPlayLinks() = runBlocking {
        val id = addAndSync(SourceDraft("stalker", "Portal", "$base/c/", secret = MAC, epgUrls = listOf("$base/files/guide.xml")))
        val snapshot = snapshot()
        assertGuide(snapshot)
        val link = snapshot.streamUrls.getValue(snapshot.channels.first().id)
        assertTrue(link, link.startsWith("stalker://"))
        val url = graph.playUrlResolver.resolvePlayUrl(id, link)
        assertTrue(url, url.startsWith("$base/play/"))
    }

    @Test
    fun editAndRemoveASource() = runBlocking {
        val id = addAndSync(SourceDraft("m3u", "Demo", "$base/files/channels.m3u"))
        // The update renames the source and sets a two-hour time shift, read back through
        // details.options.
        graph.sourceRepository.update(id, SourceDraft("m3u", "Renamed", "$base/files/channels.m3u", timeShiftHours = 2))
        val details = graph.sourceRepository.details(id)!!
        assertEquals("Renamed", details.name)
        assertEquals(2, details.options.timeShiftHours)
        graph.sourceRepository.delete(id)
        assertNull(graph.sourceRepository.details(id))
        // Deleting a source also removes its channels.
        assertTrue(graph.database.channels().all().isEmpty())
    }

    @Test
    fun rejectedLoginIsReportedAndClearedByAnEdit() = runBlocking {
        val wrong = SourceDraft("xtream", "Panel", base, username = "demo", secret = "wrong")
        // The wrong password is refused both at verification and at sync time, and the stored
        // status shows it.
        assertEquals(VerifyResult.LoginRejected, graph.sourceRepository.verify(wrong))
        val id = graph.sourceRepository.add(wrong)
        assertEquals(SyncFailure.LoginRejected, graph.syncRunner.syncSource(id).failure)
        assertEquals(SourceStatus.LoginRejected, graph.sourceRepository.observeSources().first().single().status)
        // Saving the right password lets the next sync succeed.
        graph.sourceRepository.update(id, wrong.copy(secret = "demo"))
        assertTrue(graph.syncRunner.syncSource(id).succeeded)
    }

    @Test
    fun unreachableHostFailsRetryablyAndBacksOff() = runBlocking {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        val draft = SourceDraft("m3u", "Gone", "http://127.0.0.1:$closedPort/list.m3u")
        assertEquals(VerifyResult.Unreachable, graph.sourceRepository.verify(draft))
        val id = graph.sourceRepository.add(draft)
        // syncDue syncs the newly added source because it has never been synced.
        val summary = graph.syncRunner.syncDue()
        assertEquals(SyncFailure.Network, summary.results.single().failure)
        assertTrue(summary.shouldRetry)
        // The failed attempt backs the source off, so the next pass skips it.
        assertTrue(graph.syncRunner.syncDue().results.single().skipped)
        // One failed attempt is counted, since the second pass skipped the source.
        assertEquals(1, graph.database.sources().get(id)!!.consecutiveFailures)
    }

    @Test
    fun emptyLineupKeepsTheStoredChannels() = runBlocking {
        val file = File(app.filesDir, "list.m3u")
        file.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Local News\nhttp://127.0.0.1/1.ts\n")
        val id = addAndSync(SourceDraft("m3u", "Local", "file://${file.absolutePath}"))
        // A playlist with only its header has no channels.
        file.writeText("#EXTM3U\n")
        assertEquals(SyncFailure.EmptyLineup, graph.syncRunner.syncSource(id).failure)
        // The failed sync keeps the previously stored channel.
        assertEquals(listOf("Local News"), graph.database.channels().all().map { it.name })
    }

    @Test
    fun renamingAGroupOntoOneItsChannelIsAlreadyInMergesThem() = runBlocking {
        addAndSync(SourceDraft("m3u", "Demo", "$base/files/channels.m3u"))
        val world = graph.database.channels().all().first { it.name == "World News 24" }.id
        // World News 24 is in both groups; after the rename it must hold News once, not twice, and
        // no International group may remain.
        graph.channelEditor.renameGroup("International", "News")
        val groups = graph.database.channels().allGroups()
        assertEquals(listOf("News"), groups.filter { it.channelId == world }.map { it.groupName })
        assertTrue(groups.none { it.groupName == "International" })
    }
}
