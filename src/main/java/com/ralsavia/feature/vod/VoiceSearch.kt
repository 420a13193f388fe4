package com.ralsavia.feature.vod

import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent

/**
 * isAvailable resolves intent() with its default prompt; extras do not affect which activity
 * resolves.
 */
object VoiceSearch {

    /**
     * Build the speech recognition intent.
     */
    fun intent(prompt: String = "Search channels and shows"): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

    /**
     * Check if a speech recognizer is available on this device.
     */
    fun isAvailable(pm: PackageManager): Boolean =
        intent().resolveActivity(pm) != null

    /**
     * Parse the speech recognition result.
     * Returns the first non-blank result, trimmed, or null if there is none.
     */
    fun parseResult(data: Intent?): String? {
        if (data == null) return null
        val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        // Blank alternatives are skipped; a missing list or all-blank results give null.
        return results?.firstOrNull { it.isNotBlank() }?.trim()
    }
}
