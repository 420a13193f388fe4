package com.ralsavia.core.data

/**
 * Orders channels by their value in [rank]; every compared channel id must be present.
 */
internal class ChannelRankComparator(
    private val rank: Map<String, Int>,
) : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int {
        // getValue throws NoSuchElementException for an id missing from rank, aborting the sort.
        return compareValues(rank.getValue(a.id), rank.getValue(b.id))
    }
}
