package com.ralsavia.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.ralsavia.core.designsystem.LotEpgTheme
import org.robolectric.Robolectric

/** Shows composables in an activity, in the app's theme, for the empty compose rule to find. */
internal class ComposeHost(private val rule: ComposeTestRule) {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    fun show(content: @Composable () -> Unit) {
        activity.setup().get().setContent { LotEpgTheme(content = content) }
        // State the test wrote before any composition existed is applied now, or compose never idles.
        Snapshot.sendApplyNotifications()
    }

    /** A screen left composed keeps the next test's compose from going idle. */
    fun close() {
        activity.get().setContent {}
        rule.waitForIdle()
        activity.close()
    }
}
