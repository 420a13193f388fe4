/*
 * One #EXT-X-STREAM-INF entry: its resolved URI and BANDWIDTH, which is 0 when missing or
 * unreadable.
 */
package com.ralsavia.core.ingest

/**
 * bestVariant picks the highest bandwidth, and on a tie keeps the variant listed first.
 */
data class HlsVariant(val uri: String, val bandwidth: Long)
