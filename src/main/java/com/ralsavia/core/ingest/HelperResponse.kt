package com.ralsavia.core.ingest

/** An HTTP status and body returned by a helper. */
data class HelperResponse(val status: Int, val body: String)
