/*
 * Empties the DVR trash by delegating to DvrActions with the context.
 */
package com.ralsavia.tv

import android.content.Context

import com.ralsavia.feature.dvr.DvrActions

suspend fun emptyTrash(context: Context) {
    DvrActions.emptyTrash(context)
}
