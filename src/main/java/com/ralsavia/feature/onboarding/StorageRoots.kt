package com.ralsavia.feature.onboarding

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where a playlist file can live: every directory this app can read and list,
 * keyed by canonical path so each appears once.
 */
object StorageRoots {

    fun list(context: Context): List<File> {
        val out = LinkedHashMap<String, File>()
        fun add(f: File?) {
            if (f == null) return
            // Symlinked aliases resolve to one key; if resolving throws, the absolute path stands
            // in.
            val key = try {
                f.canonicalPath
            } catch (e: Exception) {
                f.absolutePath
            }
            // `canRead` says YES for a tree Android refuses to list.
            if (f.isDirectory && f.canRead() && f.list() != null) out.putIfAbsent(key, f)
        }

        // putIfAbsent keeps the first File seen for a key, so app directories come first.
        context.getExternalFilesDirs(null)?.forEach(::add)
        add(context.filesDir)
        add(Environment.getExternalStorageDirectory())

        // Mounted volumes, skipping the "self" and "emulated" aliases.
        for (base in listOf("/storage", "/mnt/media_rw")) {
            // A missing or unreadable base gives null and is skipped.
            File(base).listFiles()?.forEach { child ->
                if (child.name != "self" && child.name != "emulated") add(child)
            }
        }
        return out.values.toList()
    }
}
