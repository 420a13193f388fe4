package com.ralsavia.core.ingest

/**
 * One source as the backup format describes it.
 */
data class BackupSource(
    val id: String,
    val kind: String,
    val name: String,
    val serverUrl: String,
    val username: String? = null,
    val epgUrls: List<String> = emptyList(),
    val password: String? = null,
)
