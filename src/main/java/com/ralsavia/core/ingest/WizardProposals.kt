/*
 * Builds the wizard's review queue from the playlist, the guide channels and the guide coverage
 * data in one pass. It runs the lineup, groups, names, matching, gaps and content-filter analyses
 * in that fixed order and appends their proposals to one local list, so the queue follows the
 * wizard's steps. Matching proposals for one channel share an exclusive key. Gap proposals and the
 * shared-id summary are marked not actionable. No state outlives the call.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Instant

/**
 * Turns the [Wizard]'s findings into a [WizardSession]'s reviewable queue.
 *
 * It delegates to [Wizard.lineup], [Wizard.groups], [Wizard.names],
 * [Wizard.matching], [Wizard.gaps] and [Wizard.contentFilter], and only groups
 * their output into proposals with an explanation and, where available, an
 * evidence trail.
 */
object WizardProposals {
    /**
     * `channels` is the playlist; `guide` the XMLTV channels; `withGuide` the
     * subset of `channels` that already have programmes.
     */
    fun build(
        channels: List<Channel>,
        keepRegions: List<String>,
        guide: List<XmltvChannel>,
        withGuide: Set<ChannelId>,
        coverageEnd: Map<ChannelId, Instant>,
        now: Instant,
        contentFilter: Boolean,
        /**
         * Optional alternatives for channels under review. Only those whose id
         * names one of the channel's candidates are kept.
         */
        helperSuggestions: Map<ChannelId, List<HelperSuggestion>> = emptyMap(),
    ): WizardSession {
        // Order of appends is the queue order: lineup proposals come first and content-filter
        // proposals come last.
        val proposals = mutableListOf<Proposal>()
        // Used only to title gap proposals; if two channels share an id, associateBy keeps the
        // last one.
        val byId = channels.associateBy { it.id }

        // LINEUP
        val lineup = Wizard.lineup(channels, keepRegions)
        // groupBy keeps regions in first-seen order, giving one proposal per region, e.g. three
        // hidden channels across two regions yield "lineup:hide:A" and "lineup:hide:B".
        for ((region, hidden) in lineup.hidden.groupBy { it.region }) {
            val hiddenIds = hidden.map { it.channelId }.toSet()
            // Attaches only Hide rules whose selector is a single Id in this region's hidden set,
            // so each region's proposal carries just its own hides; rules with other selectors are
            // not placed here.
            val rules = lineup.rules.filter { wr ->
                val s = (wr.rule as? Rule.Hide)?.selector
                s is Selector.Id && s.id in hiddenIds
            }
            proposals += Proposal(
                id = "lineup:hide:$region",
                step = WizardStep.LINEUP,
                title = "Hide ${hidden.size} channel(s) from $region",
                detail = "Sports channels stay. Hidden channels can be restored.",
                rules = rules,
            )
        }
        // Group ordering is gathered into its own proposal so it can be accepted apart from the
        // hides; with no GroupOrder rules nothing is added.
        val groupOrder = lineup.rules.filter { it.rule is Rule.GroupOrder }
        if (groupOrder.isNotEmpty()) {
            proposals += Proposal(
                id = "lineup:order", step = WizardStep.LINEUP,
                title = "Put ${lineup.keep.joinToString(", ")} groups first",
                detail = "Reorders groups only.", rules = groupOrder,
            )
        }

        // GROUPS
        for (cross in Wizard.groups(channels).crossLists) {
            proposals += Proposal(
                id = "groups:${cross.group}", step = WizardStep.GROUPS,
                title = "List ${cross.channels.size} channel(s) in ${cross.group} too",
                detail = cross.reason, rules = cross.rules,
            )
        }

        // NAMES
        val names = Wizard.names(channels, withGuide)
        // The title counts previews rather than rules, and the example shown is the first preview.
        if (names.cleanRules.isNotEmpty()) {
            val example = names.previews.first()
            proposals += Proposal(
                id = "names:clean", step = WizardStep.NAMES,
                title = "Clean ${names.previews.size} channel name(s)",
                detail = "For example '${example.before}' becomes '${example.after}'. " +
                    "Originals are kept.",
                rules = names.cleanRules,
            )
        }
        // The index keeps ids distinct per duplicate set ("names:dup:0", "names:dup:1"), so ids
        // depend on the order names returns them in.
        for ((i, dup) in names.duplicates.withIndex()) {
            proposals += Proposal(
                id = "names:dup:$i", step = WizardStep.NAMES,
                title = "Hide ${dup.hide.size} duplicate(s) of ${dup.cleanName}",
                detail = dup.reason, rules = dup.rules,
            )
        }

        // MATCHING — one proposal per candidate, each with its own evidence
        val matching = Wizard.matching(channels, guide)
        // A single summary for all already-joined channels, carrying evidence but no rules or
        // overrides.
        if (matching.alreadyJoined.isNotEmpty()) {
            proposals += Proposal(
                id = "match:shared", step = WizardStep.MATCHING,
                title = "${matching.alreadyJoined.size} channel(s) already share a guide id",
                detail = "Nothing to do here.",
                evidence = EvidenceKind.SharedId,
                evidenceText = "Playlist id equals guide id",
                actionable = false,
            )
        }
        for (item in matching.items) {
            // Every candidate and helper suggestion for this channel uses this same exclusiveKey
            // key, so they compete as alternatives for one channel.
            val key = "match:${item.channelId}"
            // Each candidate becomes a separate proposal whose override binds the channel to that
            // guide id; two candidates X and Y give "match:<channel>:X" and "match:<channel>:Y".
            for (candidate in item.candidates) {
                val binding = mapOf(item.channelId to candidate.xmltvId)
                // Only SameName maps to NormalisedName; every other evidence value is reported as
                // SimilarName.
                val evidence = if (candidate.evidence == MatchEvidence.SameName) {
                    EvidenceKind.NormalisedName
                } else {
                    EvidenceKind.SimilarName
                }
                proposals += Proposal(
                    id = "$key:${candidate.xmltvId}", step = WizardStep.MATCHING,
                    title = "${item.channelName} → ${candidate.xmltvName}",
                    detail = item.reason, overrides = binding,
                    evidence = evidence, evidenceText = candidate.evidenceText,
                    exclusiveKey = key,
                )
            }

            // Helper suggestions, kept only when they name one of this
            // channel's candidates; they share the channel's exclusive key.
            val candidatesById = item.candidates.associateBy { it.xmltvId }
            // A channel with no entry gets an empty list, and suggestions naming an id outside
            // this channel's candidates are dropped here.
            val suggested = helperSuggestions[item.channelId].orEmpty()
                .filter { it.id in candidatesById }
            for (suggestion in suggested) {
                // getValue cannot miss, because the filter above kept only ids present in
                // candidatesById.
                val candidate = candidatesById.getValue(suggestion.id)
                // The ":suggested" suffix keeps this id apart from the plain candidate proposal
                // for the same guide id; only these proposals carry a confidence.
                proposals += Proposal(
                    id = "$key:${candidate.xmltvId}:suggested",
                    step = WizardStep.MATCHING,
                    title = "${item.channelName} → ${candidate.xmltvName}",
                    detail = "Check this before accepting.",
                    overrides = mapOf(item.channelId to candidate.xmltvId),
                    evidence = EvidenceKind.Suggested,
                    evidenceText = suggestion.label,
                    confidence = suggestion.confidence,
                    exclusiveKey = key,
                )
            }
        }

        // GAPS — informational, per-channel
        val guideIds = guide.map { it.id }.toSet()
        // Guide ids go in as a set so the gap analysis can test membership; each gap becomes one
        // non-actionable, rule-free proposal.
        for (gap in Wizard.gaps(channels, guideIds, coverageEnd, now)) {
            // When the gap's channel is not in the playlist map, the title falls back to the raw
            // id value.
            proposals += Proposal(
                id = "gap:${gap.channelId}", step = WizardStep.GAPS,
                title = byId[gap.channelId]?.name ?: gap.channelId.value,
                detail = gap.explanation,
                actionable = false,
            )
        }

        // CONTENT FILTER — per-item exclusions plus a separate rule for
        // channels added later
        val content = Wizard.contentFilter(channels, contentFilter)
        // The ongoing rule sits inside this check, so it is offered only when at least one current
        // channel is excluded.
        if (content.exclusions.isNotEmpty()) {
            proposals += Proposal(
                id = "filter:hide", step = WizardStep.CONTENT_FILTER,
                title = "Hide ${content.exclusions.size} explicit channel(s)",
                detail = "Each can be restored on its own.",
                rules = content.rules,
            )
            // A null ongoing rule adds no second proposal; when present, it is a separate proposal
            // so per-channel hides can be accepted without it.
            content.ongoingRule?.let { ongoing ->
                proposals += Proposal(
                    id = "filter:ongoing", step = WizardStep.CONTENT_FILTER,
                    title = "Keep filtering new channels",
                    detail = "Also catches channels added later; cannot be restored per channel.",
                    rules = listOf(ongoing),
                )
            }
        }

        // The session receives the proposals in the order they were appended above.
        return WizardSession(proposals)
    }
}
