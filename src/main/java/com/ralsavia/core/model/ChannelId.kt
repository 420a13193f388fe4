package com.ralsavia.core.model

/**
 * Namespaced channel identifier of the form <source>:<id>.
 */
@JvmInline
value class ChannelId(val value: String) {
    init {
        // Only the presence of a colon is checked; neither side is validated.
        require(':' in value) { "ChannelId must be namespaced as <source>:<id>, got '$value'" }
    }
}
