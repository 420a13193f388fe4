/*
 * RuleEngine runs each rule in turn on the output of the one before it. Rename, cleaning and group
 * rules map every channel and log a before/after entry for each channel that differs. Hide and
 * ContentFilter only record a reason per channel id and never remove channels, so hidden channels
 * still pass through later rules. Ordering rules permute the list, and the hidden channels are
 * filtered out once, at the end.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/**
 * Applies rules to a channel list, one after another in the order given.
 * Pure and deterministic — given the same [Rule]s it always yields the same result.
 */
object RuleEngine {

    // country/group tags such as "UK |", "US :" or "FR|", and quality tags
    private val prefix = Regex("^\\s*[A-Z]{2,3}\\s*[|:]\\s*")
    private val quality = Regex(
        "\\s*[\\[(]?\\b(UHD|FHD|HD|SD|4K|8K|HEVC|H\\.?265|50FPS|60FPS)\\b[\\])]?",
        RegexOption.IGNORE_CASE,
    )

    /** Strip noise from a channel title. */
    fun cleanName(
        name: String,
        stripPrefixes: Boolean = true,
        stripQualityTags: Boolean = true,
        prefixes: List<String> = emptyList(),
        suffixes: List<String> = emptyList(),
    ): String {
        // Example: "UK | BBC One HD" loses "UK | " to the prefix regex, then " HD" to the quality
        // regex, giving "BBC One".
        var n = name
        if (stripPrefixes) n = prefix.replace(n, "")
        if (stripQualityTags) n = quality.replace(n, "")
        // Custom prefixes are tried once each, in list order, case-insensitively, against the name
        // with leading spaces dropped. A blank entry is skipped.
        prefixes.map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            if (n.trimStart().startsWith(it, ignoreCase = true)) {
                n = n.trimStart().substring(it.length)
            }
        }
        // Suffixes work the same way as prefixes, from the end of the name with trailing spaces
        // dropped.
        suffixes.map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            if (n.trimEnd().endsWith(it, ignoreCase = true)) {
                n = n.trimEnd().dropLast(it.length)
            }
        }
        // Runs of whitespace collapse to one space. If cleaning leaves nothing, as when the title
        // is just "HD", the trimmed original is returned instead.
        return n.replace(Regex("\\s{2,}"), " ").trim().ifEmpty { name.trim() }
    }

    fun apply(channels: List<Channel>, rules: List<Rule>): RuleResult {
        var list = channels
        // putIfAbsent is used for every write, so the first rule that hides a channel keeps its
        // reason. The map's insertion order follows the order in which channels were hidden.
        val hiddenBy = LinkedHashMap<ChannelId, String>() // channel → reason
        val report = mutableListOf<RuleChange>()

        // emits a change entry only when something actually changed
        fun mapEach(rule: Rule, describe: (Channel) -> String, f: (Channel) -> Channel) {
            list = list.map { c ->
                val n = f(c)
                // A change entry is logged only when the new channel is not equal to the old one.
                // describe supplies the field shown before and after, such as the name or the
                // joined groups.
                if (n != c) report += RuleChange(c.id, rule, describe(c), describe(n))
                n
            }
        }

        for (rule in rules) when (rule) {
            is Rule.Rename -> mapEach(rule, { it.name }) { c ->
                if (rule.selector.matches(c)) c.copy(name = rule.name) else c
            }
            is Rule.CleanNames -> mapEach(rule, { it.name }) { c ->
                c.copy(name = cleanName(
                    c.name, rule.stripPrefixes, rule.stripQualityTags, rule.prefixes, rule.suffixes,
                ))
            }
            is Rule.MoveToGroup -> mapEach(rule, { it.groups.joinToString() }) { c ->
                if (rule.selector.matches(c)) c.copy(groups = listOf(rule.group)) else c
            }
            is Rule.CrossList -> mapEach(rule, { it.groups.joinToString() }) { c ->
                if (rule.selector.matches(c) && c.groups.none { g -> g.equals(rule.group, true) }) {
                    // The group is added only when the channel lacks it under a case-insensitive
                    // comparison, so cross-listing twice is harmless.
                    c.copy(groups = c.groups + rule.group)
                } else c
            }
            is Rule.RenameGroup -> mapEach(rule, { it.groups.joinToString() }) { c ->
                c.copy(groups = c.groups.map { g -> if (g.equals(rule.from, true)) rule.to else g }.distinct())
            }
            is Rule.Hide -> list.forEach { c ->
                if (rule.selector.matches(c)) hiddenBy.putIfAbsent(c.id, rule.reason)
            }
            is Rule.ContentFilter -> {
                // Blank keywords are dropped because contains("") is true for every name and would
                // hide everything.
                val words = rule.keywords.map { it.trim() }.filter { it.isNotEmpty() }
                list.forEach { c ->
                    val hit = words.firstOrNull { w ->
                        c.name.contains(w, ignoreCase = true) ||
                            c.groups.any { g -> g.contains(w, ignoreCase = true) }
                    }
                    // The first keyword that matches, in keyword order, is appended to the reason.
                    if (hit != null) hiddenBy.putIfAbsent(c.id, "${rule.reason}: $hit")
                }
            }
            is Rule.ChannelOrder -> {
                // With duplicate ids, associate keeps the last index. Ids not in the list have no
                // effect.
                val rank = rule.ids.withIndex().associate { (i, id) -> id to i }
                // reorder the pinned rows among their own positions, leaving the rest put
                val slots = list.indices.filter { list[it].id in rank }
                val pinned = slots.map { list[it] }.sortedBy { rank.getValue(it.id) }
                val next = list.toMutableList()
                slots.forEachIndexed { k, slot -> next[slot] = pinned[k] }
                list = next
            }
            is Rule.GroupOrder -> {
                // Ranks compare groups case-insensitively. A channel takes its best-ranked group,
                // and channels with no ranked group sort last. sortedBy is stable, so ties keep
                // their order.
                val rank = rule.groups.withIndex().associate { (i, g) -> g.lowercase() to i }
                list = list.sortedBy { c ->
                    c.groups.mapNotNull { rank[it.lowercase()] }.minOrNull() ?: Int.MAX_VALUE
                }
            }
        }

        // Hidden channels are removed only here, after every rule has run.
        return RuleResult(
            visible = list.filter { it.id !in hiddenBy },
            hidden = hiddenBy,
            changes = report,
        )
    }
}
