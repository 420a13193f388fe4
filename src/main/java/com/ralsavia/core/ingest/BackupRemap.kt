package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/**
 * Remaps the source-id prefix of channel ids in rules and selectors. Channel ids start with the
 * source id (`"<sourceId>:..."`), so a backup's `Id`/`AnyOf`/`ChannelOrder` references are
 * rewritten to the source they were re-created under. Ids without a source prefix and all other
 * selector and rule kinds are left untouched.
 */
object BackupRemap {

    /** The `settings` key under which a backup carries the app preferences. */
    const val APP_SETTINGS_KEY = "appSettings"

    /**
     * Rewrites the source-id prefix (the part before the first `:`) via [idMap] and keeps the
     * rest. An id with no prefix, or with a prefix not in [idMap], is returned unchanged.
     */
    fun channelId(channelId: String, idMap: Map<String, String>): String {
        val sep = channelId.indexOf(':')
        // A sep of -1 means there is no colon. A sep of 0 means the prefix would be empty. Both
        // cases leave the id unchanged.
        if (sep <= 0) return channelId
        val sourceId = channelId.substring(0, sep)
        val mappedSource = idMap[sourceId] ?: return channelId
        // Only the first colon splits the id. For example, "a:b:c" with a→x gives "x:b:c".
        return mappedSource + channelId.substring(sep)
    }

    /**
     * Only Id and AnyOf carry channel ids. Every other selector kind is returned as is.
     */
    private fun selector(s: Selector, idMap: Map<String, String>): Selector = when (s) {
        is Selector.Id -> Selector.Id(ChannelId(channelId(s.id.value, idMap)))
        is Selector.AnyOf -> Selector.AnyOf(s.ids.map { ChannelId(channelId(it.value, idMap)) }.toSet())
        else -> s
    }

    fun rule(rule: Rule, idMap: Map<String, String>): Rule = when (rule) {
        is Rule.Rename -> rule.copy(selector = selector(rule.selector, idMap))
        is Rule.MoveToGroup -> rule.copy(selector = selector(rule.selector, idMap))
        is Rule.CrossList -> rule.copy(selector = selector(rule.selector, idMap))
        is Rule.Hide -> rule.copy(selector = selector(rule.selector, idMap))
        is Rule.ChannelOrder -> Rule.ChannelOrder(rule.ids.map { ChannelId(channelId(it.value, idMap)) })
        else -> rule
    }
}
