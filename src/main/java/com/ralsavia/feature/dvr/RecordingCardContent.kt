/*
 * Draws the text layer of a recording card over a faint white-to-transparent gradient, with the
 * status and title at the top and two detail lines at the bottom. The status label uses the
 * optional override when one is given and falls back to the recording's own status text otherwise.
 * It switches to the focus border colour while the recording is live.
 */
package com.ralsavia.feature.dvr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LotFocus
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.model.Recording

private class RecordingCardContent(
    private val statusOverride: ((Recording) -> String)?,
    private val recording: Recording,
    private val live: Boolean,
    private val line1: String,
    private val line2: String,
) {
    /**
     * Declared as a BoxScope extension, so it can only be called inside a Box content block, and
     * fillMaxSize then covers that box.
     */
    @Composable
    fun BoxScope.Content() {
        // SpaceBetween with two child columns pushes the status and title block to the top edge
        // and the detail lines to the bottom, leaving any free space between them.
        Column(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.05f),
                            Color.Transparent,
                        ),
                    ),
                )
                .padding(LotSpace.L),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(LotSpace.Xs)) {
                // Unlike the other texts, no overflow is set here, so a long status is cut at one
                // line without an ellipsis.
                Text(
                    statusOverride?.invoke(recording) ?: recording.statusText(),
                    style = LotType.Label,
                    color = if (live) LotFocus.border else LotSurface.textSecondary,
                    maxLines = 1,
                )
                // The title may wrap to a second line before it is ellipsised.
                Text(
                    recording.title,
                    style = LotType.Headline,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column {
                Text(
                    line1,
                    style = LotType.Label,
                    color = LotSurface.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    line2,
                    style = LotType.Label,
                    color = LotSurface.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
