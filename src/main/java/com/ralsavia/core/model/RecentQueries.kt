package com.ralsavia.core.model

/**
 * Recent search queries, most-recent-first, trimmed, case-insensitively
 * distinct, capped.
 */
object RecentQueries {
    const val MAX = 20

    fun add(current: List<String>, query: String, max: Int = MAX): List<String> {
        val q = query.trim()
        if (q.length < 2) return current
        // A case-insensitive repeat is removed, so the new spelling moves to the front.
        return (listOf(q) + current.filterNot { it.equals(q, ignoreCase = true) }).take(max)
    }
}
