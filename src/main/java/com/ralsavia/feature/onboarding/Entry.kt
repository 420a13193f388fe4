package com.ralsavia.feature.onboarding

import java.io.File

/** One visible row in the browser: the parent link, a folder, or a file. */
internal sealed interface Entry {
    val label: String
    data object Up : Entry { override val label = ".. (up)" }
    /**
     * A root has an empty name, so its path is used: File("/") shows "//".
     */
    data class Dir(val file: File) : Entry { override val label = file.name.ifEmpty { file.path }.let { "$it/" } }
    data class Item(val file: File) : Entry { override val label = file.name }
}
