/*
 * Declares activity-level operations that app state can invoke: storage queries, backup, restore,
 * update checks, picture-in-picture, exit and playback handoff.
 */
package com.ralsavia.tv

import com.ralsavia.core.model.Recording

import java.io.File

/** Activity-level operations that app state can trigger. */
interface ActivityActions {
    fun freeBytes(): Long?
    fun storageRoots(): List<File>
    fun backup()
    fun restore()
    fun checkForUpdate()
    fun enterPip()
    fun exit()
    fun playFile(recording: Recording)
    fun openExternal()
    fun openCrashLog()
}
