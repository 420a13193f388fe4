/*
 * Builds the screen-reader description for a recording card as one sentence-like string, using the
 * same override-or-default status rule as the visible label.
 */
package com.ralsavia.feature.dvr

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.ralsavia.core.model.Recording

private class RecordingContentDescription(
    private val recording: Recording,
    private val line1: String,
    private val line2: String,
    private val statusOverride: ((Recording) -> String)?,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val status = statusOverride?.invoke(recording) ?: recording.statusText()
        // For example, title "News" with lines "Ch 2" and "9:00" gives "News. Ch 2. 9:00. "
        // followed by the status.
        semantics.contentDescription = "${recording.title}. $line1. $line2. $status"
    }
}
