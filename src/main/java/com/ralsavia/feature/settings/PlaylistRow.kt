package com.ralsavia.feature.settings

/** One playlist/provider row. */
internal data class PlaylistRow(
    val id: String,
    val name: String,
    val type: String,
    val status: String,
    val lastUpdated: String,
    val channelCount: Int,
)
