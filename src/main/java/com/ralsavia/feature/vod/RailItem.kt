package com.ralsavia.feature.vod

/**
 * Art and progress are optional; open is the action run for this item.
 */
private class RailItem(
    val key: String,
    val title: String,
    val art: String?,
    val progress: Float?,
    val open: () -> Unit,
)
