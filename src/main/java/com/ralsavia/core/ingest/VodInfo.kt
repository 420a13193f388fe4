package com.ralsavia.core.ingest

/** Movie details payload. */
data class VodInfo(
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val durationSecs: Long?,
    val backdrop: String?,
    val trailer: String?,
    val containerExtension: String?,
)
