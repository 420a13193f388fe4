package com.ralsavia.feature.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralsavia.core.designsystem.GlassPanel
import com.ralsavia.core.designsystem.LotSpace

/** A compact glass panel for short messages over the video. */
@Composable
fun GlassToast(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    GlassPanel(modifier, padding = LotSpace.l, content = content)
}
