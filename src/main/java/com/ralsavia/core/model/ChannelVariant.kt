package com.ralsavia.core.model

/**
 * One quality variant of a broadcast.
 */
data class ChannelVariant(
    val channel: Channel,
    val quality: Quality,
) {
    /**
     * Read from quality on each access, so it never drifts from it.
     */
    val label: String get() = quality.label
}
