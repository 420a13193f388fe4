package com.ralsavia.core.model

/**
 * Pure channel stepping + channel-number lookup over an ordered channel list.
 */
class ChannelNavigator(private val channels: List<Channel>) {

    /** The channel after [from] (wrapping), the first channel if [from] isn't listed, or null if the list is empty. */
    fun next(from: ChannelId?): Channel? = step(from, +1)

    /** The channel before [from] (wrapping), the first channel if [from] isn't listed, or null if the list is empty. */
    fun previous(from: ChannelId?): Channel? = step(from, -1)

    /**
     * The channel whose number matches [number] exactly (e.g. "5" tunes channel 5) — the number
     * shown on the guide row.
     */
    fun byNumber(number: String): Channel? {
        channels.firstOrNull { it.displayNumber == number }?.let { return it }
        // Fuzzy fallback: no channel carries the exact number, so find the nearest "real" number — the
        // first whose number is ≥ the typed one (5 → channel 5/5.1, 2 → 2.1), so it always lands on an
        // actual channel.
        val want = number.toDoubleOrNull() ?: return null
        // Numbers that don't parse are skipped. Typing "2" against 2.1 and 3 picks 2.1, the
        // smallest value ≥ 2; nothing that high gives null.
        return channels.mapNotNull { ch -> ch.displayNumber?.toDoubleOrNull()?.let { it to ch } }
            .filter { it.first >= want }
            .minByOrNull { it.first }
            ?.second
    }

    private fun step(from: ChannelId?, delta: Int): Channel? {
        if (channels.isEmpty()) return null
        // A null from never matches, so it falls through to the first channel.
        val i = channels.indexOfFirst { from != null && it.id == from }
        if (i < 0) return channels.first()
        // Adding size before the second modulo keeps a negative step in range: at i=0 with delta
        // -1 over 5 channels, (-1 % 5 + 5) % 5 = 4, the last channel.
        return channels[((i + delta) % channels.size + channels.size) % channels.size]
    }
}
