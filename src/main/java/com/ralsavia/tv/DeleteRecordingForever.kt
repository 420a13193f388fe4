/*
 * Permanently deletes a recording through DvrActions, passing only the recording's id.
 */
package com.ralsavia.tv

import android.content.Context

import com.ralsavia.core.model.Recording
import com.ralsavia.feature.dvr.DvrActions

suspend fun deleteRecordingForever(context: Context, rec: Recording) {
    DvrActions.deleteRecordingForever(context, rec.id)
}
