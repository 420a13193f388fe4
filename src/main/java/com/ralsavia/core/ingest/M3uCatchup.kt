/*
 * Holds an M3U entry's catch-up mode, day count and optional source.
 */
package com.ralsavia.core.ingest

data class M3uCatchup(val mode: String, val days: Int, val source: String?)
