package com.ralsavia.core.data

import android.content.Context
import com.ralsavia.core.ingest.CrashRedaction
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Minimal crash capture: appends the redacted stack trace of any uncaught exception to a bounded
 * log file.
 */
class CrashLog(context: Context) {

    private val file: File =
        File(context.applicationContext.filesDir, "crash.log")

    /** Installs a default handler that records the crash, then re-delivers it to the previous one. */
    fun install() {
        // Captured before replacing it, so each crash is still handed on to it after logging.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Logging failures are swallowed so the previous handler always runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { append(throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun read(): String? = synchronized(LOCK) {
        // A missing, unreadable or blank file yields null.
        runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    fun clear() {
        synchronized(LOCK) { file.delete() }
    }

    private fun append(throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
        val entry = CrashRedaction.redact("[$stamp]\n$trace\n")
        // Read-modify-write under LOCK keeps concurrent crashes from losing entries.
        synchronized(LOCK) {
            val existing = if (file.isFile) file.readText() else ""
            file.writeText(CrashRedaction.tail(existing + entry, MAX_CHARS))
        }
    }

    private companion object {
        /**
         * Lives in the companion, so all instances writing the same file share one lock.
         */
        val LOCK = Any()
        const val MAX_CHARS = 64 * 1024
    }
}
