package com.ralsavia.core.model

import java.util.Locale

/**
 * Turns a channel's display name into the glyphs of its placeholder logo.
 *
 * Conventions:
 *  - A trailing numeric token (up to two digits of it) is kept after the letters.
 *  - Bracketed tags and filler words ("TV", "HD") are dropped.
 *  - At most three glyphs.
 *  - A name that is ALL filler keeps its own words; blank is never an option.
 */
object Initials {

    /** Shown only when a name carries no usable characters at all. */
    const val PLACEHOLDER = "?"

    /** Tokens that carry no identity and so must not win a slot. */
    private val filler = setOf("the", "tv", "channel", "hd", "fhd", "uhd", "sd", "4k")

    /** The display initials for [name]. */
    fun of(name: String): String {
        // Brackets become a space so the words on either side stay apart. Only one level is
        // matched, and an unclosed bracket is kept.
        val stripped = name.replace(Regex("[\\(\\[\\{][^\\)\\]\\}]*[\\)\\]\\}]"), " ")
        val words = stripped.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        // "HD TV" is all filler, so both words stay and give "HT".
        val content = words.filter { it.lowercase() !in filler }.ifEmpty { words }
        if (content.isEmpty()) return PLACEHOLDER

        // Only the last word is considered as a number, and only when other
        // words precede it.
        var number = ""
        var rest = content
        if (rest.size > 1 && rest.last().all { it.isDigit() }) {
            // Only the first two digits are kept: "Sky 123" gives "S12".
            number = rest.last().take(2)
            rest = rest.dropLast(1)
        }
        // A two-digit number leaves room for a single letter: "Sky Sports 12" gives "S12".
        val budget = maxOf(1, 3 - number.length)
        // A lone word keeps two letters, or one when a number follows it.
        val letters = if (rest.size == 1) rest[0].take(if (number.isEmpty()) 2 else 1)
                      else rest.take(budget).joinToString("") { it.first().toString() }
        return (letters + number).uppercase()
    }

    /** Box colours; a channel always maps to the same one. */
    val palette: List<Int> = listOf(
        0xFF3A2A5C.toInt(), 0xFF4C3575.toInt(), 0xFF5B3F8C.toInt(), 0xFF6D4AA3.toInt(),
        0xFF7C3AED.toInt(), 0xFF8B5CF6.toInt(),
    )

    /** Which [palette] entry the channel's box takes: FNV-1a 32-bit over the
     *  UTF-8 bytes of the id, so the choice is stable. */
    fun colorIndex(channelId: String): Int {
        var h = 0x811C9DC5L
        for (b in channelId.toByteArray()) {
            // Masking keeps h within 32 unsigned bits after each multiply, and "and 0xFF" reads
            // each byte as unsigned.
            h = ((h xor (b.toLong() and 0xFF)) * 0x01000193L) and 0xFFFFFFFFL
        }
        // h is never negative here, so the index always falls within the palette.
        return (h % palette.size).toInt()
    }

    fun color(channelId: String): Int = palette[colorIndex(channelId)]
}
