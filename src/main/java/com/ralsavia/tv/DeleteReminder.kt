/*
 * Deletes a reminder through DvrActions, keyed by the reminder's airing id rather than an id of
 * its own.
 */
package com.ralsavia.tv

import android.content.Context
import com.ralsavia.core.model.Reminder
import com.ralsavia.feature.dvr.DvrActions

internal suspend fun deleteReminder(context: Context, reminder: Reminder) {
    DvrActions.deleteReminder(context, reminder.airingId)
}
