package com.ralsavia.feature.dvr

/**
 * Codes for why a recording stopped short or never started.
 */
object RecordError {
    /**
     * Failed.code holds one of these strings; compare against these constants.
     */
    const val UNSUPPORTED = "unsupported"
    const val CONNECTION_LIMIT = "connection_limit"
    const val NO_STREAM = "no_stream"
    const val STREAM_LOST = "stream_lost"
    const val WRITE_FAILED = "write_failed"
    const val DISK_FULL = "disk_full"
}
