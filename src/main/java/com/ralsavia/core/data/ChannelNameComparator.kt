/*
 * Orders channels by name ignoring case; names that match once lowercased compare as equal.
 */
package com.ralsavia.core.data

class ChannelNameComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
