package com.ralsavia.feature.dvr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Channels and shared plumbing for DVR notifications.
 *
 * Recording notifications use **low importance**; reminders use high
 * importance.
 */
object DvrNotifications {

    const val CHANNEL_RECORDING = "dvr_recording"
    const val CHANNEL_REMINDERS = "dvr_reminders"

    /** Idempotent. No-op below Oreo. */
    fun ensureChannels(context: Context) {
        // Notification channels exist only from API 26. Older releases take importance from each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Re-creating an existing channel id keeps the user's importance setting and only updates
        // the name and description. Changing the importance here therefore does not affect
        // existing installs.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RECORDING,
                "Recordings",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while a programme is being recorded"
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_REMINDERS,
                "Reminders",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Tells you when a programme you asked about is starting"
            },
        )
    }

    /** Platform builder for [channelId], channel-aware on API 26+. */
    fun builder(context: Context, channelId: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            // The channelId is unused on this path.
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

    /**
     * Intent that brings the app forward when the notification is tapped.
     * Uses the package's launch intent, falling back to the leanback one;
     * null when neither resolves.
     */
    fun appIntent(context: Context, tuneChannelId: String?): Intent? {
        val pm = context.packageManager
        val base = pm.getLaunchIntentForPackage(context.packageName)
            ?: pm.getLeanbackLaunchIntentForPackage(context.packageName)
            ?: return null
        return base.apply {
            // NEW_TASK is required when starting from outside an Activity. CLEAR_TOP and
            // SINGLE_TOP reuse a running instance instead of stacking a new one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            // The extra is left out when null, so a plain tap only brings the app forward.
            if (tuneChannelId != null) putExtra(DvrIntents.EXTRA_TUNE_CHANNEL_ID, tuneChannelId)
        }
    }
}
