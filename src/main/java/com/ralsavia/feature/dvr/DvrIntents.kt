package com.ralsavia.feature.dvr

/** Intent actions and extras used by the DVR. */
object DvrIntents {
    /**
     * Senders and receivers match these as exact strings. Renaming one breaks intents already
     * queued with the old value.
     */
    const val ACTION_START_RECORDING = "com.ralsavia.feature.dvr.action.START_RECORDING"
    const val ACTION_STOP_RECORDING = "com.ralsavia.feature.dvr.action.STOP_RECORDING"
    const val ACTION_REMINDER = "com.ralsavia.feature.dvr.action.REMINDER"

    const val EXTRA_RECORDING_ID = "recording_id"
    const val EXTRA_AIRING_ID = "airing_id"
    const val EXTRA_TITLE = "title"
    const val EXTRA_CHANNEL_NAME = "channel_name"

    /** Channel id carried by a notification's tap-through intent. */
    const val EXTRA_TUNE_CHANNEL_ID = "tune_channel_id"
}
