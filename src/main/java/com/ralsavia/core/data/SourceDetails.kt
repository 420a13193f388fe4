package com.ralsavia.core.data

import com.ralsavia.core.ingest.SourceOptions

/** Non-secret connection details of a source. */
data class SourceDetails(
    val id: String,
    val kind: String,
    val name: String,
    val serverUrl: String,
    val username: String?,
    val epgUrls: List<String>,
    val options: SourceOptions,
)
