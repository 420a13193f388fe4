package com.ralsavia.feature.onboarding

import kotlin.text.Regex

/** Pure validation for the add-playlist form (null = ok). */
internal object FormRules {
    fun name(value: String): String? =
        if (value.isBlank()) "Give the playlist a name." else null

    /**
     * Accepts only http/https addresses with something after the scheme; whitespace or a
     * leading slash after the scheme is rejected.
     */
    fun url(value: String, label: String): String? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return "Enter the $label."
        val afterScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed.substring(7)
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed.substring(8)
            else -> return "$label must start with http:// or https://."
        }
        if (afterScheme.isEmpty() || afterScheme.any { it.isWhitespace() } || afterScheme.startsWith("/")) {
            return "$label is not a valid address."
        }
        return null
    }

    /** A device MAC as `AA:BB:CC:DD:EE:FF`. */
    fun isMac(value: String): Boolean = MAC.matches(value.trim())

    /**
     * Colons only; isMac trims first, so surrounding spaces pass but dashes do not.
     */
    private val MAC = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
}
