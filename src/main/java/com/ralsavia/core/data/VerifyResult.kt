package com.ralsavia.core.data

/** Outcome of a source verification. */
enum class VerifyResult {
    /** Logged in successfully. */
    Ok,
    /** Reached the server, but the credentials were rejected. */
    LoginRejected,
    /** Could not reach the server at all. */
    Unreachable,
    /** The source data is invalid. */
    Invalid,
}
