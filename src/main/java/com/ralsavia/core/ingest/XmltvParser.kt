/*
 * Streams an XMLTV document through a pull parser that is not namespace-aware, after passing the
 * input through Decompress.maybeGzip, and hands each channel and programme to an XmltvSink once
 * its element has been read, then returns the counts. parse runs the event loop, and on a channel
 * or programme start tag it hands the element to a reader that consumes events up to that
 * element's own end tag, so the outer loop carries on after it. Programmes that fail validation
 * are counted as skipped, while channels without an id are dropped without being counted.
 * parseTime turns feed stamps into Instants, using parseOffset for an offset suffix and UTC when
 * there is none.
 */
package com.ralsavia.core.ingest

import java.io.InputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Incremental, namespace-less XMLTV parser. Streams any `<channel>` and
 * `<programme>` elements to a sink as it encounters them.
 */
object XmltvParser {

    /**
     * Only 14-digit stamps are parsed here; 12-digit ones are first padded with "00" seconds.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    fun parse(input: InputStream, sink: XmltvSink): XmltvStats {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        parser.setInput(Decompress.maybeGzip(input), null)

        var channels = 0
        var programmes = 0
        var skipped = 0

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> readChannel(parser)?.let { sink.channel(it); channels++ }
                    "programme" -> {
                        val programme = readProgramme(parser)
                        if (programme != null) {
                            sink.programme(programme)
                            programmes++
                        } else {
                            skipped++
                        }
                    }
                }
            }
            // After a reader returns, the parser sits on the element's END_TAG, so next() moves
            // past it.
            event = parser.next()
        }
        return XmltvStats(channels, programmes, skipped)
    }

    /**
     * Parses XMLTV times: `20260226183000 +0100`, `20260226183000`, or the
     * space-less `20260226183000+0100` variant. Stamps without seconds are
     * accepted too.
     */
    fun parseTime(raw: String?): Instant? {
        if (raw == null || raw.isBlank()) return null
        val trimmed = raw.trim()
        // Whitespace splits "20260226183000 +0100" into stamp and offset, while a space-less value
        // stays as a single part.
        val parts = trimmed.split(Regex("\\s+"))

        // Leading digits form the timestamp; anything glued on after them is an offset.
        val stamp = parts[0].takeWhile { it.isDigit() }
        // For example, "202602261830+0100" gives the 12-digit stamp "202602261830", which becomes
        // "20260226183000"; any other digit count rejects the value.
        val normalized = when (stamp.length) {
            14 -> stamp
            12 -> "${stamp}00"
            else -> return null
        }
        val local = runCatching { LocalDateTime.parse(normalized, timeFormat) }.getOrNull()
            ?: return null
        // A second whitespace part takes precedence; otherwise the text after the digits, such as
        // "+0100", is used, and any parts beyond the second are ignored.
        val offsetText = parts.getOrNull(1)
            ?: parts[0].drop(stamp.length).trim().ifEmpty { null }
        // An offset that is present but doesn't parse rejects the whole time rather than falling
        // back to UTC.
        val zone = if (offsetText != null) parseOffset(offsetText) ?: return null else ZoneOffset.UTC
        return local.toInstant(zone)
    }

    private fun parseOffset(text: String): ZoneOffset? {
        // Matches "+0100" or "+01:00" only; named zones such as "GMT" return null.
        val match = Regex("""^([+-])(\d{2}):?(\d{2})$""").find(text) ?: return null
        // ZoneOffset.ofHoursMinutes needs both fields to share a sign, so the sign goes on each:
        // "-0530" becomes -5 hours and -30 minutes.
        val sign = if (match.groupValues[1] == "-") -1 else 1
        val hours = match.groupValues[2].toInt() * sign
        val minutes = match.groupValues[3].toInt() * sign
        // Out-of-range values such as "+1900" make ofHoursMinutes throw, which becomes null here.
        return runCatching { ZoneOffset.ofHoursMinutes(hours, minutes) }.getOrNull()
    }

    // ---- element readers --------------------------------------------------

    private fun readChannel(p: XmlPullParser): XmltvChannel? {
        val externalId = p.getAttributeValue(null, "id")?.trim()
        val names = ArrayList<String>()
        var iconUrl: String? = null
        // The loop stops only at an END_TAG at this depth, so end tags of nested children don't
        // end it early.
        val depth = p.depth
        while (p.next() != XmlPullParser.END_TAG || p.depth != depth) {
            // A truncated document would otherwise loop forever on END_DOCUMENT.
            if (p.eventType == XmlPullParser.END_DOCUMENT) break
            if (p.eventType != XmlPullParser.START_TAG) continue
            when (p.name) {
                "display-name" -> {
                    val text = p.nextText().trim()
                    if (text.isNotEmpty()) names.add(text)
                }
                "icon" -> if (iconUrl == null) iconUrl = p.getAttributeValue(null, "src")
            }
        }
        // The id is checked only after the loop, so the element is fully consumed either way and
        // the outer loop stays aligned.
        if (externalId.isNullOrEmpty()) return null
        return XmltvChannel(externalId, names, iconUrl)
    }

    private fun readProgramme(p: XmlPullParser): XmltvProgramme? {
        val channelId = p.getAttributeValue(null, "channel")?.trim()
        // Attributes must be read now, while the parser is still on the programme's start tag.
        val start = parseTime(p.getAttributeValue(null, "start"))
        val stop = parseTime(p.getAttributeValue(null, "stop"))
        var title: String? = null
        var subTitle: String? = null
        var description: String? = null
        var iconUrl: String? = null
        var episode: String? = null
        val categories = ArrayList<String>()

        val depth = p.depth
        while (p.next() != XmlPullParser.END_TAG || p.depth != depth) {
            if (p.eventType == XmlPullParser.END_DOCUMENT) break
            if (p.eventType != XmlPullParser.START_TAG) continue
            when (p.name) {
                "title" -> if (title == null) title = p.nextText().trim()
                "sub-title" -> if (subTitle == null) subTitle = p.nextText().trim()
                "desc" -> if (description == null) description = p.nextText().trim()
                "category" -> p.nextText().trim().takeIf { it.isNotEmpty() }?.let(categories::add)
                "icon" -> if (iconUrl == null) iconUrl = p.getAttributeValue(null, "src")
                "episode-num" -> {
                    val system = p.getAttributeValue(null, "system")
                    val value = p.nextText().trim()
                    // The first episode-num is kept unless a later one uses the onscreen system,
                    // and among several onscreen values the last one wins.
                    if (episode == null || system == "onscreen") episode = value
                }
            }
        }
        // An empty title counts as missing, whereas empty sub-titles and descriptions are turned
        // into null below.
        if (channelId.isNullOrEmpty() || start == null || title.isNullOrEmpty()) return null
        // A stop equal to or before start rejects the programme, but a missing stop is allowed.
        if (stop != null && !stop.isAfter(start)) return null
        return XmltvProgramme(
            channelId = channelId,
            start = start,
            stop = stop,
            title = title,
            subTitle = subTitle?.ifEmpty { null },
            description = description?.ifEmpty { null },
            categories = categories,
            iconUrl = iconUrl,
            episode = episode,
        )
    }
}
