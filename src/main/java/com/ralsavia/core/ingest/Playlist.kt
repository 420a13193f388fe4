/*
 * Pairs a playlist header with its ordered list of entries.
 */
package com.ralsavia.core.ingest

data class Playlist(val header: PlaylistHeader, val entries: List<PlaylistEntry>)
