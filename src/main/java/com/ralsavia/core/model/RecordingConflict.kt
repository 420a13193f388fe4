package com.ralsavia.core.model

/** A rejected recording with the jobs it would conflict with (for the conflict list). */
data class RecordingConflict(val rejected: RecordingJob, val blockedBy: List<RecordingJob>)
