package com.ralsavia.core.ingest

/** A movie stream entry. */
data class VodStream(
    val streamId: Long,
    val name: String,
    val icon: String?,
    val rating: Double?,
    val added: Long?,
    val categoryIds: List<String>,
    val containerExtension: String?,
)
