package com.ralsavia.core.model

/** A rectangle expressed in fractions of the full frame. */
data class FractionalRect(val left: Float, val top: Float, val width: Float, val height: Float) {
    /**
     * Not clamped: left 0.8 with width 0.3 gives right 1.1.
     */
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
