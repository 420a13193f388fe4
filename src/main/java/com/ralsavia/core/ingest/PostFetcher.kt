package com.ralsavia.core.ingest

import java.io.IOException

/** Submits a body-carrying request (POST). */
interface PostFetcher {
    /**
     * Send or receive failures surface as IOException, which callers must handle.
     */
    @Throws(IOException::class)
    fun post(request: HelperRequest): HelperResponse
}
