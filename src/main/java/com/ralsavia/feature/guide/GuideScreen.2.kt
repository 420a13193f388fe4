package com.ralsavia.feature.guide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Channel

/**
 * Reading focused.value here recomposes this host whenever focus moves. A focused cell that is not
 * a Programme keeps its own channel and passes only a null airing.
 */
@Composable
private fun HeroHost(
    focused: MutableState<FocusedCell?>,
    fallback: Channel,
    hero: @Composable (Airing?, Channel) -> Unit,
) {
    // Reserve the hero's height regardless of whether anything is focused.
    val f = focused.value
    Box(Modifier.fillMaxWidth().height(HeroHeight), contentAlignment = Alignment.TopStart) {
        // A `null` focused cell passes the channel fallback and a null airing.
        hero(
            (f?.cell as? GuideCell.Programme)?.airing,
            f?.channel ?: fallback,
        )
    }
}
