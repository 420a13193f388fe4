package com.ralsavia.feature.onboarding

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.io.copyTo

/**
 * Keeps a private copy of every playlist imported from the device.
 */
object LocalPlaylists {

    /**
     * Copies [picked] into `filesDir/playlists/<id>.m3u`. By default the id is a random UUID.
     */
    @Throws(IOException::class)
    fun import(context: Context, picked: File, id: String = UUID.randomUUID().toString()): File {
        // mkdirs also returns quietly when the folder exists; if it cannot be made, opening the
        // target throws.
        val dir = File(context.filesDir, "playlists").apply { mkdirs() }
        val target = File(dir, "$id.m3u")
        // Reusing an id overwrites that copy; both streams close even if the copy fails.
        picked.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        return target
    }
}
