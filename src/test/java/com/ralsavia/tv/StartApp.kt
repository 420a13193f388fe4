/*
 * The README's start command: the app started the way its host starts it, under Robolectric.
 *
 *   mvn -B -o test -Dtest=StartApp -Dplaylist=<file.m3u> [-Dguide=<file.xml>] [-Dscreen=<open_screen name>]
 *       [-Dchannel=<tune_channel_id, or a channel's name>] [-Dshot=<file.png>]
 *
 * The playlist and guide become the debug `test_playlist`; once it has synced, `open_screen` and
 * `tune_channel_id` reach the running activity as a new intent (a name goes through the app's
 * global search and its hit's `lotg://channel/` link). Prints the screen's text and saves
 * a screenshot (default target/screen.png). Not a test: surefire runs it only when named.
 */
package com.ralsavia.tv

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ralsavia.feature.vod.GlobalSearchProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val playlist = System.getProperty("playlist")?.let { File(it).readText() }
        val controller = launch(playlist = playlist, guide = System.getProperty("guide")?.let { File(it).readText() })
        if (playlist != null && !compose.runUntil { compose.shows("Playlist added") }) {
            println("The playlist did not sync within 30 s")
        }
        val screen = System.getProperty("screen")
        val channel = System.getProperty("channel")
        val link = channel?.takeIf { ':' !in it }?.let { GlobalSearchProvider.source?.invoke(it)?.firstOrNull()?.intentData }
        if (screen != null || channel != null) {
            val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent().putExtra("tune_channel_id", channel)
            controller.newIntent(intent.putExtra("open_screen", screen))
        }
        // Two seconds for the intent's delayed tune and a tick of the app's clock.
        compose.settle(2000)
        println("---- screen text ----")
        compose.screenText().forEach(::println)
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val shot = File(System.getProperty("shot") ?: "target/screen.png").absoluteFile
        shot.parentFile?.mkdirs()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $shot ----")
    }
}
