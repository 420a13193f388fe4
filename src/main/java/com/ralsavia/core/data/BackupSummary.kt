package com.ralsavia.core.data

/** Counts of the items in a backup and whether it includes secrets. */
data class BackupSummary(
    val sources: Int,
    val rules: Int,
    val favorites: Int,
    val epgOverrides: Int,
    val includesSecrets: Boolean,
)
