/*
 * Changes how a followed show is followed through DvrActions, identifying the show by its key and
 * passing the mode through.
 */
package com.ralsavia.tv

import android.content.Context
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.FollowedShow
import com.ralsavia.feature.dvr.DvrActions

internal suspend fun setFollowMode(context: Context, show: FollowedShow, mode: FollowMode) {
    DvrActions.setFollowMode(context, show.key, mode)
}
