package com.ralsavia.core.ingest

/**
 * A snapshot of the user's setup — sources, mapping rules, favourites, EPG overrides, and settings.
 */
data class Backup(
    val sources: List<BackupSource> = emptyList(),
    val rules: List<BackupRule> = emptyList(),
    val favourites: List<String> = emptyList(),
    val epgOverrides: Map<String, String> = emptyMap(),
    val settings: Map<String, String> = emptyMap(),
)
