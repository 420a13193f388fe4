package com.ralsavia.core.ingest

import java.io.IOException

/** Coarse failure category for a whole-source sync. */
enum class SyncFailure(val code: String) {
    /** Credentials rejected — not retryable. */
    LoginRejected("login_rejected"),

    /** Connectivity trouble — retryable. */
    Network("network"),

    /** Source configuration is unusable — not retryable. */
    Misconfigured("misconfigured"),

    /** Lineup resolved no channels — retryable. */
    EmptyLineup("empty_lineup"),

    /** Anything else — retryable. */
    Other("other");

    /** Whether this failure should be retried. */
    val retryable: Boolean
        get() = this == Network || this == Other || this == EmptyLineup

    companion object {
        /**
         * An unknown or null code gives null.
         */
        fun fromCode(code: String?): SyncFailure? = entries.firstOrNull { it.code == code }

        /**
         * `when` takes the first match, so more specific types must stay above IOException.
         */
        fun classify(t: Throwable): SyncFailure = when (t) {
            is LoginRejected -> LoginRejected
            is IllegalArgumentException -> Misconfigured
            is IOException -> Network
            else -> Other
        }
    }
}
