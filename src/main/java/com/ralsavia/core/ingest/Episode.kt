package com.ralsavia.core.ingest

/** One episode of a series. */
data class Episode(
    val id: Long,
    val season: Int,
    val number: Int,
    val title: String,
    val containerExtension: String?,
    val plot: String?,
    val durationSecs: Long?,
    val image: String?,
)
