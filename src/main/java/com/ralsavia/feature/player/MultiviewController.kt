package com.ralsavia.feature.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.MultiviewLayout

/**
 * Multiview: several [ExoPlayer] instances decoding at once.
 *
 * Only the focused tile carries audio; all others are muted. Tiles are capped at 1280×720 and the
 * grid never exceeds four.
 */
class MultiviewController(
    private val context: Context,
    /** Requested tile limit; the grid never holds more than four regardless. */
    val maxTiles: Int = MultiviewLayout.MAX_TILES,
) {
    /**
     * A snapshot list, so Compose recomposes when tiles are added, replaced or removed.
     */
    private val tiles = mutableStateListOf<MultiviewEntry>()

    /** Index of the tile that currently owns the audio. */
    var focusedIndex by mutableIntStateOf(0)
        private set

    val entries: List<MultiviewEntry> get() = tiles
    val count: Int get() = tiles.size

    /** Add a stream. Returns false once the grid is full. */
    fun add(channelId: ChannelId, url: String): Boolean {
        // Capped at four even if maxTiles is larger; zero or a negative value admits no tiles.
        if (tiles.size >= maxTiles.coerceAtMost(MultiviewLayout.MAX_TILES)) return false
        tiles += MultiviewEntry(channelId, url, newPlayer(url))
        applyAudio()
        return true
    }

    /** Replace the stream in [index] in place. */
    fun replace(index: Int, channelId: ChannelId, url: String) {
        if (index !in tiles.indices) return
        // Released before the slot is overwritten, or the old player would stay alive with no
        // owner.
        tiles[index].player.release()
        tiles[index] = MultiviewEntry(channelId, url, newPlayer(url))
        applyAudio()
    }

    fun remove(index: Int) {
        if (index !in tiles.indices) return
        tiles.removeAt(index).player.release()
        // Focus keeps its index, so audio passes to whichever tile slides into that slot; e.g.
        // with 3 tiles and focus on 2, removing 2 moves focus to 1.
        focusedIndex = focusedIndex.coerceIn(0, (tiles.size - 1).coerceAtLeast(0))
        applyAudio()
    }

    fun focus(index: Int) {
        if (index !in tiles.indices) return
        focusedIndex = index
        applyAudio()
    }

    /** The focused tile's stream, for promoting it to the main player; releases all tiles. */
    fun swapToMain(): Pair<ChannelId, String>? {
        val entry = tiles.getOrNull(focusedIndex) ?: return null
        val result = entry.channelId to entry.url
        // The result is read first because release() clears the tiles and resets focus.
        release()
        return result
    }

    fun urlOf(entry: MultiviewEntry): String = entry.url

    fun release() {
        tiles.forEach { it.player.release() }
        tiles.clear()
        focusedIndex = 0
    }

    private fun applyAudio() {
        tiles.forEachIndexed { i, entry ->
            entry.player.volume = if (i == focusedIndex) 1f else 0f
        }
    }

    private fun newPlayer(url: String): ExoPlayer {
        // Short buffers for tile playback.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 1500,
                /* maxBufferMs = */ 6000,
                /* bufferForPlaybackMs = */ 500,
                /* bufferForPlaybackAfterRebufferMs = */ 1000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val player = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()

        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setMaxVideoSize(1280, 720)
            .build()

        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            /* handleAudioFocus = */ false,
        )
        // New tiles start silent; applyAudio sets the real volume once the tile is in the list.
        player.volume = 0f
        // The tile's audio session is fixed before it starts: the one the player makes for itself arrives later, and
        // its audio track would be rebuilt then, dropping the audio it had taken, so that a tile could stall at 0:00.
        player.audioSessionId = Util.generateAudioSessionIdV21(context)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        return player
    }
}
