package com.ralsavia.core.model

/**
 * One channel's live slice of the guide: what's on now, and what's up next.
 */
data class NowNextRow(
    val channel: Channel,
    val now: Airing?,
    val next: Airing?,
    val minutesLeft: Long?,
    val progress: Float?
)
