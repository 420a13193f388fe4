package com.ralsavia.core.ingest

data class HlsPlaylist(
    val variants: List<HlsVariant>,
    val segments: List<HlsSegment>,
    val targetDurationSec: Int,
    /** `#EXT-X-ENDLIST` present. */
    val ended: Boolean,
    /** `#EXT-X-MAP` init segment (fragmented MP4), or null for classic TS segments. */
    val initUri: String?,
    /** `#EXT-X-KEY` with a METHOD other than NONE. */
    val encrypted: Boolean,
) {
    /**
     * A playlist with both variants and segments is not a master, and neither is an empty one.
     */
    val isMaster: Boolean get() = variants.isNotEmpty() && segments.isEmpty()
}
