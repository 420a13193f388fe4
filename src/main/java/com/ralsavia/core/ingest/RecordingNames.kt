package com.ralsavia.core.ingest

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The `Title - Channel - Date` naming for user recordings.
 */
object RecordingNames {

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm")

    /** Characters stripped from each name component. */
    private val illegal = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /**
     * A component safe to embed in a filename, bounded to [maxLength]. Never empty, so a title that
     * was stripped away entirely still produces a file.
     */
    fun sanitise(text: String, maxLength: Int = 60): String {
        val cleaned = illegal.replace(text, "")
            .replace(Regex("\\s+"), " ")
            .trim(*charArrayOf(' ', '.'))
        val bounded = if (cleaned.length <= maxLength) cleaned else cleaned.take(maxLength).trimEnd(*charArrayOf(' ', '.'))
        return bounded.ifEmpty { "Recording" }
    }

    /**
     * `Title - Channel - date.ext`, each component independently bounded so a long title
     * cannot squeeze the channel or date out of the name. A blank [extension] gives no `.ext`.
     */
    fun fileName(
        title: String,
        channelName: String,
        start: Instant,
        zone: ZoneId,
        extension: String = "",
    ): String {
        val ext = if (extension.isBlank()) "" else "." + sanitise(extension, maxLength = 5).lowercase().replace(" ", "")
        val date = stamp.format(start.atZone(zone))
        return "${sanitise(title, 50)} - ${sanitise(channelName, 30)} - $date$ext"
    }

    /**
     * [name] if unused, otherwise `Name (2)`, `Name (3)`, … with the counter placed before the
     * extension. The same set of taken names always yields the same result.
     */
    fun unique(name: String, taken: (String) -> Boolean): String {
        if (!taken(name)) return name
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""
        var n = 2
        while (true) {
            val candidate = "$base ($n)$ext"
            if (!taken(candidate)) return candidate
            n++
        }
    }
}
