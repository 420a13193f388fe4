package com.ralsavia.feature.player

import android.app.Activity
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ralsavia.core.model.DisplayModeInfo
import com.ralsavia.core.model.FrameRates

/**
 * Matches the display's output mode to the stream's frame rate.
 *
 * The mode selection itself lives in `core.model.FrameRates`; only the platform application
 * remains in this file.
 *
 * On Android 11+ this first tries [Surface.setFrameRate] on the player's surface, which asks the
 * OS for a refresh rate fit for the content; when that surface is not reachable, it falls back to
 * requesting a preferred display mode on the window.
 */
object FrameRateMatcher {

    /** See [FrameRates.bestMode]. */
    fun bestMode(
        modes: List<DisplayModeInfo>,
        frameRate: Float,
        current: DisplayModeInfo? = null,
    ): DisplayModeInfo? = FrameRates.bestMode(modes, frameRate, current)

    /**
     * Ask the system to show the current content at its native refresh rate, using the best
     * available mechanism. Returns true if anything was requested.
     */
    fun apply(activity: Activity, player: ExoPlayer): Boolean {
        val format = player.videoFormat ?: return false
        val fps = format.frameRate
        // NO_VALUE means the stream reports no rate; zero or negative rates are rejected too.
        if (fps == Format.NO_VALUE.toFloat() || fps <= 0f) return false

        // Surface.setFrameRate exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val surface = findSurface(activity.window.decorView)
            // An invalid surface cannot take the request, so fall through to the window display
            // mode.
            if (surface != null && surface.isValid) {
                // FRAME_RATE_COMPATIBILITY_FIXED_SOURCE: the content is a fixed-rate video source.
                surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
                return true
            }
        }
        return applyDisplayMode(activity, fps)
    }

    /** Hand refresh-rate selection back to the system. */
    fun reset(activity: Activity) {
        val lp = activity.window.attributes
        // 0 means no preference; the attributes are written back only when a mode was set, to
        // avoid an extra window update.
        if (lp.preferredDisplayModeId != 0) {
            lp.preferredDisplayModeId = 0
            // Changing lp alone does nothing; reassigning the attributes is what applies the
            // change.
            activity.window.attributes = lp
        }
    }

    private fun applyDisplayMode(activity: Activity, fps: Float): Boolean {
        val display = displayOf(activity) ?: return false
        val modes = display.supportedModes.map {
            DisplayModeInfo(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
        }
        val current = display.mode.let {
            DisplayModeInfo(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
        }
        // When no mode fits, the window's mode preference is left as it is.
        val best = bestMode(modes, fps, current) ?: return false
        val lp = activity.window.attributes
        lp.preferredDisplayModeId = best.id
        activity.window.attributes = lp
        return true
    }

    /**
     * defaultDisplay is deprecated from API 30, where Activity.display replaces it.
     */
    @Suppress("DEPRECATION")
    private fun displayOf(activity: Activity): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            activity.windowManager.defaultDisplay
        }

    /** Walk the view tree for the player's video surface. */
    private fun findSurface(root: View): Surface? {
        if (root is PlayerView) {
            // Only a SurfaceView yields a Surface; any other video view returns null here and
            // leads to the display-mode fallback.
            return (root.videoSurfaceView as? SurfaceView)?.holder?.surface
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                // Depth-first search; the first PlayerView found wins.
                findSurface(root.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
