package com.ralsavia.feature.dvr

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Posts a one-shot "starting now" reminder notification for a program and
 * marks the reminder as fired via [ReminderScheduler].
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignore any broadcast that isn't the reminder action.
        if (intent.action != "com.ralsavia.feature.dvr.action.REMINDER") return
        val airingId = intent.getStringExtra("airing_id") ?: return
        // Without a channel to tune, no reminder is posted and nothing is marked fired.
        val tuneChannelId = intent.getStringExtra("tune_channel_id")
            ?: return
        // A null or empty name gives the title "Starting now on this channel".
        val channelName = intent.getStringExtra("channel_name").orEmpty()
            .ifEmpty { "this channel" }
        val title = intent.getStringExtra("title").orEmpty()
        post(context.applicationContext, airingId, tuneChannelId, channelName, title)
    }

    companion object {
        /** Post the start-of-program alert and mark it fired. */
        internal fun post(
            context: Context,
            airingId: String,
            tuneChannelId: String,
            channelName: String,
            title: String,
        ) {
            // On O+ a notification posted to a channel that doesn't exist is not shown, so the
            // channels are created first.
            DvrNotifications.ensureChannels(context)
            // Plain tap: open the app on the reminded channel.
            val content = DvrNotifications.appIntent(context, tuneChannelId)?.let {
                // Keying the request code and the notification id on the airing keeps each
                // airing's tap target separate. A repeat for the same airing replaces its earlier
                // notification.
                PendingIntent.getActivity(
                    context,
                    airingId.hashCode(),
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            val builder = DvrNotifications.builder(context, "dvr_reminders")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Starting now on $channelName")
                .setContentText(title)
                .setAutoCancel(true)
            if (content != null) builder.setContentIntent(content)
            // Pre-O has no notification channels, so set the priority on the
            // notification itself there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                builder.setPriority(Notification.PRIORITY_HIGH)
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(airingId.hashCode(), builder.build())
            // The reminder is marked fired only after notify returns.
            ReminderScheduler.markFired(context, airingId)
        }
    }
}
