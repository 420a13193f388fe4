/*
 * Defines the settings categories in declaration order, each paired with its display label.
 */
package com.ralsavia.feature.settings

/** The settings categories with their display labels. */
internal enum class SettingsCategory(
    val label: String,
) {
    Playlists("Playlists"),
    TvGuide("TV Guide"),
    Playback("Playback"),
    Channels("Channels"),
    Recordings("Recordings"),
    /**
     * Labels can differ from constant names, so display text should come from label.
     */
    Parental("Parental control"),
    Remote("Remote buttons"),
    Backup("Backup and restore"),
    About("About"),
}
