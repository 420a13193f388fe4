package com.ralsavia.core.ingest

import java.io.InputStream

/** Opens [url] and returns the response body stream. */
interface HttpFetcher { fun open(url: String): InputStream }
