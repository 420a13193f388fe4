package com.ralsavia.core.ingest

/** Undo data for a match override change: rows to restore and rows to delete. */
data class OverrideUndo(
    val restore: Map<String, String>,
    val delete: List<String>,
)
