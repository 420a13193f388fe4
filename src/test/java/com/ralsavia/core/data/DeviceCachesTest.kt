/*
 * Robolectric tests, run with native graphics, of LogoCache and SearchHistory built from a test
 * graph. Logos come from a Loopback server that returns the bytes of a generated PNG. The server's
 * request list counts real fetches, which shows when a load was answered from cache instead.
 */
package com.ralsavia.core.data

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceCachesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val graph = testGraph(app)

    /**
     * Encodes a solid red bitmap as PNG, which gives real image bytes of a known size.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)
    }.toByteArray()

    @Test fun aLogoIsFetchedOnceAndThenServedFromTheCache() = runBlocking {
        val png = png(64, 32)
        // The server answers only /logo.png; the lambda yields null for any other path.
        Loopback { path, _ -> png.takeIf { path == "/logo.png" } }.use { server ->
            val url = "${server.base}/logo.png"
            assertNotNull(graph.logoCache.load(url))
            val logo = graph.logoCache.load(url)!!
            assertEquals(64 to 32, logo.bitmap.width to logo.bitmap.height)
            // A second cache over the same folder reads the disk copy.
            assertNotNull(LogoCache(app).load(url))
            // Three loads, including the one from the second cache, made just one network fetch.
            assertEquals(1, server.requests.size)
            // Clearing drops the cached copy, so the next load fetches again and the count goes to
            // 2.
            graph.logoCache.clear()
            assertNotNull(graph.logoCache.load(url))
            assertEquals(2, server.requests.size)
        }
    }

    @Test fun dataUrisDecodeAndOversizedLogosAreDropped() = runBlocking {
        val png = png(16, 16)
        assertNotNull(graph.logoCache.load("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)))
        // Appending MAX_BYTES zero bytes pushes the body past the limit whatever the PNG size, so
        // load returns null.
        val big = png + ByteArray(LogoCache.MAX_BYTES)
        Loopback { _, _ -> big }.use { server ->
            assertNull(graph.logoCache.load("${server.base}/big.png"))
        }
        // An ftp URL yields null.
        assertNull(graph.logoCache.load("ftp://127.0.0.1/logo.png"))
    }

    @Test fun searchHistoryKeepsTheLatestFirst() {
        val history = graph.searchHistory
        history.add("news")
        history.add("sport")
        // "News " is trimmed and replaces the earlier "news" at the front, since duplicates are
        // matched regardless of case; a fresh SearchHistory reads the stored list.
        history.add("News ")
        assertEquals(listOf("News", "sport"), SearchHistory(app).recent())
        history.clear()
        assertEquals(emptyList<String>(), history.recent())
    }
}
