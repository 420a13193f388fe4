package com.ralsavia.core.ingest

/** The body to fetch through the helper, with its headers, URL, and the helper's own response timeout. */
class HelperRequest(
    val url: String,
    val headers: Map<String, String>,
    val body: String,
    val timeoutMs: Int,
) {
    // Only the body's length is shown, never its content.
    override fun toString(): String = "HelperRequest(${body.length} bytes)"
}
