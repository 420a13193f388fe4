/*
 * Tests RulesScreen's delete and move buttons against a snapshot-state list of rule strings shown
 * through ComposeHost. The callbacks change the list directly, so each click's effect shows both
 * in the list and on screen, and the host is closed after each test so the next one can go idle.
 */
package com.ralsavia.feature.settings

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RulesScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = ComposeHost(rule)

    @After fun close() = host.close()

    @Test
    fun deletesAndReordersRulesWithinTheList() {
        // A snapshot list, so removals and moves recompose the screen and the button indexes
        // follow the new order.
        val rules = mutableStateListOf("hide group Radio", "rename BBC1", "hide adult")
        host.show {
            // A move removes the item at from and inserts it at to, so a move of 1 to 0 swaps the
            // first two rows.
            RulesScreen(rules, onDelete = { rules.removeAt(it) }, onMove = { from, to -> rules.add(to, rules.removeAt(from)) })
        }
        rule.onAllNodesWithText("^")[1].performClick()
        assertEquals(listOf("rename BBC1", "hide group Radio", "hide adult"), rules)
        // The ends don't move past the list.
        rule.onAllNodesWithText("^")[0].performClick()
        rule.onAllNodesWithText("v")[2].performClick()
        // Deletes the third row, "hide adult", which the two clicks before left where it was.
        rule.onAllNodesWithText("x")[2].performClick()
        assertEquals(listOf("rename BBC1", "hide group Radio"), rules)
        // After each removal the rows shift up, so two deletes at index 0 empty the list and leave
        // only the empty-list message.
        rule.onAllNodesWithText("x")[0].performClick()
        rule.onAllNodesWithText("x")[0].performClick()
        rule.onNodeWithText("No rules yet").assertExists()
    }
}
