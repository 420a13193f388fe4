package com.ralsavia.core.model

/** One programme with its channel, its state at the time asked and the actions it offers. */
data class ProgrammeDetails(
    val channel: Channel,
    val airing: Airing,
    val state: AiringState,
    val actions: List<DetailAction>,
)
