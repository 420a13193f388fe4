package com.ralsavia.core.model

/**
 * Logo URL candidates: user override, the playlist's logo, and the XMLTV
 * source's icon — any may be absent.
 */
data class LogoCandidates(
    val userOverride: String? = null,
    val playlist: String? = null,
    val xmltv: String? = null,
)
