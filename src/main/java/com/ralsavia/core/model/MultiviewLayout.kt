package com.ralsavia.core.model

/**
 * Pure multiview window geometry, in fractions of the view (0..1).
 * Counts are clamped to 0..[MAX_TILES].
 */
object MultiviewLayout {
    /**
     * In the three-tile layout this leaves the right column exactly one third wide.
     */
    private const val LARGE = 2f / 3f
    const val MAX_TILES = 4

    /**
     * Negative counts give no tiles, and counts above four give the 2x2 grid.
     */
    fun rects(count: Int): List<FractionalRect> = when (count.coerceIn(0, MAX_TILES)) {
        0 -> emptyList()
        1 -> listOf(FractionalRect(0f, 0f, 1f, 1f))
        2 -> listOf(
            FractionalRect(0f, 0f, 0.5f, 1f),
            FractionalRect(0.5f, 0f, 0.5f, 1f)
        )
        3 -> listOf(
            // Main window spans the left two thirds; two smaller tiles stack right.
            FractionalRect(0f, 0f, LARGE, 1f),
            FractionalRect(LARGE, 0f, 1f - LARGE, 0.5f),
            FractionalRect(LARGE, 0.5f, 1f - LARGE, 0.5f)
        )
        else -> listOf(
            // A plain 2x2 grid.
            FractionalRect(0f, 0f, 0.5f, 0.5f),
            FractionalRect(0.5f, 0f, 0.5f, 0.5f),
            FractionalRect(0f, 0.5f, 0.5f, 0.5f),
            FractionalRect(0.5f, 0.5f, 0.5f, 0.5f)
        )
    }

    /**
     * Spatial navigation for multiview tiles: from [index], the nearest
     * other tile whose centre lies in the [dx]/[dy] direction; [index]
     * itself when nothing lies that way. An out-of-range [index] is clamped
     * to the valid tiles.
     */
    fun move(count: Int, index: Int, dx: Int, dy: Int): Int {
        val rects = rects(count)
        // With zero tiles this returns 0.
        if (index !in rects.indices) return index.coerceIn(0, (rects.size - 1).coerceAtLeast(0))

        fun FractionalRect.centreX() = left + width / 2f
        fun FractionalRect.centreY() = top + height / 2f

        val from = rects[index]
        val cx = from.centreX()
        val cy = from.centreY()

        var best = index
        var bestScore = Float.MAX_VALUE
        rects.forEachIndexed { i, rect ->
            if (i == index) return@forEachIndexed
            val tx = rect.centreX()
            val ty = rect.centreY()
            // Only centres are compared, so a diagonal tile counts for both of its axes.
            val inDirection = dx > 0 && tx > cx || dx < 0 && tx < cx || dy > 0 && ty > cy || dy < 0 && ty < cy
            if (!inDirection) return@forEachIndexed
            // Squared distance ranks tiles the same as true distance. Ties keep the lower index.
            // Example, 2x2 moving right from tile 0: tile 1 scores 0.25 and tile 3 scores 0.5, so
            // tile 1 wins.
            val score = (tx - cx) * (tx - cx) + (ty - cy) * (ty - cy)
            if (score < bestScore) {
                bestScore = score
                best = i
            }
        }
        return best
    }
}
