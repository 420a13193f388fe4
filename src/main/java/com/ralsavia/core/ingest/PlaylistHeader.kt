/*
 * Holds header data; epgUrls defaults to an empty list when none are given.
 */
package com.ralsavia.core.ingest

data class PlaylistHeader(val epgUrls: List<String> = emptyList())
