package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId

/** Predicate over a [Channel]. */
sealed interface Selector {
    fun matches(c: Channel): Boolean

    /** Case-insensitive regex on the channel name. */
    data class NameMatches(val pattern: String) : Selector {
        /**
         * Compiled once per selector, so an invalid pattern throws when the selector is built, not
         * when it matches.
         */
        private val regex = Regex(pattern, RegexOption.IGNORE_CASE)
        /**
         * Unanchored, so pattern news matches the name World News HD.
         */
        override fun matches(c: Channel) = regex.containsMatchIn(c.name)
    }

    /** Case-insensitive regex on any group title. */
    data class GroupMatches(val pattern: String) : Selector {
        private val regex = Regex(pattern, RegexOption.IGNORE_CASE)
        override fun matches(c: Channel) = c.groups.any { regex.containsMatchIn(it) }
    }

    /** Case-insensitive match against a group title. */
    data class InGroup(val group: String) : Selector {
        /**
         * Whole-title equality, unlike GroupMatches, which matches substrings.
         */
        override fun matches(c: Channel) = c.groups.any { it.equals(group, ignoreCase = true) }
    }

    /** Explicit id list. */
    data class AnyOf(val ids: Set<ChannelId>) : Selector {
        override fun matches(c: Channel) = c.id in ids
    }

    /** A single channel by id. */
    data class Id(val id: ChannelId) : Selector {
        override fun matches(c: Channel) = c.id == id
    }
}
