package com.ralsavia.core.ingest

/** Per-season detail for one series: seasons plus episodes keyed by season number. */
data class SeriesInfo(
    val seasons: List<Season>,
    val episodes: Map<Int, List<Episode>>,                         // season number -> episodes
)
