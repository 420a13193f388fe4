package com.ralsavia.feature.onboarding

import com.ralsavia.core.ingest.SourceInput
import com.ralsavia.core.ingest.XtreamAccount

/**
 * Turns a form into the engine's [SourceInput] under the given id. Null for a
 * Stalker portal, which the engine cannot ingest.
 */
fun PlaylistForm.toSourceInput(id: String): SourceInput? =
    when (this) {
        is PlaylistForm.M3u -> SourceInput.M3u(
            id = id,
            playlistUrl = playlistUrl.trim(),
            extraEpgUrls = if (epgUrl.isBlank()) emptyList() else listOf(epgUrl.trim()),
        )
        is PlaylistForm.Xtream -> SourceInput.Xtream(
            id = id,
            account = XtreamAccount(
                server = serverUrl.trim(),
                username = username.trim(),
                password = password,
            ),
        )
        is PlaylistForm.LocalFile -> SourceInput.M3u(id = id, playlistUrl = fileUrl)
        is PlaylistForm.Stalker -> null
    }
