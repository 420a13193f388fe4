package com.ralsavia.core.data

import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingConflict

/** Outcome of a DVR plan: scheduled recordings, removed ids and conflicts. */
data class DvrPlanResult(
    val scheduled: List<Recording>,
    val removedIds: List<String>,
    val conflicts: List<RecordingConflict>,
)
