package com.ralsavia.core.ingest

import java.io.InputStream

/** A fetcher that can also attach request headers. */
interface HeaderHttpFetcher {
    /**
     * Fetches [url] with [headers] added to the request and returns the response body.
     */
    fun open(url: String, headers: Map<String, String>): InputStream
}
