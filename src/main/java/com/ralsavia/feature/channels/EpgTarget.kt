package com.ralsavia.feature.channels

import com.ralsavia.core.data.EditableChannel

/** A channel paired with its EPG candidates. */
internal class EpgTarget(
    val channel: EditableChannel,
    val candidates: List<EpgCandidate>,
)
