/*
 * Unfollows a show through DvrActions, identifying it only by its key.
 */
package com.ralsavia.tv

import android.content.Context
import com.ralsavia.core.model.FollowedShow
import com.ralsavia.feature.dvr.DvrActions

internal suspend fun unfollowShow(context: Context, show: FollowedShow) {
    DvrActions.unfollowShow(context, show.key)
}
