/*
 * Turns extended-M3U lines into a Playlist in one pass. The header line sets the EPG URLs, each
 * #EXTINF line waits as pending info, and the next line that is not a tag is taken as its URL.
 * Attributes are pulled by regex into a map with lowercase keys, and name, groups, catch-up and
 * channel number are resolved from that map with fallbacks.
 */
package com.ralsavia.core.ingest

import java.io.Reader

/**
 * Extended-M3U parser. Reads `#EXTM3U` header attrs (`url-tvg`/`x-tvg-url`),
 * per-entry `tvg-id`/`tvg-name`/`tvg-logo`/`group-title`/`tvg-chno`/
 * `channel-number`, multi-value groups, catchup attrs and `#EXTGRP`, and
 * strips surrounding whitespace and a leading BOM from each line.
 */
object M3uParser {

    fun parse(reader: Reader): Playlist =
        reader.buffered().use { parse(it.lineSequence()) }

    fun parse(text: String): Playlist = parse(text.lineSequence())

    fun parse(lines: Sequence<String>): Playlist {
        var header = PlaylistHeader()
        val entries = ArrayList<PlaylistEntry>()
        // Pending state pairs an #EXTINF, and any #EXTGRP after it, with the following URL line,
        // so a new #EXTINF discards an unmatched earlier one.
        var pendingInfo: String? = null
        var pendingGroup: String? = null

        for (raw in lines) {
            val line = raw.trim().removePrefix("\uFEFF")
            // Blank lines leave pending state intact, so an #EXTINF may be separated from its URL
            // by empty lines.
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTM3U", ignoreCase = true) ->
                    header = parseHeader(line)

                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    pendingInfo = line
                    pendingGroup = null
                }

                line.startsWith("#EXTGRP:", ignoreCase = true) ->
                    pendingGroup = line.substringAfter(':').trim()

                line.startsWith("#") -> {
                    // unknown tag — ignore
                }

                else -> { // a URL line completes the pending entry
                    // A URL with no pending #EXTINF is dropped, so a bare URL right after the
                    // header yields no entry.
                    pendingInfo?.let { entries.add(entry(it, pendingGroup, line)) }
                    pendingInfo = null
                    pendingGroup = null
                }
            }
        }
        return Playlist(header = header, entries = entries)
    }

    private fun parseHeader(line: String): PlaylistHeader {
        val attrs = attributes(line)
        val urls = listOfNotNull(attrs["url-tvg"], attrs["x-tvg-url"])
            .flatMap { it.split(',') }              // url-tvg may list several sources
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()
        return PlaylistHeader(epgUrls = urls)
    }

    private fun entry(info: String, extGroup: String?, url: String): PlaylistEntry {
        val a = attributes(info)
        // The name falls back from the text after the unquoted comma, to tvg-name, and then to the
        // URL.
        val name = displayName(info).ifBlank { a["tvg-name"].orEmpty() }.ifBlank { url }

        // For example, group-title="News; Sports" with #EXTGRP:News gives [News, Sports].
        val groups = (a["group-title"]?.split(';').orEmpty() + listOfNotNull(extGroup))
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()

        val catchup = a["catchup"] ?: a["catchup-type"]
        // Days come from the first present key among catchup-days, tvg-rec and timeshift, and a
        // non-number or zero means no catch-up even if a mode is given.
        val days = (a["catchup-days"] ?: a["tvg-rec"] ?: a["timeshift"])?.trim()?.toIntOrNull()
        val catchupInfo = if (days != null && days > 0)
            M3uCatchup(mode = catchup ?: "default", days = days, source = a["catchup-source"])
        else null

        return PlaylistEntry(
            name = name.trim(),
            url = url,
            tvgId = a["tvg-id"]?.trim()?.ifEmpty { null },
            tvgName = a["tvg-name"]?.trim()?.ifEmpty { null },
            logo = a["tvg-logo"]?.trim()?.ifEmpty { null },
            groups = groups,
            channelNumber = (a["tvg-chno"] ?: a["channel-number"])?.trim()?.ifEmpty { null },
            catchup = catchupInfo,
            attributes = a,
        )
    }

    // matches key="value"
    private val attribute = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")

    /**
     * A later duplicate key overwrites an earlier one, and lowercasing makes key lookups
     * case-insensitive.
     */
    private fun attributes(line: String): Map<String, String> =
        attribute.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /** Display name is everything after the first comma that is outside quotes. */
    private fun displayName(info: String): String {
        // Toggling on each quote keeps commas inside quoted attribute values from splitting the
        // name.
        var inQuotes = false
        for (i in info.indices) {
            when (info[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return info.substring(i + 1)
            }
        }
        return ""
    }
}
