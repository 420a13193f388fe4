/*
 * Deletes a recording rule by forwarding only its id to DvrActions.
 */
package com.ralsavia.tv

import android.content.Context

import com.ralsavia.core.model.RecordingRule
import com.ralsavia.feature.dvr.DvrActions

suspend fun deleteRecordingRule(context: Context, rule: RecordingRule) {
    DvrActions.deleteRule(context, rule.id)
}
