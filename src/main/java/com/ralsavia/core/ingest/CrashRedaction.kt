package com.ralsavia.core.ingest

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Replace links in crash text + tail a big capture to a bounded size. */
object CrashRedaction {
    // Any http(s) URL.
    private val link = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)

    fun redact(text: String): String = text.replace(link, "<link>")

    /**
     * Keep only the last [maxChars] characters, starting at a clean line when possible.
     * [text] should already be [redact]ed.
     */
    fun tail(text: String, maxChars: Int): String {
        if (text.length <= maxChars) return text
        var cut = text.substring(text.length - maxChars)
        val nl = cut.indexOf('\n')
        // With no newline, or one only at the end, the cut is kept whole so the result never ends
        // up empty.
        if (nl in 0 until cut.length - 1) cut = cut.substring(nl + 1)  // drop the leading partial line
        return cut
    }
}
