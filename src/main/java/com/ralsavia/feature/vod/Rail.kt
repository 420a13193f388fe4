/*
 * Holds a title and a list of RailItem entries, paired with a key string.
 */
package com.ralsavia.feature.vod

internal class Rail(
    val key: String,
    val title: String,
    val items: List<RailItem>,
)
