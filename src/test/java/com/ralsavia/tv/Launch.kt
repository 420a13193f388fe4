package com.ralsavia.tv

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import java.time.Duration
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A TV screen: 1920 x 1080 pixels. */
const val TV = "w960dp-h540dp-land-television-xhdpi"

/**
 * Starts the app as its host does (the manifest's application, then MainActivity) in a debuggable
 * build; [playlist] and [guide] become the files the `test_playlist` extra adds.
 */
fun launch(intent: Intent = Intent(), playlist: String? = null, guide: String? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    guide?.let { File(app.filesDir, "test.xml").writeText(it) }
    playlist?.let { File(app.filesDir, "test.m3u").writeText(it); intent.putExtra("test_playlist", true) }
    return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        .also { launched += it }
}

/** The activities [launch] started, for a test to close (their players stop with them). */
val launched = mutableListOf<ActivityController<MainActivity>>()

/**
 * Runs the main looper until [done] holds or 30 s have passed, moving Robolectric's clock and the
 * compose clock (which times the app's effects, such as its one-second tick) on together.
 */
fun ComposeTestRule.runUntil(done: () -> Boolean): Boolean {
    // Real time, from java.time: in a package that Robolectric instruments, System.nanoTime reads its clock,
    // which this loop itself moves on.
    val end = Instant.now().plusSeconds(30)
    while (!looked(done)) {
        if (Instant.now() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeBy(50)
        Thread.sleep(10)
    }
    return true
}

/**
 * [done], with the compose clock held: a look waits for the screen to settle, and would otherwise move the clock
 * on by seconds while data streams in, so that a three-second message could come and go between two looks.
 */
private fun ComposeTestRule.looked(done: () -> Boolean): Boolean {
    mainClock.autoAdvance = false
    return try { done() } finally { mainClock.autoAdvance = true }
}

/** Runs the main looper as [runUntil] does for [millis] of System.nanoTime (Robolectric's clock in an instrumented package). */
fun ComposeTestRule.settle(millis: Long) {
    val end = System.nanoTime() + millis * 1_000_000
    runUntil { System.nanoTime() > end }
}

/** Every text on screen, in layout order. */
fun ComposeTestRule.screenText(): List<String> {
    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
}

fun ComposeTestRule.shows(text: String) = screenText().any { text in it }
