package com.ralsavia.core.ingest

/** An episode together with the series it belongs to. */
data class EpisodeRef(val series: Series, val episode: Episode)
