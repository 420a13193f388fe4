/*
 * Checks that the backup, settings, update, crash-text and recording-name helpers round-trip their
 * values and handle bad input. Each test either encodes a value and decodes it back, or feeds
 * malformed or out-of-range input. A malformed backup must come back as a failed Result, malformed
 * settings as null, a non-newer or unreadable update as null, and an unusable file name as a
 * fallback.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.AccentColor
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.ClockFormat
import com.ralsavia.core.model.ParentalLock
import com.ralsavia.core.model.RemoteAction
import com.ralsavia.core.model.ResizeMode
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecsTest {
    /**
     * The one source carries a password, so encoding without secrets has something to strip; every
     * list and map holds one entry.
     */
    private val backup = Backup(
        sources = listOf(BackupSource("s1", "xtream", "My TV", "http://h:8080", "u", listOf("http://g/e.xml"), "secret")),
        rules = listOf(BackupRule(Rule.Hide(Selector.InGroup("Adult")), "s1", 3)),
        favourites = listOf("s1:7"),
        epgOverrides = mapOf("s1:7" to "bbc1.uk"),
        settings = mapOf("app_settings" to "{}"),
    )

    @Test fun backupRoundTripsAndKeepsSecretsOnlyOnRequest() {
        // decode returns a Result, and getOrThrow makes a failed decode fail the test.
        assertEquals(backup, BackupCodec.decode(BackupCodec.encode(backup, includeSecrets = true)).getOrThrow())
        val withoutSecrets = BackupCodec.decode(BackupCodec.encode(backup, includeSecrets = false)).getOrThrow()
        assertNull(withoutSecrets.sources.single().password)
        // A wrong format tag and text that is not JSON both end as a BackupFormatException inside
        // the failed Result, not as a thrown error.
        assertTrue(BackupCodec.decode("""{"format":"other","version":1}""").exceptionOrNull() is BackupFormatException)
        assertTrue(BackupCodec.decode("not json").exceptionOrNull() is BackupFormatException)
    }

    @Test fun settingsRoundTripAndFallBackFieldByField() {
        // Each field differs from its default, so equality after decoding proves every field is
        // written and read.
        val s = AppSettings(
            refreshIntervalHours = 12, clockFormat = ClockFormat.Hours24, parentalLock = ParentalLock.fromPin("1234"),
            lockedGroups = setOf("Adult"), remoteMapping = mapOf("Red" to RemoteAction.Record),
            resizeMode = ResizeMode.Zoom, fontScale = 1.15f, accent = AccentColor.Indigo, captionLanguage = "pt-BR",
        )
        val decoded = SettingsCodec.decode(SettingsCodec.encode(s))!!
        assertEquals(s, decoded)
        // The decoded lock must still verify the original PIN.
        assertTrue(decoded.parentalLock!!.verify("1234"))
        val sparse = SettingsCodec.decode("""{"refreshIntervalHours":7,"audioDelayMs":900,"accent":"Neon"}""")!!
        // The expected value is all defaults except a 500 ms delay, so 7 hours and the unknown
        // accent fall back to defaults and 900 ms ends as 500.
        assertEquals(AppSettings(audioDelayMs = 500), sparse)
        // A JSON array is not a settings object, so decode yields null.
        assertNull(SettingsCodec.decode("[1]"))
    }

    @Test fun updateComparesVersions() {
        // Parts compare as numbers, so 10 beats 9; a leading "v" is ignored.
        assertTrue(AppUpdate.isNewer("1.10.0", "1.9.9"))
        assertTrue(AppUpdate.isNewer("v2.0", "1.9"))
        // A missing trailing zero part counts as zero, and a pre-release suffix sorts below the
        // plain release.
        assertEquals(0, AppUpdate.compare("1.2", "1.2.0"))
        assertTrue(AppUpdate.compare("1.2.0-beta", "1.2.0") < 0)
        val registry = """{"app":{"latestVersion":"1.3.0","downloadUrl":"https://d/app.apk"}}"""
        // An UpdateInfo comes back only when the registry version is strictly newer; an equal
        // version or unreadable JSON gives null.
        assertEquals(UpdateInfo("1.3.0", "https://d/app.apk"), AppUpdate.newerThan(registry, "1.2.9"))
        assertNull(AppUpdate.newerThan(registry, "1.3.0"))
        assertNull(AppUpdate.newerThan("{broken", "0.1"))
    }

    @Test fun crashTextLosesItsLinksAndIsTailed() {
        val text = "boot\nGET http://h/get.php?username=u&password=p failed\nat Foo.bar"
        val redacted = CrashRedaction.redact(text)
        // The whole URL, query credentials included, becomes "<link>", and the rest of the line
        // stays as it was.
        assertEquals("boot\nGET <link> failed\nat Foo.bar", redacted)
        // The tail keeps whole lines only: the last two lines would need 28 characters, so with a
        // limit of 15 only the 10-character last line is kept.
        assertEquals("at Foo.bar", CrashRedaction.tail(redacted, 15))
    }

    @Test fun recordingFileNames() {
        val start = Instant.parse("2026-03-04T19:30:00Z")
        val name = RecordingNames.fileName("News: Late / Special?", "BBC  One", start, ZoneOffset.UTC, "ts")
        // The colon, slash and question mark are dropped, double spaces collapse, and the start
        // time is written in the given zone as HH-mm before the extension.
        assertEquals("News Late Special - BBC One - 2026-03-04 19-30.ts", name)
        // Without an extension the name ends at the time, with no trailing dot.
        assertEquals("News - BBC One - 2026-03-04 19-30", RecordingNames.fileName("News", "BBC One", start, ZoneOffset.UTC))
        // A title with no usable characters falls back to "Recording".
        assertEquals("Recording", RecordingNames.sanitise("???"))
        // The second argument caps the length, here at 30 characters out of 80.
        assertEquals(30, RecordingNames.sanitise("x".repeat(80), 30).length)
        val taken = setOf(name, name.replace(".ts", " (2).ts"))
        // unique appends " (2)", " (3)" and so on before the extension until the predicate reports
        // the name free.
        assertEquals(name.replace(".ts", " (3).ts"), RecordingNames.unique(name) { it in taken })
        assertFalse(RecordingNames.sanitise("a.").endsWith("."))
    }
}
