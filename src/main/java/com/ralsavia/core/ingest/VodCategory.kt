package com.ralsavia.core.ingest

/** A movie or series category of an Xtream account. */
data class VodCategory(val id: String, val name: String)
