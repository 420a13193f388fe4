/*
 * Sends one HTTP POST built from a HelperRequest and returns a HelperResponse holding the status
 * code and body text, with the request's timeout applied to both connecting and reading.
 */
package com.ralsavia.core.ingest

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Default [PostFetcher] over [HttpURLConnection]. */
class HttpUrlPostFetcher : PostFetcher {

    @Throws(IOException::class)
    override fun post(request: HelperRequest): HelperResponse {
        val conn = URL(request.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = request.timeoutMs
            conn.readTimeout = request.timeoutMs
            conn.doOutput = true
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.outputStream.use { out -> out.write(request.body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // Non-2xx responses are read from the error stream, which can be null, and a missing
            // body becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return HelperResponse(code, text.orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}
