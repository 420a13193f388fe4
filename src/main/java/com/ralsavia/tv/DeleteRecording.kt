/*
 * Deletes a recording through DvrActions, passing only its id along with the context.
 */
package com.ralsavia.tv

import android.content.Context
import com.ralsavia.core.model.Recording
import com.ralsavia.feature.dvr.DvrActions

internal suspend fun deleteRecording(context: Context, recording: Recording) {
    DvrActions.deleteRecording(context, recording.id)
}
