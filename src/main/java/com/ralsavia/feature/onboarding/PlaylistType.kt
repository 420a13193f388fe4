package com.ralsavia.feature.onboarding

/** The kinds of playlist a user can add, each with its display label. */
enum class PlaylistType(val label: String) {
    /**
     * Declaration order fixes each ordinal, so Xtream Codes is zero.
     */
    Xtream("Xtream Codes"),
    M3u("M3U URL"),
    Stalker("Stalker portal"),
    LocalFile("Local file"),
}
