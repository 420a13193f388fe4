package com.ralsavia.feature.vod

/**
 * One row of global search results.
 *
 * [intentData] is the data of the VIEW intent the suggestion launches.
 * [id] is also passed as the suggestion's intent extra data.
 */
data class SearchHit(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val intentData: String,
    val mimeType: String? = null,
)
