package com.ralsavia.feature.vod

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns

/**
 * Provides global-search suggestion rows built from [source].
 *
 * A failing source never makes the provider throw; it always returns a valid cursor (possibly empty).
 *
 * The query is taken from the URI path when it is a real query, else from selectionArgs.
 */
class GlobalSearchProvider : ContentProvider() {
    companion object {
        /**
         * Search source; null until set. Failures while invoking it yield no hits.
         */
        @Volatile
        var source: ((String) -> List<SearchHit>)? = null

        const val MAX_HITS = 25

        /**
         * Order must match the value array built in query; a mismatch puts values under the wrong
         * columns.
         */
        private val COLUMNS = arrayOf(
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
        )
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = SearchManager.SUGGEST_MIME_TYPE

    /**
     * Read-only: writes change nothing and report nothing affected.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        // The path's last segment is the query unless it is the bare suggest path itself, e.g.
        // ".../search_suggest_query/star" gives "star". Otherwise selectionArgs[0] is used, and
        // then "".
        val query = uri.lastPathSegment
            ?.takeUnless { it == SearchManager.SUGGEST_URI_PATH_QUERY }
            ?: selectionArgs?.firstOrNull()
            ?: ""

        val cursor = MatrixCursor(COLUMNS)
        // Any exception from source becomes no hits, so query always returns a cursor. A blank
        // query never reaches source.
        val hits = runCatching {
            if (query.isBlank()) emptyList() else source?.invoke(query) ?: emptyList()
        }.getOrDefault(emptyList())

        // At most MAX_HITS rows, in source order; 40 hits yield the first 25.
        for (h in hits.take(MAX_HITS)) {
            cursor.addRow(
                arrayOf(
                    h.id,
                    h.title,
                    h.subtitle,
                    h.imageUrl,
                    h.mimeType,
                    Intent.ACTION_VIEW,
                    h.intentData,
                    h.id,
                ),
            )
        }
        return cursor
    }
}
