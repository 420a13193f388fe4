/*
 * Follows the programme's airing through DvrActions, then uses app.say to announce the title and
 * where the followed show can be found in settings.
 */
package com.ralsavia.tv

import android.content.Context
import com.ralsavia.core.model.ProgrammeDetails
import com.ralsavia.feature.dvr.DvrActions

internal suspend fun followFromDetails(context: Context, details: ProgrammeDetails, app: AppState) {
    DvrActions.followShow(context, details.airing)
    app.say("Following ${details.airing.title}. Find it in Settings, Recordings, Followed shows")
}
