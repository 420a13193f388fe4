/*
 * Feeds hand-written M3U playlists, Xtream series JSON, XMLTV guides and HLS playlists to their
 * parsers and checks the structures they build. The XMLTV test writes the same guide plain,
 * gzip-compressed and xz-compressed into a TemporaryFolder. It reads each file through
 * UrlConnectionFetcher and XmltvParser into an AiringCollector, so all three encodings must give
 * the same channels and airings. Other tests cover M3U channel ids, time parsing edge cases,
 * malformed XML and the URL resolution of HLS variants and segments.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

class ParsersTest {
    /**
     * Holds the guide files written per encoding; JUnit deletes the folder after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun m3uReadsHeaderAttributesGroupsAndCatchup() {
        // The playlist ends with a URL that has no #EXTINF line; the parser drops it, which is why
        // only two entries are expected.
        val p = M3uParser.parse(
            """
            #EXTM3U url-tvg="http://g/a.xml, http://g/b.xml.gz"
            #EXTINF:-1 tvg-id="one.uk" tvg-name="One" tvg-logo="http://l/1.png" group-title="News;UK" tvg-chno="101" catchup="shift" catchup-days="3",BBC One, HD
            http://s/live/1.ts
            #EXTINF:-1 catchup="append" catchup-source="?utc={utc}",Two
            #EXTGRP:Sport
            http://s/live/2.ts
            orphan-url-without-extinf
            """.trimIndent(),
        )
        // The url-tvg list is split on commas and each part is trimmed.
        assertEquals(listOf("http://g/a.xml", "http://g/b.xml.gz"), p.header.epgUrls)
        assertEquals(2, p.entries.size)
        val one = p.entries[0]
        // Only the first comma of the #EXTINF line ends the attributes, so a comma inside the name
        // survives.
        assertEquals("BBC One, HD", one.name)
        assertEquals("one.uk", one.tvgId)
        // group-title is split on ';' into separate groups.
        assertEquals(listOf("News", "UK"), one.groups)
        assertEquals("101", one.channelNumber)
        assertEquals(M3uCatchup("shift", 3, null), one.catchup)
        // No day count: the catch-up tag is dropped; #EXTGRP adds the group.
        assertNull(p.entries[1].catchup)
        assertEquals(listOf("Sport"), p.entries[1].groups)
    }

    @Test fun m3uEntriesSharingANumberedFileNameStayApartChannels() {
        // Both stream URLs end in "7", so the first gets "src:7" and the second must be given a
        // different id.
        val p = M3uParser.parse("#EXTM3U\n#EXTINF:-1,One\nhttp://a/live/7.ts\n#EXTINF:-1,One backup\nhttp://b/live/7.m3u8\n")
        val ids = LineupMapper.fromM3u("src", p).map { it.id.value }
        assertEquals("src:7", ids[0])
        assertEquals(2, ids.toSet().size)
    }

    @Test fun xtreamSeriesEpisodesComeKeyedBySeasonOrAsOneFlatList() {
        // The episodes are listed in reverse order, and each is wrapped below in a season-keyed
        // object and in a flat array.
        val ep = """{"id":"11","season":1,"episode_num":2,"title":"Two"}, {"id":"10","season":1,"episode_num":1,"title":"One"}"""
        for (episodes in listOf("""{"1": [$ep]}""", "[$ep]")) {
            val info = XtreamVodJson.seriesInfo("""{"seasons": [], "episodes": $episodes}""")!!
            // Both shapes end grouped under season 1 and ordered by episode_num.
            assertEquals(listOf("One", "Two"), info.episodes.getValue(1).map { it.title })
        }
    }

    /**
     * Five programme elements: one with a stop time, one without, one more with a stop time, one
     * for a channel with no matching Channel, and one with a garbage start.
     */
    private val xmltv = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="one.uk"><display-name>BBC One</display-name><icon src="http://l/1.png"/></channel>
          <programme channel="one.uk" start="20260101100000 +0100" stop="20260101110000 +0100"><title>News</title><desc>Headlines</desc></programme>
          <programme channel="one.uk" start="20260101110000 +0100"><title>Film</title></programme>
          <programme channel="one.uk" start="20260101120000 +0100" stop="20260101130000 +0100"><title>Quiz</title></programme>
          <programme channel="other" start="20260101100000" stop="20260101110000"><title>Elsewhere</title></programme>
          <programme channel="one.uk" start="garbage"><title>Broken</title></programme>
        </tv>
    """.trimIndent().toByteArray()

    @Test fun xmltvPlainGzipAndXzStreamIntoAiringsPerChannel() {
        // The same guide bytes compressed with gzip and with xz.
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(xmltv) } }.toByteArray()
        val xz = ByteArrayOutputStream().also { b -> XZOutputStream(b, LZMA2Options()).use { it.write(xmltv) } }.toByteArray()
        // The guide id here differs in case from the XMLTV "one.uk", so the collector matches ids
        // without regard to case.
        val channel = Channel(ChannelId("s:1"), "BBC One", null, epgChannelId = "ONE.uk")
        for ((name, bytes) in listOf("g.xml" to xmltv, "g.xml.gz" to gz, "g.xml.xz" to xz)) {
            val file = File(tmp.root, name).apply { writeBytes(bytes) }
            val collector = AiringCollector(listOf(channel))
            // Every encoding goes through the same open-and-parse path, so any decompression has
            // to happen inside it.
            val stats = UrlConnectionFetcher().open(file.toURI().toString()).use { XmltvParser.parse(it, collector) }
            assertEquals(name, XmltvStats(1, 4, 1), stats)
            assertEquals(listOf(XmltvChannel("one.uk", listOf("BBC One"), "http://l/1.png")), collector.xmltvChannels)
            val airings = collector.airings().getValue(channel.id)
            // The stop-less "Film" runs until "Quiz" starts; times are read with their offset.
            assertEquals(listOf("News", "Film", "Quiz"), airings.map { it.title })
            // 10:00 at +0100 is read as 09:00 UTC.
            assertEquals(Instant.parse("2026-01-01T09:00:00Z"), airings[0].start)
            assertEquals(airings[2].start, airings[1].end)
            assertEquals("Headlines", airings[0].description)
        }
    }

    @Test fun xmltvTimesAcceptGluedOffsetsAndRejectJunk() {
        // Seconds may be missing and the offset may follow with no space; 18:30 at +0100 gives
        // 17:30 UTC.
        assertEquals(Instant.parse("2026-02-26T17:30:00Z"), XmltvParser.parseTime("202602261830+0100"))
        // Without an offset the time is taken as UTC.
        assertEquals(Instant.parse("2026-02-26T18:30:00Z"), XmltvParser.parseTime("20260226183000"))
        // An offset of +19:00 and a bare four-digit year both give null rather than a wrong
        // instant.
        assertNull(XmltvParser.parseTime("20260226183000 +19:00"))
        assertNull(XmltvParser.parseTime("2026"))
    }

    /**
     * A document cut off mid-tag must throw; any exception type passes.
     */
    @Test(expected = Exception::class)
    fun malformedXmltvFails() {
        XmltvParser.parse("<tv><programme channel=\"a\"".byteInputStream(), AiringCollector(emptyList()))
    }

    @Test fun hlsMasterAndMediaPlaylists() {
        // The master URL has a query, which plays no part in resolving the relative variant.
        val master = HlsParser.parse(
            """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360
            low/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2500000,CODECS="avc1,mp4a"
            http://cdn/high.m3u8
            """.trimIndent(),
            "http://h/live/master.m3u8?token=1",
        )
        assertTrue(master.isMaster)
        // The relative variant resolves against the master's directory, and the query is dropped.
        assertEquals("http://h/live/low/index.m3u8", master.variants[0].uri)
        // bestVariant picks the highest bandwidth, here 2,500,000 over 800,000.
        assertEquals(HlsVariant("http://cdn/high.m3u8", 2_500_000), HlsParser.bestVariant(master))

        val media = HlsParser.parse(
            """
            #EXTM3U
            #EXT-X-TARGETDURATION:6
            #EXT-X-MEDIA-SEQUENCE:100
            #EXT-X-MAP:URI="init.mp4"
            #EXT-X-KEY:METHOD=AES-128,URI="k"
            #EXTINF:6.0,title, with comma
            seg100.m4s
            #EXTINF:5.5,
            /abs/seg101.m4s
            #EXT-X-ENDLIST
            """.trimIndent(),
            "http://h/live/low/index.m3u8",
        )
        // Numbering starts at the media sequence, 100. A comma in the #EXTINF title does not
        // disturb the duration, and a path starting with "/" resolves from the host root.
        assertEquals(listOf(HlsSegment(100, "http://h/live/low/seg100.m4s", 6.0), HlsSegment(101, "http://h/abs/seg101.m4s", 5.5)), media.segments)
        assertEquals(6, media.targetDurationSec)
        // #EXT-X-ENDLIST sets ended and the AES-128 #EXT-X-KEY sets encrypted.
        assertTrue(media.ended && media.encrypted && !media.isMaster)
        assertEquals("http://h/live/low/init.mp4", media.initUri)
        // The extension check ignores case and the query string.
        assertTrue(HlsParser.isHlsUrl("http://h/a.M3U8?x=1"))
    }
}
