package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * Declarative transformations applied to the parsed channel list.
 */
sealed interface Rule {
    /** Strip/normalise noisy names: prefixes, quality tags, custom prefixes and suffixes. */
    data class CleanNames(
        val stripPrefixes: Boolean = true,
        val stripQualityTags: Boolean = true,
        val prefixes: List<String> = emptyList(),
        val suffixes: List<String> = emptyList(),
    ) : Rule

    /** Rename of a channel (selector) to a fixed display name. */
    data class Rename(val selector: Selector, val name: String) : Rule

    /** Move channels into a group. */
    data class MoveToGroup(val selector: Selector, val group: String) : Rule

    /** Add a channel to an additional group. */
    data class CrossList(val selector: Selector, val group: String) : Rule

    /** Hide channels matched by the selector. */
    data class Hide(val selector: Selector, val reason: String = "Hidden by you") : Rule

    /** Filter channels by keywords. */
    data class ContentFilter(val keywords: List<String>, val reason: String = "Content filter") : Rule

    /** Group display order. */
    data class GroupOrder(val groups: List<String>) : Rule

    /** Channel order. */
    data class ChannelOrder(val ids: List<ChannelId>) : Rule

    /** Rename a group itself. */
    data class RenameGroup(val from: String, val to: String) : Rule
}
