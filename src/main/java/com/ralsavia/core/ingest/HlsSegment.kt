package com.ralsavia.core.ingest

/**
 * Sequences run consecutively from MEDIA-SEQUENCE, or from 0 without it.
 */
data class HlsSegment(
    /** The segment's sequence number: `#EXT-X-MEDIA-SEQUENCE` plus its running index. */
    val sequence: Long,
    val uri: String,
    val durationSec: Double,
)
