package com.ralsavia.core.model

/**
 * The single primary channel kept per collapsed group, plus the full ordered variant
 * list.
 */
data class CollapsedChannel(
    val primary: Channel,
    val variants: List<ChannelVariant>,
    val number: String?,                // face number of the group's row
) {
    /** The group's row for display/selection — the primary with the group's number. */
    val row: Channel
        get() = if (primary.displayNumber == number) primary else primary.copy(displayNumber = number)

    /**
     * A group with a single entry counts as having no variants, since there is nothing to switch
     * to.
     */
    val hasVariants: Boolean get() = variants.size > 1

    /** True when any variant in this collapsed group has the channel-id [id]. */
    fun contains(id: ChannelId): Boolean = variants.any { it.channel.id == id }

    /** True when any variant in this collapsed group has [n] as its display number. */
    fun containsNumber(n: String): Boolean = variants.any { it.channel.displayNumber == n }
}
