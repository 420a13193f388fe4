package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Duration
import java.time.Instant

/**
 * The first-run wizard: checks over a lineup that suggest rules for review.
 *
 * Where a check has several possible answers it returns the candidates with
 * evidence instead of choosing one. The exception is [names]: duplicate sets
 * come with suggested hide rules, and their `reason` says which channel is kept
 * and why.
 *
 *  - [matching] recommends a guide channel only for a single exact name match,
 *    and applies nothing itself.
 *  - Small groups are never merged automatically.
 *  - The content filter is off unless explicitly enabled.
 *
 * Suggested removals use [Rule.Hide], and [groups] keeps each channel's
 * provider group.
 */
object Wizard {

    // ---- regions ----------------------------------------------------------------

    // An explicit known-codes table rather than any 2-3 letter prefix, so quality
    // tags such as UHD are not taken for regions.
    private val knownCodes = setOf(
        "US", "CA", "UK", "GB", "IE", "AU", "NZ", "FR", "DE", "ES", "IT", "PT",
        "NL", "BE", "CH", "AT", "SE", "NO", "DK", "FI", "PL", "CZ", "RO", "HU",
        "GR", "TR", "RU", "UA", "IN", "PK", "BD", "AR", "BR", "MX", "CO", "CL",
        "AE", "SA", "EG", "IL", "JP", "KR", "CN", "PH", "EN", "LAT", "ARA", "ALB",
        "EX",
    )

    /**
     * Anchored at the start: an optional leading pipe, two or three letters, then a pipe, colon or
     * dash, or whitespace before a pipe. "US: CNN" and "| UK | BBC" yield US and UK. "CNN - News"
     * yields CNN, which knownCodes then rejects.
     */
    private val separated = Regex("""^\s*\|?\s*([A-Za-z]{2,3})\s*(?:[|:\-]|\s\|)""")
    /**
     * Matches a leading tag such as "[FR] TF1".
     */
    private val bracketed = Regex("""^\s*\[([A-Za-z]{2,3})]""")

    /**
     * Word boundaries plus "sport\w*" catch sports, sportsnet and the like, while short words such
     * as "f1" do not match inside longer ones.
     */
    private val sportsWords = Regex(
        """\b(?:sport\w*|nhl|nba|mlb|mls|nfl|f1|formula|soccer|football|hockey|basketball|baseball|golf|tennis|ufc|boxing|wrestling|racing|motorsport|cricket|rugby|espn|eurosport|bein|dazn|premier league|champions league|olympics?)\b""",
        RegexOption.IGNORE_CASE,
    )

    private fun regionOf(text: String): String? {
        // A bracketed tag wins over a separated prefix, and both look only at the start of the
        // text.
        val code = (bracketed.find(text) ?: separated.find(text))
            ?.groupValues?.get(1)?.uppercase() ?: return null
        // Codes outside the table give no region, even when they fit the pattern.
        if (code !in knownCodes) return null
        // GB and UK count as one region. lineup normalises the chosen regions the same way, so the
        // two compare equal.
        return if (code == "GB") "UK" else code
    }

    /**
     * The name is checked before groups, and the first group that yields a known code wins.
     */
    fun regionOf(c: Channel): String? =
        regionOf(c.name) ?: c.groups.firstNotNullOfOrNull { regionOf(it) }

    /** True when the name or any group mentions a sport, league or sports network. */
    fun isSports(c: Channel): Boolean =
        sportsWords.containsMatchIn(c.name) || c.groups.any { sportsWords.containsMatchIn(it) }

    data class RegionScan(
        /** Sorted for display: biggest first, ties alphabetical. */
        val regions: List<RegionSummary>,
        /** Channels with no inferable region; [lineup] leaves them alone. */
        val unlabelled: Int,
    )
    /**
     * sportsChannels counts the subset of channels that isSports accepts.
     */
    data class RegionSummary(val code: String, val channels: Int, val sportsChannels: Int)

    /**
     * Check 1. Counts channels per inferred region, with sports channels counted
     * separately.
     */
    fun scanRegions(channels: List<Channel>): RegionScan {
        /**
         * Channels without a region land under the null key, which becomes the unlabelled count.
         */
        val byRegion = channels.groupBy { regionOf(it) }
        val regions = byRegion.filterKeys { it != null }.map { (code, cs) ->
            RegionSummary(code!!, cs.size, cs.count { isSports(it) })
        }.sortedWith(compareByDescending<RegionSummary> { it.channels }.thenBy { it.code })
        return RegionScan(regions, byRegion[null]?.size ?: 0)
    }

    // ---- lineup filtering ---------------------------------------------------------

    data class HiddenByRegion(val channelId: ChannelId, val region: String, val reason: String)

    /**
     * keep holds the normalised region codes, not the input as given.
     */
    data class LineupSuggestion(
        val keep: List<String>,
        val hidden: List<HiddenByRegion>,
        /** Kept by default, NOT confirmed - see [lineup]. */
        val keptSports: List<ChannelId>,
        val reason: String,
        val rules: List<WizardRule>,
    )

    /**
     * Check 2. Channels from regions outside [keepRegions] get a hide rule;
     * sports channels from those regions are kept instead and reported in
     * `keptSports`.
     *
     * [keepRegions] is the human's choice upstream of this function; if it's empty
     * the suggestion is empty - nothing is guessed.
     */
    fun lineup(channels: List<Channel>, keepRegions: List<String>): LineupSuggestion {
        /**
         * For example, [" gb", "UK", " "] becomes ["UK"]. This normalised list is what the
         * suggestion reports back.
         */
        val keep = keepRegions.map { it.trim().uppercase() }
            .map { if (it == "GB") "UK" else it }.filter { it.isNotEmpty() }.distinct()
        if (keep.isEmpty()) {
            return LineupSuggestion(keep, emptyList(), emptyList(),
                "No regions chosen, nothing changes.", emptyList())
        }

        val hidden = mutableListOf<HiddenByRegion>()
        val keptSports = mutableListOf<ChannelId>()
        val rules = mutableListOf<WizardRule>()
        for (c in channels) {
            // Channels with no inferable region are never hidden.
            val region = regionOf(c) ?: continue            // unknown region: leave alone
            if (region in keep) continue
            // Sports is checked only for channels outside the kept regions. Those channels are
            // reported but get no rule.
            if (isSports(c)) {
                keptSports += c.id                          // suggested, not confirmed
                continue
            }
            val reason = "Region $region is not in your chosen regions (${keep.joinToString(", ")})"
            hidden += HiddenByRegion(c.id, region, reason)
            rules += WizardRule(WizardStep.LINEUP, Rule.Hide(Selector.Id(c.id), reason))
        }

        // Group order puts the kept regions' groups first; only groups are
        // reordered, not channels within them.
        val order = keep.flatMap { r ->
            channels.filter { regionOf(it) == r }.flatMap { it.groups }
        }.distinct()
        /**
         * Groups are taken in keep order, including any group a kept-region channel shares with
         * other regions. No rule is added when none of those channels has a group.
         */
        if (order.isNotEmpty()) rules += WizardRule(WizardStep.LINEUP, Rule.GroupOrder(order))

        val reason = "Keeping ${keep.joinToString(", ")}; ${hidden.size} channel(s) from other regions " +
            "hidden, ${keptSports.size} sports channel(s) kept. Hidden channels stay in your " +
            "provider lineup and can be restored."
        return LineupSuggestion(keep, hidden, keptSports, reason, rules)
    }

    // ---- "other topics" groups ------------------------------------------------------

    data class CrossListSuggestion(
        val group: String,
        val channels: List<ChannelId>,
        /** Why each channel matched, e.g. `'nhl' in name`. */
        val evidence: Map<ChannelId, String>,
        /** Seasonal groups get a note in [reason] rather than a special rule. */
        val seasonal: Boolean,
        val reason: String,
        val rules: List<WizardRule>,
    )

    data class SmallGroupSuggestion(
        val group: String,
        val count: Int,
        val channels: List<ChannelId>,
        val reason: String,
    ) {
        /** Merging is an option, offered on request - never applied here. */
        fun mergeInto(target: String): List<WizardRule> =
            listOf(WizardRule(WizardStep.GROUPS, Rule.RenameGroup(group, target)))
    }

    data class GroupSuggestions(
        val crossLists: List<CrossListSuggestion>,
        val smallGroups: List<SmallGroupSuggestion>,
    )

    private data class Topic(
        val group: String,
        val keywords: List<String>,
        val seasonal: Boolean = false,
    )

    // Each topic is checked on its own, so a channel can be suggested for
    // several topic groups.
    private val topics = listOf(
        Topic("NHL", listOf("nhl", "hockey", "bruins", "canucks", "maple leafs",
            "canadiens", "oilers", "blackhawks", "red wings", "golden knights")),
        Topic("NBA", listOf("nba", "basketball", "lakers", "celtics", "raptors",
            "knicks", "76ers", "trail blazers")),
        Topic("MLB", listOf("mlb", "baseball", "blue jays", "yankees", "red sox", "dodgers")),
        Topic("MLS", listOf("mls", "major league soccer", "inter miami", "toronto fc", "la galaxy")),
        Topic("NFL", listOf("nfl", "redzone", "super bowl", "american football")),
        Topic("F1", listOf("f1", "formula 1", "formula one", "grand prix")),
        Topic("Soccer", listOf("soccer", "premier league", "la liga", "laliga", "bundesliga",
            "serie a", "ligue 1", "uefa", "champions league", "europa league", "fa cup")),
        Topic("Holiday", listOf("christmas", "holiday", "xmas"), seasonal = true),
    )

    /**
     * Each keyword is escaped so it matches as literal text. The pattern carries no case flag of
     * its own.
     */
    private fun regexOf(words: List<String>) =
        """\b(?:${words.joinToString("|") { Regex.escape(it) }})\b"""

    /**
     * Keywords are tried in list order, so the reported word is the first listed one that matches,
     * not the first in the text. Matching ignores case and needs word boundaries, so "f1" does not
     * hit "f150".
     */
    private fun firstHit(text: String, words: List<String>): String? =
        words.firstOrNull { Regex("""\b${Regex.escape(it)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(text) }

    /**
     * Check 3. Lists a channel in a topic group and KEEPS its provider group.
     *
     * One rule for name matches and one for group matches, each only when it
     * has hits.
     */
    fun groups(channels: List<Channel>, smallGroupLimit: Int = 5): GroupSuggestions {
        val crossLists = topics.mapNotNull { t ->
            val evidence = mutableMapOf<ChannelId, String>()
            var nameHits = 0
            var groupHits = 0
            for (c in channels) {
                // Channels already in the topic group, in any casing, are neither counted nor
                // given evidence.
                if (c.groups.any { it.equals(t.group, ignoreCase = true) }) continue // already listed
                // A name hit takes precedence, so each channel counts toward nameHits or
                // groupHits, never both.
                val byName = firstHit(c.name, t.keywords)
                if (byName != null) {
                    evidence[c.id] = "'$byName' in name"; nameHits += 1; continue
                }
                val byGroup = c.groups.firstNotNullOfOrNull { g ->
                    firstHit(g, t.keywords)?.let { w -> "'$w' in group '$g'" }
                }
                if (byGroup != null) { evidence[c.id] = byGroup; groupHits += 1 }
            }
            if (evidence.isEmpty()) return@mapNotNull null

            val rules = mutableListOf<WizardRule>()
            val pattern = regexOf(t.keywords)
            // These rules select by the topic's keyword pattern, not by the ids collected in
            // evidence.
            if (nameHits > 0) rules += WizardRule(WizardStep.GROUPS,
                Rule.CrossList(Selector.NameMatches(pattern), t.group))
            if (groupHits > 0) rules += WizardRule(WizardStep.GROUPS,
                Rule.CrossList(Selector.GroupMatches(pattern), t.group))

            // evidence keeps insertion order, so channels are listed in lineup order.
            CrossListSuggestion(t.group, evidence.keys.toList(), evidence, t.seasonal,
                reason = "${evidence.size} channel(s) match ${t.group} keywords; they are listed in " +
                    "${t.group} as well as their provider group." +
                    if (t.seasonal) " Seasonal: you may want to hide this group out of season." else "",
                rules = rules)
        }

        // Groups, compared case-insensitively, with fewer than smallGroupLimit
        // channel entries.
        val smallGroups = channels
            .flatMap { c -> c.groups.map { g -> g to c.id } }
            .groupBy { (g, _) -> g.lowercase() }
            .values
            .filter { it.size < smallGroupLimit }
            .map { pairs ->
                val g = pairs.first().first
                // Groups are keyed in lower case and shown with the first spelling met. The count
                // is of entries, so a channel listing the same group twice, in any casing, counts
                // twice. With the default limit of 5, groups of 1 to 4 entries are reported.
                SmallGroupSuggestion(g, pairs.size, pairs.map { it.second },
                    "Group '$g' has only ${pairs.size} channel(s); merge it into a bigger group " +
                        "or keep it as is. Not applied automatically.")
            }
        return GroupSuggestions(crossLists, smallGroups)
    }

    // ---- dedup + names ----------------------------------------------------------------

    private val qualityRank = listOf(
        Regex("""\b8K\b""", RegexOption.IGNORE_CASE) to 5 to "8K",
        Regex("""\b(?:4K|UHD)\b""", RegexOption.IGNORE_CASE) to 4 to "4K",
        Regex("""\bFHD\b""", RegexOption.IGNORE_CASE) to 3 to "FHD",
        Regex("""\bHD\b""", RegexOption.IGNORE_CASE) to 2 to "HD",
        Regex("""\bSD\b""", RegexOption.IGNORE_CASE) to 0 to "SD",
    )

    /** Quality rank + label for one name. Higher rank wins; untagged names rank 1,
     *  between SD and HD. */
    fun qualityOf(name: String): Pair<Int, String> =
        qualityRank.firstOrNull { (rx, _) -> rx.first.containsMatchIn(name) }
            ?.let { it.first.second to it.second }
            ?: (1 to "untagged")

    data class NamePreview(val channelId: ChannelId, val before: String, val after: String)

    data class DuplicateSet(
        val cleanName: String,
        val epgId: String,
        /** Recommended KEEP. A recommendation, not a decision: [rules] hide the
         *  others, never this id. */
        val keep: ChannelId,
        val hide: List<ChannelId>,
        /** Identifies the kept channel and says why. */
        val reason: String,
        val rules: List<WizardRule>,
    )

    data class NameSuggestions(
        /** Channels whose names change when cleaned. */
        val previews: List<NamePreview>,
        /** A single `CleanNames` rule when any name changes. */
        val cleanRules: List<WizardRule>,
        /** One hide rule per duplicate channel, not a generalised rule. */
        val duplicates: List<DuplicateSet>,
    )

    /**
     * Check 4. Cleaning is suggested as its own `CleanNames` rule; duplicates are
     * channels whose cleaned names and guide ids agree.
     *
     * In a duplicate set, a channel in [withGuide] wins the `keep` pick, then
     * higher quality, then the earlier lineup position.
     */
    fun names(channels: List<Channel>, withGuide: Set<ChannelId> = emptySet()): NameSuggestions {
        // Only channels whose name changes get a preview.
        val previews = channels.mapNotNull { c ->
            val after = RuleEngine.cleanName(c.name)
            if (after == c.name) null else NamePreview(c.id, c.name, after)
        }
        // One CleanNames rule covers the whole lineup, however many names change.
        val cleanRules = if (previews.isEmpty()) emptyList()
            else listOf(WizardRule(WizardStep.NAMES, Rule.CleanNames()))

        // Channels with a blank or missing guide id are never duplicates. The key is the
        // lowercased cleaned name plus the trimmed, lowercased guide id, and that id form is what
        // epgId shows.
        val duplicates = channels
            .filter { !it.epgChannelId.isNullOrBlank() }
            .groupBy { RuleEngine.cleanName(it.name).lowercase() to it.epgChannelId!!.trim().lowercase() }
            .filter { it.value.size > 1 }
            .map { (key, group) ->
                // rank: retained match > higher quality > earlier in lineup
                // (channels are already in lineup order, so the index is the
                // tiebreak).
                val ranked = group.mapIndexed { i, c -> Triple(c, i, qualityOf(c.name).first) }
                    .sortedWith(compareByDescending<Triple<Channel, Int, Int>> {
                        // Sorting a Boolean descending puts channels in withGuide first.
                        it.first.id in withGuide }
                        .thenByDescending { it.third }
                        .thenBy { it.second })
                // Each set has at least two channels, so ranked has a first entry and hide is
                // non-empty.
                val keep = ranked.first().first
                val hide = ranked.drop(1).map { it.first }
                val why = when {
                    // The guide reason is used only when the kept channel is the sole one in
                    // withGuide. When several have guide data, the pick was made by quality or
                    // position, so the text falls through to those.
                    keep.id in withGuide && hide.none { it.id in withGuide } -> "it has guide data"
                    // Quality is named only when it is strictly above every hidden channel; equal
                    // ranks mean position decided. hide is never empty here because a set has at
                    // least two channels.
                    qualityOf(keep.name).first > hide.maxOf { qualityOf(it.name).first } ->
                        "higher quality (${qualityOf(keep.name).second})"
                    else -> "it comes first in your lineup"
                }
                // The displayed clean name comes from the kept channel and keeps its casing,
                // unlike the lowercased key.
                val clean = RuleEngine.cleanName(keep.name)
                DuplicateSet(
                    cleanName = clean,
                    epgId = key.second,
                    keep = keep.id,
                    hide = hide.map { it.id },
                    reason = "Same cleaned name '$clean' and guide id '${key.second}'. Keeping " +
                        "'${keep.name}' because $why.",
                    rules = hide.map { c ->
                        WizardRule(WizardStep.NAMES, Rule.Hide(
                            Selector.Id(c.id),
                            "Duplicate of '${keep.name}' (same name and guide id; kept because $why)"))
                    },
                )
            }
        return NameSuggestions(previews, cleanRules, duplicates)
    }

    // ---- missing-EPG matching --------------------------------------------------------------

    enum class GapReason { NoGuideId, IdNotInGuide, GuideEndsSoon, Stale, EmptyFeed }

    data class Gap(val channelId: ChannelId, val reason: GapReason, val explanation: String)

    /** Check 5 input: one walk over the lineup producing plain gaps. */
    fun gaps(
        channels: List<Channel>,
        guideChannelIds: Set<String>,
        coverageEnd: Map<ChannelId, Instant>,
        now: Instant,
    ): List<Gap> {
        /**
         * Guide ids are compared case-insensitively, and channel ids are also trimmed before the
         * lookup.
         */
        val seen = guideChannelIds.map { it.lowercase() }.toSet()
        return channels.mapNotNull { c ->
            val id = c.epgChannelId?.trim().orEmpty()
            val end = coverageEnd[c.id]
            when {
                id.isEmpty() ->
                    Gap(c.id, GapReason.NoGuideId,
                        "No guide id on this channel; try the matching step.")
                // Order matters here. A channel without a guide id is reported as NoGuideId even
                // when the feed is empty. The empty feed is checked before the id lookup, which
                // would otherwise flag every channel as IdNotInGuide.
                seen.isEmpty() ->
                    Gap(c.id, GapReason.EmptyFeed, "The guide feed contained no channels at all.")
                id.lowercase() !in seen ->
                    Gap(c.id, GapReason.IdNotInGuide,
                        "Guide id '$id' does not exist in the guide feed.")
                // EmptyFeed is reused for an id that exists in the feed but has no coverage entry.
                end == null ->
                    Gap(c.id, GapReason.EmptyFeed,
                        "Guide id '$id' is in the feed but has no listings.")
                // An end equal to now is not before it, so it reports GuideEndsSoon rather than
                // Stale.
                end.isBefore(now) ->
                    Gap(c.id, GapReason.Stale, "Listings ended $end, before now.")
                // With now at 12:00, an end 10 hours later is GuideEndsSoon, and one 30 hours
                // later gives no gap.
                end.isBefore(now.plus(Duration.ofHours(24))) ->
                    Gap(c.id, GapReason.GuideEndsSoon, "Listings end $end, within 24 hours.")
                else -> null
            }
        }
    }

    data class MatchCandidate(
        val xmltvId: String,
        val xmltvName: String,
        val evidence: MatchEvidence,
        val score: Double,
        /** One plain sentence showing WHY this was suggested. */
        val evidenceText: String,
    )

    data class MatchReviewItem(
        val channelId: ChannelId,
        val channelName: String,
        /** Every candidate [EpgMatcher] found - the human sees them all. */
        val candidates: List<MatchCandidate>,
        val ambiguous: Boolean,
        /** Only set when there is exactly one same-name candidate and the item is
         *  not ambiguous. It is still a suggestion; nothing here applies it. */
        val recommended: MatchCandidate?,
        val reason: String,
    )

    data class MatchReview(
        val alreadyJoined: Map<ChannelId, String>,
        val items: List<MatchReviewItem>,
        val unmatched: List<ChannelId>,
    ) {
        /** "Accept everything recommended" - returns the recommended guide id for
         *  each item that has one. */
        fun acceptRecommended(): Map<ChannelId, String> =
            items.mapNotNull { item -> item.recommended?.let { item.channelId to it.xmltvId } }.toMap()

        /**
         * Accepting a choice is the HUMAN's action; this just assembles it.
         * Filtered against the candidates that were shown, so a typo'd id can't
         * smuggle in a match the evidence never supported.
         */
        fun accept(choices: Map<ChannelId, String>): Map<ChannelId, String> {
            // Choices are dropped when the channel is not under review or the id was not among
            // that channel's candidates.
            val valid = items.associateBy { it.channelId }
            return choices.filter { (ch, xml) ->
                valid[ch]?.candidates?.any { it.xmltvId == xml } == true
            }
        }
    }

    /**
     * Check 5. Turns [EpgMatcher] suggestions into review items with evidence
     * text. A candidate is recommended only when it is the single same-name
     * match; ambiguous items get no recommendation and the human picks.
     */
    fun matching(channels: List<Channel>, guide: List<XmltvChannel>): MatchReview {
        val report = EpgMatcher.match(channels, guide)
        // If two channels share an id, the later name wins.
        val nameOf = channels.associate { it.id to it.name }

        val items = report.suggestions.map { (id, cands) ->
            val candidates = cands.map { c ->
                MatchCandidate(c.xmltvId, c.xmltvName, c.evidence, c.score,
                    evidenceText = when (c.evidence) {
                        MatchEvidence.SameName ->
                            "Name '${nameOf[id]}' equals guide channel '${c.xmltvName}' after cleaning"
                        // The percentage is truncated, so a score of 0.666 shows as 66%.
                        MatchEvidence.SimilarName ->
                            "Name '${nameOf[id]}' is similar to guide channel '${c.xmltvName}' " +
                                "(${(100 * c.score).toInt()}% of words)"
                    })
            }
            // More than one same-name candidate, or no same-name candidate and the
            // top two scores within 0.1 of each other, is ambiguous.
            val sameName = candidates.count { it.evidence == MatchEvidence.SameName }
            // Takes the first two candidates in the order EpgMatcher returned them. Scores 0.80
            // and 0.75 are ambiguous; 0.80 and 0.60 are not. A single same-name candidate next to
            // any number of similar-name ones is never ambiguous.
            val ambiguous = sameName > 1 ||
                (sameName == 0 && candidates.size > 1 && candidates[0].score - candidates[1].score < 0.1)
            val recommended = if (!ambiguous && sameName == 1) candidates.first { it.evidence == MatchEvidence.SameName } else null
            // Every suggested id is expected to be among channels, because getValue throws
            // otherwise.
            MatchReviewItem(id, nameOf.getValue(id), candidates, ambiguous, recommended,
                reason = when {
                    ambiguous -> "Several guide channels fit equally well, so none is chosen for you."
                    recommended != null -> "Single exact name match; accepting it overrides the guide id."
                    else -> "Only a similar name was found; check it before accepting."
                })
        }
        // alreadyJoined is the matcher's exact joins, passed through as they are.
        return MatchReview(report.exact, items, report.unmatched)
    }

    // ---- optional content filter -------------------------------------------------------------

    /** Words the optional content filter looks for in channel names and groups. */
    val explicitKeywords = listOf("xxx", "porn", "porno", "erotica", "hentai", "fetish",
        "brazzers", "playboy")

    data class ContentExclusion(val channelId: ChannelId, val matchedWord: String, val where: String, val reason: String)

    data class ContentFilterSuggestion(
        val exclusions: List<ContentExclusion>,
        val rules: List<WizardRule>,
        /** Ongoing rule for FUTURE imports when the user enabled it. */
        val ongoingRule: WizardRule?,
    )

    /**
     * Check 6. Off unless [enabled]; then every channel whose name or group
     * contains one of [explicitKeywords] gets a hide rule, plus an ongoing
     * content filter rule when anything matched.
     */
    fun contentFilter(channels: List<Channel>, enabled: Boolean = false): ContentFilterSuggestion {
        if (!enabled) return ContentFilterSuggestion(emptyList(), emptyList(), null)
        // A name hit is preferred over any group hit. Among groups, the first one that matches is
        // reported.
        val exclusions = channels.mapNotNull { c ->
            val hit = firstHit(c.name, explicitKeywords)?.let { it to "name" }
                ?: c.groups.firstNotNullOfOrNull { g -> firstHit(g, explicitKeywords)?.let { w -> w to "group '$g'" } }
            hit?.let { (word, where) ->
                ContentExclusion(c.id, word, where, "Content filter: matched '$word' in $where")
            }
        }
        val rules = exclusions.map { e ->
            WizardRule(WizardStep.CONTENT_FILTER, Rule.Hide(Selector.Id(e.channelId), e.reason))
        }
        // The ongoing rule is suggested only when something in this lineup matched. Enabling the
        // filter on a lineup with no hits therefore gives no rule for future imports.
        val ongoing = if (exclusions.isEmpty()) null else
            WizardRule(WizardStep.CONTENT_FILTER, Rule.ContentFilter(explicitKeywords, "Content filter"))
        return ContentFilterSuggestion(exclusions, rules, ongoing)
    }
}
