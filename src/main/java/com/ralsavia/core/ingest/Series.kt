package com.ralsavia.core.ingest

/** A series entry with its metadata and category ids. */
data class Series(
    val seriesId: Long,
    val name: String,
    val cover: String?,
    val plot: String?,
    val genre: String?,
    val rating: Double?,
    val lastModified: Long?,
    val categoryIds: List<String>,
)
