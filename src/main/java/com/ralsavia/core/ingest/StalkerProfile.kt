package com.ralsavia.core.ingest

/** Stalker account info. */
data class StalkerProfile(
    val name: String?,
    val status: String?,
    val expires: String?,
    val raw: Map<String, String>,
)
