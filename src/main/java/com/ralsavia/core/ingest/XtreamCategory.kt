package com.ralsavia.core.ingest

/** A live category of an Xtream account. */
data class XtreamCategory(val id: String, val name: String)
