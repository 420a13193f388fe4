package com.ralsavia.feature.dvr

import android.content.Context
import java.io.File

/**
 * Where recordings live.
 */
object DvrStorage {

    /** The directory recordings are written into when no drive is chosen. */
    fun recordingsDir(context: Context): File = resolve(context, storageRoot = null).dir

    /**
     * Resolve where recordings actually go for [storageRoot], a saved drive path. If the chosen
     * drive isn't usable, the app's external files area is used, then its internal files area,
     * with a note explaining the fallback.
     */
    fun resolve(context: Context, storageRoot: String?): StorageResolution {
        // Stays null when no drive was chosen, so falling back to the app's own storage then
        // carries no note.
        var fallbackNote: String? = null
        if (!storageRoot.isNullOrBlank()) {
            val chosen = File(storageRoot)
            if (usable(chosen)) {
                return StorageResolution(chosen, fellBackReason = null)
            }
            // Only reached when a chosen drive exists in settings but isn't usable. The note goes
            // with whichever fallback is returned below.
            fallbackNote = "The chosen recording drive isn't available, so recordings use the TV's own storage."
        }
        // Null when shared storage is unavailable, hence the check before use.
        val ownStorage = context.getExternalFilesDir("recordings")
        if (ownStorage != null && usable(ownStorage)) {
            return StorageResolution(ownStorage, fallbackNote)
        }
        // Last resort, returned without the usable check, so resolve always yields a directory.
        val fallback = File(context.filesDir, "recordings")
        fallback.mkdirs()
        return StorageResolution(fallback, fallbackNote)
    }

    /** Free bytes on the volume holding the directory recordings would go to. */
    fun freeBytes(context: Context, storageRoot: String? = null): Long = resolve(context, storageRoot).dir.usableSpace

    /**
     * The drives a person can record to: the TV's own storage plus the app's area on shared storage
     * and on each attached USB or SD drive. Only directories that can be written to are offered.
     */
    fun candidates(context: Context): List<StorageChoice> {
        val choices = mutableListOf<StorageChoice>()
        val fallback = File(context.filesDir, "recordings")
        fallback.mkdirs()
        choices.add(StorageChoice("TV storage", fallback.path, fallback.usableSpace))
        val attached = try {
            context.getExternalFilesDirs("recordings")
        } catch (_: Exception) {
            // If the drives can't be listed, only TV storage is offered.
            arrayOfNulls<File>(0)
        }
        // Counts only usable secondary entries, so drive labels run 1, 2, … without gaps when an
        // entry is null or unusable.
        var drive = 0
        attached.forEachIndexed { index, dir ->
            if (dir != null && usable(dir)) {
                // Index 0 is the primary shared storage area; the rest are removable volumes.
                val label = if (index == 0) "Shared storage" else "USB or SD drive ${++drive}"
                choices.add(StorageChoice(label, dir.path, dir.usableSpace))
            }
        }
        return choices
    }

    /** Whether [dir] exists (or can be created) and can be written to. */
    private fun usable(dir: File): Boolean = (dir.isDirectory || dir.mkdirs()) && dir.canWrite()
}
