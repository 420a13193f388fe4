package com.ralsavia.core.ingest

/** Per-step change summary for a sync: a [count] and the changed [entries]. */
data class StepChanges(val count: Int, val entries: List<ReportEntry>)
