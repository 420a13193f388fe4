package com.ralsavia.core.ingest

import java.time.Instant

/** One programme from get_short_epg. */
data class XtreamShortEpg(
    val title: String,
    val description: String?,
    val start: Instant,
    val end: Instant,
)
