package com.ralsavia.tv

import android.content.Context

/** Runs a DVR block with the app state's [Context]. */
internal suspend fun AppState.launchDvrBlock(block: suspend (Context) -> Unit) =
    block(context)
