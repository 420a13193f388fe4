package com.ralsavia.core.ingest

/** A Stalker portal genre (`itv/get_genres`). */
data class StalkerGenre(val id: String, val title: String)
