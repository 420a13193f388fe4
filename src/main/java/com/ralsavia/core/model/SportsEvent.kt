package com.ralsavia.core.model

/**
 * One sports entry: the channel, the airing, whether it is live, and the
 * matched favourite; null means no favourite matched.
 */
data class SportsEvent(
    val channel: Channel,
    val airing: Airing,
    val live: Boolean,
    val favourite: String? = null,
)
