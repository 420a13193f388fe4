package com.ralsavia.core.ingest

/**
 * One rule in a backup, with the backup id of the source it belongs to (or `null`) and its
 * position.
 */
data class BackupRule(
    val rule: Rule,
    val sourceId: String? = null,
    val position: Int = 0,
)
