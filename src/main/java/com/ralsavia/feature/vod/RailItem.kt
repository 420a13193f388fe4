package com.ralsavia.feature.vod

/**
 * Art and progress are optional; onClick is the action run for this item.
 */
internal class RailItem(
    val key: String,
    val title: String,
    val artUrl: String?,
    val progress: Float?,
    val onClick: () -> Unit,
)
