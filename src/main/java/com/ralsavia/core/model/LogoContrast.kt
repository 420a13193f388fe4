package com.ralsavia.core.model

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * On-screen contrast check: will a channel logo read against the guide's dark
 * tile, and in what treatment? Colour math follows the WCAG
 * relative-luminance formula.
 */
object LogoContrast {
    /** WCAG large-graphics threshold: a logo should read at 3.0:1 or better. */
    const val MIN_CONTRAST = 3.0

    /** Coverage below this is treated as an empty logo (2% of the pixels). */
    const val EMPTY_COVERAGE = 0.02

    /** The guide's tile background the logo composites onto. */
    const val TILE_BACKGROUND = 0xFF17111F.toInt()

    /** Plate pill fill: pale lavender. */
    const val LIGHT_PLATE = 0xFFF1EDF7.toInt()

    /**
     * One alpha cut-off shared by the bounds, coverage, luminance and monochrome checks, so they
     * all agree on which pixels count.
     */
    const val VISIBLE_ALPHA = 16  // below this a pixel counts as invisible

    /**
     * Analyse a packed-ARGB bitmap. [allowInvert] permits
     * [LogoTreatment.Inverted] for monochrome art; [background] is the colour
     * the logo is measured against.
     */
    fun analyze(
        pixels: IntArray,
        width: Int,
        height: Int,
        allowInvert: Boolean = false,
        background: Int = TILE_BACKGROUND
    ): LogoAnalysis {
        // The buffer may be longer than width * height. Only the first width * height entries are
        // read, as rows of exactly width pixels.
        require(width > 0 && height > 0 && pixels.size >= width * height) { "bad pixel buffer" }

        val bounds = trimBounds(pixels, width, height)
        // Example: a 100 x 50 bitmap with 90 visible pixels gives 0.018, below EMPTY_COVERAGE, so
        // it is mostlyEmpty.
        val coverage = visibleCount(pixels, width, height).toDouble() / (width * height)
        val mostlyEmpty = bounds == null || coverage < EMPTY_COVERAGE

        val luminance = meanLuminance(pixels, width, height)
        val ratio = contrastRatio(luminance, luminance(background))
        val monochrome = isMonochrome(pixels, width, height)

        // Plain wins whenever contrast suffices, even for monochrome art. Inverted needs both the
        // caller's permission and monochrome art. mostlyEmpty never affects the choice.
        val treatment = when {
            ratio >= MIN_CONTRAST -> LogoTreatment.Plain
            allowInvert && monochrome -> LogoTreatment.Inverted
            else -> LogoTreatment.LightPlate
        }

        return LogoAnalysis(bounds, mostlyEmpty, luminance, ratio, monochrome, treatment)
    }

    /** Bounding box of every pixel alpha-visible at or above the threshold. */
    fun trimBounds(pixels: IntArray, width: Int, height: Int): PixelBounds? {
        var left = width; var top = height; var right = -1; var bottom = -1
        for (y in 0 until height) for (x in 0 until width) {
            if (alpha(pixels[y * width + x]) >= VISIBLE_ALPHA) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        // right stays -1 only when no pixel is visible. right and bottom are exclusive: a lone
        // visible pixel at (3, 2) gives bounds (3, 2, 4, 3).
        return if (right < 0) null else PixelBounds(left, top, right + 1, bottom + 1)
    }

    /** Alpha-weighted mean luminance of the visible pixels (0 when none). */
    fun meanLuminance(pixels: IntArray, width: Int, height: Int): Double {
        var total = 0.0
        var weight = 0.0
        for (i in 0 until width * height) {
            val a = alpha(pixels[i])
            if (a >= VISIBLE_ALPHA) {
                // An opaque pixel weighs about 16 times as much as one at the visibility
                // threshold.
                total += luminance(pixels[i]) * a
                weight += a
            }
        }
        // A logo with no visible pixels reads as black, so its ratio is black against the
        // background.
        return if (weight == 0.0) 0.0 else total / weight
    }

    /** True when every visible pixel sits within [MONO_TOLERANCE] of the first channel-wise. */
    fun isMonochrome(pixels: IntArray, width: Int, height: Int): Boolean {
        var reference = 0
        var seen = false
        for (i in 0 until width * height) {
            val pixel = pixels[i]
            if (alpha(pixel) < VISIBLE_ALPHA) continue
            // Every later pixel is compared with this first visible one, so two pixels can differ
            // by up to twice the tolerance and still pass.
            if (!seen) { reference = pixel; seen = true; continue }
            if (kotlin.math.abs(red(pixel) - red(reference)) > MONO_TOLERANCE ||
                kotlin.math.abs(green(pixel) - green(reference)) > MONO_TOLERANCE ||
                kotlin.math.abs(blue(pixel) - blue(reference)) > MONO_TOLERANCE
            ) return false
        }
        // Without any visible pixel the art is not monochrome.
        return seen
    }

    /** The WCAG contrast ratio between two relative luminances, 1.0 .. 21.0. */
    fun contrastRatio(a: Double, b: Double): Double {
        val lighter = max(a, b)
        val darker = min(a, b)
        // The 0.05 terms keep black from dividing by zero. Example: white on black gives 1.05 /
        // 0.05 = 21.
        return (lighter + 0.05) / (darker + 0.05)
    }

    /** WCAG relative luminance of an sRGB ARGB colour. */
    fun luminance(argb: Int): Double =
        0.2126 * linear(red(argb)) + 0.7152 * linear(green(argb)) + 0.0722 * linear(blue(argb))

    private const val MONO_TOLERANCE = 8

    private fun visibleCount(pixels: IntArray, w: Int, h: Int): Int {
        var n = 0
        for (i in 0 until w * h) {
            if (alpha(pixels[i]) >= VISIBLE_ALPHA) n++
        }
        return n
    }

    private fun linear(channel: Int): Double {
        val c = channel / 255.0
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Infix calls run left to right, so each value is shifted before it is masked.
     */
    private fun alpha(p: Int) = p ushr 24 and 0xFF
    private fun red(p: Int) = p shr 16 and 0xFF
    private fun green(p: Int) = p shr 8 and 0xFF
    private fun blue(p: Int) = p and 0xFF
}
