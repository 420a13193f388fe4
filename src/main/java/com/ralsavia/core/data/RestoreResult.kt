package com.ralsavia.core.data

/** What a restore imported: the settings JSON, if any, and how many
 *  sources, rules and favorites were added. */
data class RestoreResult(
    val settingsJson: String?,
    val sourcesAdded: Int,
    val rulesAdded: Int,
    val favoritesAdded: Int,
)
