package com.ralsavia.core.ingest

/**
 * Channels dropped for lacking an id are not reflected anywhere here.
 */
data class XmltvStats(
    val channels: Int,
    val programmes: Int,
    /** Programmes dropped as incomplete or invalid. */
    val skipped: Int,
)
