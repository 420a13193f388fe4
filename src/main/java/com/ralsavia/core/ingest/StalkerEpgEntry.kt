package com.ralsavia.core.ingest

import java.time.Instant

/** One programme from the portal's short EPG (`get_short_epg`); timestamps are UTC epoch. */
data class StalkerEpgEntry(
    val title: String,
    val description: String?,
    val start: Instant,
    val end: Instant,
)
