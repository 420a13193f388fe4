package com.ralsavia.feature.settings

/** Stage of the parental-PIN flow. */
internal enum class PinStage {
    /**
     * Declared first, so Idle has ordinal 0 and heads entries.
     */
    Idle,
    Verify,
    Enter,
    Confirm,
}
