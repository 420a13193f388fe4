package com.ralsavia.core.ingest

/**
 * The catch-up scheme choice, with its stored [code], display [label] and the
 * IPTVSimple [mode] it maps to.
 *
 * [Auto] has no mode and means "take whatever the parsed playlist declared".
 */
enum class CatchupType(val code: String, val label: String, val mode: String?) {
    /**
     * The null mode is what [CatchupOptions.override] treats as "leave the parsed scheme alone".
     */
    Auto(code = "auto", label = "Auto", mode = null),
    /**
     * The only entry whose stored code differs from its IPTVSimple mode.
     */
    Xtream(code = "xtream", label = "Xtream", mode = "xc"),
    Default(code = "default", label = "Default", mode = "default"),
    Append(code = "append", label = "Append", mode = "append"),
    Shift(code = "shift", label = "Shift", mode = "shift"),
    Flussonic(code = "flussonic", label = "Flussonic", mode = "flussonic");

    companion object {
        /** The type whose code matches [code] (trimmed, case-insensitive), or [Auto]. */
        fun fromCode(code: String?): CatchupType =
            entries.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) } ?: Auto
    }
}
