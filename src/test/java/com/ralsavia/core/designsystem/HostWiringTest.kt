/*
 * Checks that the app's resources resolve under the ids fixed for the tv and feature/vod modules,
 * and that a LotButton inside LotEpgTheme renders and takes a click. The activity is torn down and
 * the main looper idled so that Compose's pending frame runs before the next test.
 */
package com.ralsavia.core.designsystem

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HostWiringTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun appResourcesLoadWithPinnedIdsAndLotButtonClicks() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val res = activity.resources
        // The ids tv/R.java and feature/vod/R.java hold.
        assertEquals(0x7f0c0001, res.getIdentifier("app_name", "string", "com.ralsavia.tv"))
        assertEquals(0x7f0f0000, res.getIdentifier("searchable", "xml", "com.ralsavia.tv"))
        // The id resolves to the app's display name string.
        assertEquals("Lot EPG", res.getString(0x7f0c0001))

        var clicks = 0
        // The click callback counts taps so the test can assert that exactly one click arrived.
        activity.setContent { LotEpgTheme { LotButton(text = "Watch", onClick = { clicks++ }) } }
        compose.onNodeWithText("Watch").assertIsDisplayed().performClick()
        assertEquals(1, clicks)
        // Compose's main dispatcher outlives the test: let its pending frame run, or the next test never idles.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}
