package com.ralsavia.core.model

/** The resolved plan: what to schedule, and what couldn't fit. */
data class RecordingPlan(
    val jobs: List<RecordingJob>,
    val conflicts: List<RecordingConflict>,
)
