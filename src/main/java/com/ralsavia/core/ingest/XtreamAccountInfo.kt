package com.ralsavia.core.ingest

import java.time.Instant
import java.time.ZoneId

/** Xtream account/server info from `player_api.php` (login response), decoded defensively. */
data class XtreamAccountInfo(
    val authenticated: Boolean,
    val status: String?,
    val expiresAt: Instant?,
    val maxConnections: Int?,
    val activeConnections: Int?,
    val allowedFormats: List<String>,
    /** Server-reported timezone. */
    val serverTimezone: ZoneId?,
)
