/*
 * Three buffer presets in milliseconds, where each value grows from Small through Normal to Large.
 */
package com.ralsavia.feature.player

enum class BufferPreset(val minMs: Int, val maxMs: Int, val startMs: Int) {
  Small(2_000, 15_000, 1_000), Normal(5_000, 30_000, 1_500), Large(15_000, 60_000, 3_000)
}
