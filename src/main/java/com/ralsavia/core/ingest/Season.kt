package com.ralsavia.core.ingest

/** A series season with its optional name and cover art. */
data class Season(val number: Int, val name: String?, val cover: String?)
