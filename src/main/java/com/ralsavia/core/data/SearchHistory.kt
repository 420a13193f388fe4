package com.ralsavia.core.data

import android.content.Context
import android.content.SharedPreferences
import com.ralsavia.core.model.RecentQueries

/**
 * Persists the search box's recent queries to SharedPreferences as one
 * newline-joined blob under [KEY].
 */
class SearchHistory internal constructor(
    private val prefs: SharedPreferences,
) {
    /**
     * Application context, so holding this keeps no Activity alive.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("search_history", Context.MODE_PRIVATE),
    )

    /** Stored recent queries, blank entries dropped. Never null. */
    fun recent(): List<String> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // Dropping blanks makes an empty stored blob read as no queries.
        return raw.split('\n').filter { it.isNotBlank() }
    }

    /** Records [query] via [RecentQueries.add] and persists the resulting list. */
    fun add(query: String): List<String> {
        // Newlines become spaces so one query can't split into several entries in the joined blob.
        val updated = RecentQueries.add(recent(), query.replace('\n', ' '))
        prefs.edit().putString(KEY, updated.joinToString("\n")).apply()
        return updated
    }

    /** Wipes the stored history. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "queries"
    }
}
