package com.ralsavia.core.data

/** A source's channel count. */
data class SourceChannelCount(val sourceId: String, val count: Int)
