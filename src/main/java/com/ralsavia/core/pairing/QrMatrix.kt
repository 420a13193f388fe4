package com.ralsavia.core.pairing

/**
 * A QR symbol as a square module (pixel) matrix. [size] is the edge length in
 * modules; [modules] is row-major, `true` = dark.
 */
class QrMatrix(val size: Int, val modules: BooleanArray) {
    /** Whether the module at column [x], row [y] is dark. */
    operator fun get(x: Int, y: Int): Boolean = modules[y * size + x]
}
