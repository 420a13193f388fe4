package com.ralsavia.core.data

/**
 * Everything needed to add a source.
 */
data class SourceDraft(
    val kind: String,
    val name: String,
    val serverUrl: String,
    val username: String? = null,
    val secret: String? = null,
    val epgUrls: List<String> = emptyList(),
    // Optional timing settings; null when not given.
    val serverTimezone: String? = null,
    val timeShiftHours: Int? = null,
    val catchupOffsetHours: Int? = null,
    val catchupType: String? = null,
)
