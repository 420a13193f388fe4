package com.ralsavia.core.ingest

/** Result of fetching a guide: its stats, or an error. */
data class GuideFetch(val url: String, val stats: XmltvStats?, val error: String?)
