package com.ralsavia.core.model

import java.text.Normalizer

/**
 * Collapse a provider's per-quality mirror channels ("BBC One HD", "BBC One FHD",
 * "BBC One 4K") into a single row, so the channel list shows one entry per
 * programme and lets the viewer *choose* the stream quality rather than scrolling
 * past near-identical duplicates.
 *
 * Grouping is conservative: two channels collapse only when stripping their
 * quality/codec tokens leaves the *same* distinctive base name ("bbc one" /
 * "bbc one"). "BBC One HD" and "ITV HD" therefore stay separate — their base
 * names differ.
 */
object QualityVariants {
    // Unicode "small capitals" letters folded into normal Latin.
    private val smallCaps = mapOf(
        'ᴀ' to 'a', 'ʙ' to 'b', 'ᴄ' to 'c', 'ᴅ' to 'd', 'ᴇ' to 'e', 'ꜰ' to 'f',
        'ɢ' to 'g', 'ʜ' to 'h', 'ɪ' to 'i', 'ᴊ' to 'j', 'ᴋ' to 'k', 'ʟ' to 'l',
        'ᴍ' to 'm', 'ɴ' to 'n', 'ᴏ' to 'o', 'ᴘ' to 'p', 'ʀ' to 'r', 'ꜱ' to 's',
        'ᴛ' to 't', 'ᴜ' to 'u', 'ᴠ' to 'v', 'ᴡ' to 'w', 'ʏ' to 'y', 'ᴢ' to 'z'
    )

    /**
     * Bare resolution numbers also count as quality tokens, so "Sky 1080" has the base key "sky".
     */
    private val uhd = setOf("uhd", "4k", "2160p", "2160", "uhdtv")
    private val fhd = setOf("fhd", "1080p", "1080i", "1080")
    private val hd = setOf("hd", "720p", "720", "hdtv")
    private val sd = setOf("sd", "576p", "576i", "480p", "480i")

    // Quality tokens stripped when forming the base key, on top of the four tiers
    // above: codec/feed-type tags and frame rates.
    private val codec = setOf(
        "hevc", "h265", "h264", "x265", "x264", "avc", "hq", "lq",
        "50fps", "60fps", "25fps", "30fps",
        "8k"
    )

    /**
     * Dotted codec names are joined after lower-casing and before tokens() splits on '.'. Without
     * this, "H.265" would leave a stray "h" in the base key.
     */
    private fun fold(name: String): String =
        name.map { smallCaps[it] ?: it }.joinToString("")
            .let { Normalizer.normalize(it, Normalizer.Form.NFKC) }   // fullwidth forms etc.
            .lowercase()
            .replace("h.265", "h265").replace("h.264", "h264").replace("x.265", "x265")

    /** Lower-case, accent-stripped, punctuation-split token list. */
    private fun tokens(name: String): List<String> =
        Normalizer.normalize(fold(name), Normalizer.Form.NFD)
            .filterNot { Character.getType(it).toByte() == Character.NON_SPACING_MARK }
            .split(Regex("[^\\p{L}\\p{N}+]+"))
            .filter { it.isNotEmpty() }

    private fun isQualityToken(t: String) =
        t in uhd || t in fhd || t in hd || t in sd || t in codec

    /** Base name used to decide "same programme": quality/codec tokens removed. */
    fun baseKey(name: String): String = tokens(name).filter { !isQualityToken(it) }.joinToString(" ")

    fun qualityOf(name: String): Quality {
        val t = tokens(name).toSet()
        return when {
            // The highest tier wins when a name has several tags, so "4K 1080p" is Uhd. "8k" is
            // stripped from base keys but belongs to no tier, so on its own it gives Unknown.
            t.any { it in uhd } -> Quality.Uhd
            t.any { it in fhd } -> Quality.Fhd
            t.any { it in hd } -> Quality.Hd
            t.any { it in sd } -> Quality.Sd
            else -> Quality.Unknown
        }
    }

    /**
     * Numeric order for channel numbers — "104.1"/"104.2" side-channel numbering,
     * where String.compareTo would sort "104.10" before "104.2".
     * Non-numeric numbers sort after all numeric ones.
     */
    private fun numberKey(n: String?): List<Int>? =
        if (n.isNullOrBlank()) null
        else n.trim().split('.').map { it.toIntOrNull() ?: return null }

    private val numberOrder = Comparator<String?> { a, b ->
        val ka = numberKey(a); val kb = numberKey(b)
        when {
            ka == null && kb == null -> 0
            // A blank or non-numeric number sorts after every numeric one. Two such numbers
            // compare equal, so minWithOrNull keeps the earlier one.
            ka == null -> 1
            kb == null -> -1
            else -> {
                var r = 0
                for (i in 0 until maxOf(ka.size, kb.size)) {
                    // A missing segment counts as -1, so "104" sorts before "104.1". For "104.2"
                    // against "104.10" the second segments compare 2 with 10, so 104.2 comes
                    // first.
                    r = (ka.getOrElse(i) { -1 }).compareTo(kb.getOrElse(i) { -1 })
                    if (r != 0) break
                }
                r
            }
        }
    }

    /**
     * Group channels by their base name. A base key of empty (a name that is
     * *only* quality words, e.g. "4K") never collapses — those stand alone.
     * Groups keep the original list order of their first member.
     */
    fun collapse(channels: List<Channel>): List<CollapsedChannel> {
        // LinkedHashMap keeps keys in first-insertion order, so each row sits where its first
        // member appeared.
        val groups = LinkedHashMap<String, MutableList<Channel>>()
        channels.forEachIndexed { i, c ->
            val key = baseKey(c.name).ifEmpty { "\u0000$i" } // empty base never merges
            groups.getOrPut(key) { ArrayList() }.add(c)
        }
        return groups.values.map { members ->
            val variants = members.map { ChannelVariant(it, qualityOf(it.name)) }
                .sortedByDescending { it.quality.rank }   // best first; ties keep source order
            // One number per programme: the lowest member number.
            val number = members.map { it.displayNumber }.minWithOrNull(numberOrder)
                ?: members.first().displayNumber
            // The row's main channel is the best-quality variant, not necessarily the first one
            // listed.
            CollapsedChannel(variants.first().channel, variants, number)
        }
    }

    /** Collapsed rows, or single-member rows when collapsing is disabled. */
    fun visible(channels: List<Channel>, collapse: Boolean): List<CollapsedChannel> =
        if (collapse) collapse(channels)
        else channels.map { CollapsedChannel(it, listOf(ChannelVariant(it, qualityOf(it.name))), it.displayNumber) }

    /** The row that contains a channel's stream id, or null. */
    fun rowFor(rows: List<CollapsedChannel>, id: ChannelId?): CollapsedChannel? =
        if (id == null) null else rows.firstOrNull { it.contains(id) }

    /**
     * Digit-zapping target for a typed number: prefer the row whose own number
     * matches, then a row that has a variant with that number.
     */
    fun byNumber(rows: List<CollapsedChannel>, typed: String): CollapsedChannel? =
        rows.firstOrNull { it.number == typed } ?: rows.firstOrNull { it.containsNumber(typed) }
}
