package com.ralsavia.feature.player

import com.ralsavia.core.model.ChannelId

/** UI-facing tuning/playback state for a channel change. */
sealed interface TuneState {
    /**
     * Idle carries no channel; every other state names the channel it concerns.
     */
    data object Idle : TuneState

    /** A new channel is tuning. */
    data class Tuning(val channelId: ChannelId) : TuneState

    data class Playing(val channelId: ChannelId) : TuneState

    /** Tuning failed, with the previous channel still playing (if any). */
    data class Failed(val channelId: ChannelId, val reason: String, val stillPlaying: ChannelId?) : TuneState
}
