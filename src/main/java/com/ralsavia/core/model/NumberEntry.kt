package com.ralsavia.core.model

/**
 * Remote channel-number entry: type digits, and the buffer commits to the channel number
 * once it's full or the user pauses. Pure logic over explicit timestamps.
 */
class NumberEntry(
    private val commitAfterMillis: Long = 1_800,
    private val maxDigits: Int = 5
) {
    var digits: String = ""
        private set
    private var lastKeyAt: Long = 0

    /** Append a digit. A fresh entry starts once the previous one has gone quiet. */
    fun type(digit: Char, nowMillis: Long): String? {
        require(digit.isDigit())
        // A gap longer than commitAfterMillis starts a new number rather than extending the stale
        // one.
        if (digits.isNotEmpty() && nowMillis - lastKeyAt > commitAfterMillis) digits = ""
        digits += digit
        lastKeyAt = nowMillis
        // Reaching maxDigits commits at once, without waiting for the pause.
        return if (digits.length >= maxDigits) commit() else null
    }

    /** Commit a pending entry once the user has paused long enough. */
    fun tick(nowMillis: Long): String? =
        if (digits.isNotEmpty() && nowMillis - lastKeyAt >= commitAfterMillis) commit() else null

    /**
     * Returns null when nothing is pending. Otherwise it empties the buffer.
     */
    fun commit(): String? {
        if (digits.isEmpty()) return null
        val value = digits
        digits = ""
        return value
    }

    fun clear() { digits = "" }
}
