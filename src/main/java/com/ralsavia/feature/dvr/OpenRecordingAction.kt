/*
 * A callable action that clears a confirmation flag, then stores the chosen recording in shared
 * state so observers of that state can open it.
 */
package com.ralsavia.feature.dvr

import androidx.compose.runtime.MutableState

import com.ralsavia.core.model.Recording

private class OpenRecordingAction(
    private val recording: Recording,
    private val confirmDelegate: MutableState<Boolean>,
    private val openDelegate: MutableState<Recording?>,
) : () -> Unit {
    override fun invoke() {
        // Dismiss the confirmation and open the chosen recording.
        confirmDelegate.value = false
        openDelegate.value = recording
    }
}
