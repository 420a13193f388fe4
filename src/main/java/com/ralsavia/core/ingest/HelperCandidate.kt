package com.ralsavia.core.ingest

/** One choice offered to the [GuideHelper]: the [id] it may answer and the [label] it reads. */
data class HelperCandidate(val id: String, val label: String)
