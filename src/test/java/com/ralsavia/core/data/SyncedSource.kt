/*
 * Wraps a DataGraph on an in-memory Room database together with a Loopback server that serves one
 * M3U playlist and an XMLTV guide built from the programmes list. All guide times are minute
 * offsets from now, so tests can name airings with at(minutes) and airing(title, n). sync adds the
 * source on its first call and re-syncs it on later calls, so edits to programmes or extraEntries
 * take effect only after sync runs again. close stops the server and closes the database.
 */
package com.ralsavia.core.data

import android.content.Context
import androidx.room.Room
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** A DataGraph on an in-memory database. */
fun testGraph(app: Context) = DataGraph(app, Room.inMemoryDatabaseBuilder(app, GuideDatabase::class.java).build())

/** A [testGraph] with one M3U source and its XMLTV guide served on loopback. */
class SyncedSource(val app: Context) : AutoCloseable {
    // Truncating to the hour keeps every guide time on a whole minute, which the seconds-precision
    // XMLTV timestamps can hold exactly.
    val now: Instant = Instant.now().truncatedTo(ChronoUnit.HOURS)
    /** (guide channel, title, start and length in minutes from [now]); change it and [sync] again. */
    var programmes = listOf(
        Prog("a.tv", "News", 60, 60), Prog("a.tv", "Film", 240, 120), Prog("a.tv", "News", 1500, 60),
        Prog("b.tv", "Match", 90, 60),
    )
    // The server builds the playlist and guide on every request, so it always serves the current
    // programmes and extraEntries; other paths get a 404.
    val server: Loopback = Loopback { path, _ ->
        when (path) {
            "/list.m3u" -> playlist().toByteArray()
            "/guide.xml" -> guide().toByteArray()
            else -> null
        }
    }
    val graph = testGraph(app)
    // Set by the first sync call and reused by later ones.
    lateinit var sourceId: String
    /** More playlist entries, appended as they are. */
    var extraEntries = ""

    data class Prog(val channel: String, val title: String, val startMin: Long, val minutes: Long)

    // Gamma Film HD has no tvg-id, so only Alpha One and Beta Sport link to guide channels through
    // their ids.
    private fun playlist(): String = """
        #EXTM3U
        #EXTINF:-1 tvg-id="a.tv" group-title="News",Alpha One
        ${server.base}/live/101.ts
        #EXTINF:-1 tvg-id="b.tv" group-title="Sport",Beta Sport
        ${server.base}/live/102.ts
        #EXTINF:-1 group-title="Sport",Gamma Film HD
        ${server.base}/live/103.ts
    """.trimIndent() + "\n" + extraEntries

    private fun guide(): String {
        // Timestamps are written in UTC, so the offset part is always +0000.
        val f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        // c.tv is declared with a display name but has no programmes.
        return "<tv>" +
            listOf("a.tv" to "Alpha One", "b.tv" to "Beta Sport", "c.tv" to "Gamma Film")
                .joinToString("") { (id, name) -> "<channel id=\"$id\"><display-name>$name</display-name></channel>" } +
            programmes.joinToString("") {
                "<programme channel=\"${it.channel}\" start=\"${f.format(at(it.startMin))}\" " +
                    "stop=\"${f.format(at(it.startMin + it.minutes))}\"><title>${it.title}</title></programme>"
            } + "</tv>"
    }

    // For example, at(1500) is 25 hours after now: the same clock time on the next day plus one
    // hour.
    fun at(minutes: Long): Instant = now.plus(Duration.ofMinutes(minutes))

    /** Adds the source on first use, then syncs it. */
    suspend fun sync(): SourceSyncResult {
        if (!::sourceId.isInitialized) {
            sourceId = graph.sourceRepository.add(
                SourceDraft(kind = "m3u", name = "Test", serverUrl = "${server.base}/list.m3u", epgUrls = listOf("${server.base}/guide.xml")),
            )
        }
        // Each call syncs again, which picks up changes to programmes or extraEntries.
        return graph.syncRunner.syncSource(sourceId)
    }

    /** Channel id by the playlist's channel name. */
    suspend fun channel(name: String): ChannelId = ChannelId(graph.database.channels().all().first { it.providerName == name }.id)

    /** The [n]th airing titled [title] in the stored guide. */
    suspend fun airing(title: String, n: Int = 0): Airing =
        graph.database.dvrGuide().airingsInWindow(now.epochSecond, at(7 * 24 * 60).epochSecond)
            .filter { it.title == title }.sortedBy { it.startEpochSec }[n]
            .let { Airing(it.id, ChannelId(it.channelId), it.title, Instant.ofEpochSecond(it.startEpochSec), Instant.ofEpochSecond(it.endEpochSec)) }

    // The server is stopped before the database it feeds is closed.
    override fun close() {
        server.close()
        graph.database.close()
    }
}
