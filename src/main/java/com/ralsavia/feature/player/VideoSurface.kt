package com.ralsavia.feature.player

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralsavia.core.model.ResizeMode

/**
 * The player's video: a media3 [PlayerView] without controls. Its default surface is a
 * SurfaceView, which [FrameRateMatcher] looks for. The stretch modes fill a box of their aspect.
 */
@Composable
fun VideoSurface(player: ExoPlayer, modifier: Modifier = Modifier, resizeMode: ResizeMode = ResizeMode.Fit) {
    val box = when (resizeMode) {
        ResizeMode.Stretch16x9 -> modifier.aspectRatio(16f / 9f)
        ResizeMode.Stretch4x3 -> modifier.aspectRatio(4f / 3f)
        else -> modifier
    }
    AndroidView(
        factory = { PlayerView(it).apply { useController = false } },
        modifier = box,
        update = {
            it.player = player
            it.resizeMode = when (resizeMode) {
                ResizeMode.Fit -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                ResizeMode.Zoom -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        },
        // The player is shared (guide preview and full screen), so only this view lets go of it.
        onRelease = { it.player = null },
    )
}
