package com.ralsavia.core.data

import java.util.Locale

/**
 * Group-sort: per source, orders channels by the rank of their best-ranked group (ties keep their
 * current order) and reuses only the positions that source already occupies, then marks it dirty.
 */
internal suspend fun ChannelEditor.updateGroupOrder(
    all: List<ChannelEntity>,
    byChannel: Map<String, List<ChannelGroupEntity>>,
    rank: Map<String, Int>,
) {
    val bySource = all.withIndex().groupBy { (_, c) -> c.sourceId }
    for ((src, indexed) in bySource) {
        // Channels without groups, or with only unranked groups, rank Int.MAX_VALUE and sort last;
        // the index tie-break keeps their order.
        val sorted = indexed.sortedWith(
            compareBy<IndexedValue<ChannelEntity>> { (_, c) ->
                byChannel[c.id]?.minOfOrNull { (rank[it.groupName.lowercase(Locale.ROOT)]) ?: Int.MAX_VALUE }
                    ?: Int.MAX_VALUE
            }.thenBy { (i, _) -> i },
        ).map { it.value }
        sorted.forEachIndexed { i, c ->
            if (c.id != indexed[i].value.id) db.channels().setPosition(c.id, indexed[i].value.position)
        }
        // Runs for every source, even when no position changed.
        markDirty(src)
    }
}
