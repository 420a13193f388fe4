package com.ralsavia.core.model

/**
 * Pure tuning state machine. No Android imports.
 *
 * **Invariants**:
 * - Latest navigation request wins; stale events are ignored by token.
 * - A failed tune never changes `playing` or `previous`.
 * - A late success after a newer request never promotes the old result.
 * - Idempotent re-tune of the playing channel does not pollute `previous`.
 */
class TuneArbiter(initialPlaying: ChannelId? = null) {

    var playing: ChannelId? = initialPlaying
        private set

    var previous: ChannelId? = null
        private set

    var pending: ChannelId? = null
        private set

    var lastFailure: ChannelId? = null
        private set

    private var latestToken: Long = 0L

    /**
     * Issue a new navigation request.
     *
     * Increments the token, sets `pending`, and clears any prior
     * `lastFailure`.
     *
     * @return the token for the caller to pass back to [onResult]
     */
    fun request(channelId: ChannelId): Long {
        // Each request supersedes all earlier ones, and onResult rejects their tokens.
        latestToken += 1L
        pending = channelId
        // Cleared so a failure from a superseded attempt is not shown against the new one.
        lastFailure = null
        return latestToken
    }

    /**
     * Report the result of a tune attempt.
     *
     * @return `true` if [token] matched the latest request (accepted),
     *         `false` if the event was stale (ignored).
     */
    fun onResult(token: Long, channelId: ChannelId, success: Boolean): Boolean {
        // A stale result changes nothing, and pending stays on the newer request.
        if (token != latestToken) return false
        pending = null

        if (success) {
            if (playing != channelId) {
                // previous only moves on a real change of channel.
                previous = playing
                playing = channelId
            }
            // else: idempotent re-tune, leave previous untouched
        } else {
            // playing and previous stay as they were, so "last channel" still works after a failed
            // tune.
            lastFailure = channelId
        }
        return true
    }

    /** Convenience: the channel to return to on a "last channel" gesture. */
    fun lastChannel(): ChannelId? = previous
}
