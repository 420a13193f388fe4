package com.ralsavia.core.ingest

import java.io.IOException

/** The server answered with a non-success HTTP status [code]. */
class HttpStatusException(val code: Int) : IOException("HTTP $code")
