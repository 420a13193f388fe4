package com.ralsavia.feature.settings

/** Which dialog is open over the Playlists pane. */
internal sealed interface PlaylistDialog {
    /**
     * Both dialogs expose the id, so callers can read it without matching the subtype.
     */
    val id: String

    data class Actions(
        override val id: String,
    ) : PlaylistDialog

    data class ConfirmRemove(
        override val id: String,
    ) : PlaylistDialog
}
