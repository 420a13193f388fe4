package com.ralsavia.core.model

/** A variant's picture tier, best first by [rank]. */
enum class Quality(val label: String, val rank: Int) {
    Uhd("4K", 4),
    Fhd("FHD", 3),
    Hd("HD", 2),
    Sd("SD", 1),
    Unknown("", 0),
}
