package com.ralsavia.core.model

import java.time.Instant

/**
 * An immutable snapshot of accepted per-channel coverage. A refresh produces a
 * new Generation rather than changing an existing one.
 */
data class Generation(
    val id: String,
    val fetchedAt: Instant,
    val acceptedAt: Instant,
    /** Only channels that passed validation in this (or an earlier) Generation. */
    val coverage: Map<ChannelId, ChannelCoverage>,
)
