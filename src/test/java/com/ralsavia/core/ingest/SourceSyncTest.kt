/*
 * Drives SourceSync end to end over file URIs with a fixed clock, so the outcome can be checked
 * exactly. The first test writes an M3U playlist whose header points at an XMLTV file and adds an
 * extra guide URL that does not exist. It then checks channel ids, hidden reasons, exact and
 * suggested guide matches, per-feed errors, the generation id and time-shifted airings. The second
 * test checks that a missing file, a refused connection, a rejected login and a Stalker source
 * without its second fetcher each throw, and that SyncFailure.classify maps them to the right
 * failure kind.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SourceSyncTest {
    @get:org.junit.Rule val tmp = TemporaryFolder()

    /**
     * Passed in as the now lambda, so the generation id and the freshness window do not depend on
     * the real clock.
     */
    private val now = Instant.parse("2026-01-01T12:00:00Z")

    /**
     * Writes the text into the temporary folder and returns its file: URI, which the fetcher opens
     * like any URL.
     */
    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }.toURI().toString()

    @Test fun syncsAnM3uSourceWithItsXmltvGuideEndToEnd() {
        val guide = file(
            "guide.xml",
            """
            <tv>
              <channel id="bbc1.uk"><display-name>BBC One</display-name></channel>
              <channel id="film4.uk"><display-name>Film4</display-name></channel>
              <programme channel="bbc1.uk" start="20260101110000 +0000" stop="20260101120000 +0000"><title>News</title></programme>
              <programme channel="bbc1.uk" start="20260101120000 +0000" stop="20260101130000 +0000"><title>Bargain Hunt</title></programme>
            </tv>
            """.trimIndent(),
        )
        val playlist = file(
            "list.m3u",
            """
            #EXTM3U url-tvg="$guide"
            #EXTINF:-1 tvg-id="bbc1.uk" group-title="UK",UK: BBC One HD
            http://s/live/101.ts
            #EXTINF:-1 group-title="Movies",UK | Film4 FHD
            http://s/live/102.ts
            #EXTINF:-1 group-title="Shopping",Shop TV
            http://s/live/103.ts
            """.trimIndent(),
        )
        // This extra guide file is never created, so its fetch fails while the playlist's own
        // guide is still read.
        val input = SourceInput.M3u("src", playlist, extraEpgUrls = listOf(File(tmp.root, "missing.xml").toURI().toString()))
        val outcome = SourceSync(UrlConnectionFetcher(), now = { now }).sync(
            input,
            rules = listOf(Rule.Hide(Selector.InGroup("shopping"), "Shopping")),
            epgOverrides = emptyMap(),
            previous = null,
            freshness = Duration.ofHours(36),
            options = SourceOptions(timeShiftHours = 1),
        )

        val ids = listOf("src:101", "src:102", "src:103").map(::ChannelId)
        // Ids come from the source id and the numeric stem of each stream file name, e.g. "101.ts"
        // gives "src:101"; the hidden channel stays in the list.
        assertEquals(ids, outcome.channels.map { it.channel.id })
        assertEquals("http://s/live/102.ts", outcome.channels[1].streamUrl)
        assertEquals("Shopping", outcome.channels[2].hiddenReason)
        // The declared id joins exactly; Film4 is found by its cleaned name.
        assertEquals(mapOf(ids[0] to "bbc1.uk"), outcome.matches.exact)
        val film4 = outcome.matches.suggestions.getValue(ids[1]).single()
        // The second channel has no tvg-id, yet after cleaning its name equals the guide's display
        // name, so it is only suggested and not joined.
        assertEquals("film4.uk" to MatchEvidence.SameName, film4.xmltvId to film4.evidence)
        // One feed fetched, the missing one recorded and skipped.
        assertEquals(listOf(null, "IOException"), outcome.guides.map { it.error })
        assertEquals(2, outcome.xmltvChannels.size)

        val report = outcome.publish!!
        // The generation id is the source id, a dash and the fixed clock's epoch seconds.
        assertEquals("src-${now.epochSecond}", report.generation.id)
        // Only the exactly joined channel is accepted; the suggestion is not applied on its own.
        assertEquals(setOf(ids[0]), report.acceptedChannels)
        val airings = report.generation.coverage.getValue(ids[0]).airings
        // Shifted by the source's one hour.
        assertEquals(listOf(Instant.parse("2026-01-01T12:00:00Z"), Instant.parse("2026-01-01T13:00:00Z")), airings.map { it.start })
    }

    @Test fun aFailingSourceAbortsWithItsFailureKind() {
        val missing = SourceInput.M3u("src", File(tmp.root, "gone.m3u").toURI().toString())
        // Port 1 on loopback refuses the connection, and the two-second connect timeout below
        // bounds the wait.
        val unreachable = SourceInput.M3u("src", "http://127.0.0.1:1/list.m3u")
        for (input in listOf(missing, unreachable)) {
            try {
                SourceSync(UrlConnectionFetcher(connectTimeoutMs = 2_000)).sync(input, emptyList(), emptyMap(), null)
                fail("sync of $input should fail")
            } catch (e: IOException) {
                assertEquals(SyncFailure.Network, SyncFailure.classify(e))
            }
        }
        // A login the provider refuses is not retried.
        val refusing = object : HttpFetcher {
            // Answers every URL with a user_info block whose auth is 0.
            override fun open(url: String) = """{"user_info":{"auth":0}}""".byteInputStream()
        }
        try {
            SourceSync(refusing).sync(SourceInput.Xtream("x", XtreamAccount("h", "u", "p")), emptyList(), emptyMap(), null)
            fail("login should be rejected")
        } catch (e: LoginRejected) {
            assertEquals(SyncFailure.LoginRejected, SyncFailure.classify(e))
            assertTrue(!SyncFailure.LoginRejected.retryable)
        }
        // Stalker without a header-aware fetcher is a configuration fault.
        try {
            // Only one fetcher is passed, so the Stalker input raises IllegalArgumentException,
            // which classify calls Misconfigured.
            SourceSync(refusing).sync(SourceInput.Stalker("s", "http://p/c/", "00:1A:79:00:00:01"), emptyList(), emptyMap(), null)
            fail("stalker needs headers")
        } catch (e: IllegalArgumentException) {
            assertEquals(SyncFailure.Misconfigured, SyncFailure.classify(e))
        }
        // An unknown failure code maps to null.
        assertNull(SyncFailure.fromCode("nope"))
    }
}
