package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/**
 * Links provider channels to guide channels.
 *
 *  * Exact links come from the channel's declared EPG id matching a guide channel id (case-insensitive).
 *  * All other channels get ranked name-based *suggestions*, each carrying its evidence and score;
 *    channels with no candidate above the threshold are reported as unmatched.
 */
object EpgMatcher {

    private val quality = Regex(
        "\\b(UHD|FHD|HD|SD|4K|8K|HEVC|H\\.?265|50FPS|60FPS)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val prefix = Regex("^\\s*[A-Z]{2,3}\\s*[|:]\\s*", RegexOption.IGNORE_CASE)

    // "[UK]", "(Backup)"; a bracketed "+1" stays for the timeshift rule below.
    private val brackets = Regex("[\\[(](?!\\+)[^\\])]*[\\])]")

    /** Normalise an IPTV channel name: strip prefix, bracket and quality matches; lowercase; +1 → plus1. */
    fun normalise(name: String): String {
        var s = name
        s = prefix.replace(s, "")
        s = brackets.replace(s, " ")
        s = quality.replace(s, " ")
        s = s.replace("+1", " plus1 ")
        s = s.lowercase()
        s = s.replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        return s.split(" ").filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * @param maxSuggestions how many ranked fuzzy candidates to keep per channel.
     */
    fun match(
        channels: List<Channel>,
        guide: List<XmltvChannel>,
        maxSuggestions: Int = 3,
    ): MatchReport {
        val byId = guide.associateBy { it.id.lowercase() }

        val exact = LinkedHashMap<ChannelId, String>()
        val unresolved = mutableListOf<Channel>()

        for (ch in channels) {
            val declared = ch.epgChannelId?.lowercase()
            if (declared != null && byId.containsKey(declared)) {
                exact[ch.id] = byId.getValue(declared).id
            } else {
                unresolved += ch
            }
        }

        // Pre-normalise guide display names once.
        val guideIndex = ArrayList<Triple<XmltvChannel, String, String>>() // guide, rawName, normName
        for (g in guide) {
            for (dn in g.displayNames.ifEmpty { listOf(g.id) }) {
                guideIndex += Triple(g, dn, normalise(dn))
            }
        }

        val suggestions = LinkedHashMap<ChannelId, List<MatchSuggestion>>()
        val unmatched = mutableListOf<ChannelId>()

        for (ch in unresolved) {
            val norm = normalise(ch.name)
            val chToks = norm.split(" ").toSet()
            val scored = ArrayList<MatchSuggestion>()

            for ((g, raw, gn) in guideIndex) {
                val sug = when {
                    gn == norm && norm.isNotEmpty() ->
                        MatchSuggestion(ch.id, g.id, raw, MatchEvidence.SameName, 1.0)
                    else -> {
                        val gToks = gn.split(" ").toSet()
                        val j = jaccard(chToks, gToks)
                        if (j >= 0.5) {
                            MatchSuggestion(ch.id, g.id, raw, MatchEvidence.SimilarName, j)
                        } else null
                    }
                }
                if (sug != null) scored += sug
            }

            // Rank descending, dedup by guide id (keeps highest score), cap.
            val ranked = scored
                .sortedByDescending { it.score }
                .distinctBy { it.xmltvId }
                .take(maxSuggestions)

            if (ranked.isEmpty()) unmatched += ch.id else suggestions[ch.id] = ranked
        }

        return MatchReport(exact, suggestions, unmatched)
    }

    private fun jaccard(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.intersect(b).size.toDouble()
        val union = a.union(b).size.toDouble()
        return inter / union
    }
}
