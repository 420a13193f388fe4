/*
 * Composes each guide screen in a Robolectric ComponentActivity on a 960 × 540 dp window, fed from
 * the sample lineup, schedules, clock and zone. Every test composes once through show, directly or
 * through guide, and close clears the content so the next test starts idle. Assertions check text,
 * content descriptions or bounds, and click handlers record what was picked for comparison with
 * fixture objects. The guide tests also advance the main clock past the delay before first focus.
 */
package com.ralsavia.feature.guide

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.ralsavia.core.designsystem.LotEpgTheme
import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.Browse
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelFilter
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.DetailAction
import com.ralsavia.core.model.NowNextRow
import com.ralsavia.core.model.SportsEvent
import com.ralsavia.core.model.SportsView
import com.ralsavia.core.testing.Fixtures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guide's screens composed with the sample lineup at its fixed clock (8:10 PM in Toronto). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp")
class GuideScreensTest {
    /**
     * The rule is empty because the activity is built and set up by Robolectric in show.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val now = Fixtures.now
    private val zone = Fixtures.toronto
    private val lineup = Fixtures.lineup
    private val schedules = Fixtures.schedules()

    /**
     * A new controller per test; show calls setup on it, and each test calls show once.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    // A screen left composed from an earlier test keeps Compose from going idle in the next one.
    @After fun close() {
        activity.get().setContent {}
        rule.waitForIdle()
        activity.close()
    }

    private fun show(content: @Composable () -> Unit) {
        activity.setup().get().setContent { LotEpgTheme(content) }
    }

    private fun guide(onSelect: (ChannelId, GuideCell) -> Unit = { _, _ -> }) {
        // Harbour News is passed as the playing channel, and the hero renders the focused cell.
        show { GuideScreen(lineup, schedules, now, zone, Fixtures.harbourNews.id, onSelect, hero = { a, c -> GuideHero(c, a, zone, now) }) }
        // The guide gives its first focus 50 ms after it has opened.
        rule.waitForIdle()
        // Waiting for idle first lets the screen compose, and 100 ms is past the 50 ms delay.
        rule.mainClock.advanceTimeBy(100)
    }

    @Test fun guideShowsTheChannelsAndProgrammesOfItsWindowAndTheFocusedHero() {
        val picked = mutableListOf<Pair<ChannelId, GuideCell>>()
        guide { id, cell -> picked += id to cell }
        rule.onNodeWithText("Northline Sports West").assertIsDisplayed()
        // The window opens at 6 PM; Harbour News has no listings before 7 PM.
        rule.onNodeWithContentDescription("Harbour News, 6:00 PM to 7:00 PM, listings unavailable, select to watch").assertExists()
        // Focus starts on the playing channel's programme on air, which the hero shows.
        rule.onNodeWithText("7 Harbour News · 8:00 PM – 9:00 PM").assertIsDisplayed()
        // Substring match, since the full description also holds times and hints.
        rule.onNodeWithContentDescription("Pre-game Show", substring = true).performClick()
        assertEquals(Fixtures.sportsEast.id, picked.single().first)
        // The selected cell is a programme cell carrying the pre-game airing.
        assertEquals(Fixtures.sportsEastPregame, (picked.single().second as GuideCell.Programme).airing)
    }

    @Test fun cellsStartAtTheirTimeOnTheTimeline() {
        guide()
        val pregame = rule.onNodeWithContentDescription("Pre-game Show", substring = true).getBoundsInRoot()
        // More than one node describes Hockey Live, so the first is taken.
        val hockey = rule.onAllNodesWithContentDescription("Hockey Live", substring = true)[0].getBoundsInRoot()
        // Half an hour later is 120dp further right.
        assertEquals(120f, (hockey.left - pregame.left).value, 0.5f)
    }

    /**
     * performKeyInput is an experimental test API.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test fun fastForwardJumpsTheWindowADay() {
        guide()
        // After fast forward the header reads Tomorrow and today's 6 PM cell is gone.
        rule.onNodeWithContentDescription("Harbour Tonight", substring = true).performKeyInput { pressKey(Key.MediaFastForward) }
        rule.onNodeWithText("Tomorrow").assertIsDisplayed()
        rule.onNodeWithContentDescription("Harbour News, 6:00 PM to 7:00 PM, listings unavailable, select to watch").assertDoesNotExist()
    }

    @Test fun aFilterChipFiltersTheRows() {
        show {
            // The chosen filter lives in remembered state, so a chip click recomposes the list.
            var filter by remember { mutableStateOf<ChannelFilter>(ChannelFilter.All) }
            Column {
                FilterChips(Browse.filters(lineup), filter, { filter = it })
                val channels = Browse.apply(filter, lineup, emptyList(), emptyList())
                NowNextList(channels.map { Browse.nowNext(it, schedules[it.id].orEmpty(), now) }, zone, {})
            }
        }
        rule.onNodeWithText("City Culture").assertIsDisplayed()
        // The Hockey chip removes City Culture and keeps Northline Sports West.
        rule.onNodeWithText("Hockey").performClick()
        rule.onNodeWithText("City Culture").assertDoesNotExist()
        rule.onNodeWithText("Northline Sports West").assertIsDisplayed()
    }

    @Test fun aGroupNamedLikeABuiltInFilterHasAChipOfItsOwn() {
        val channel = Channel(ChannelId("t:1"), "One", "1", groups = listOf("Favorites"))
        show { FilterChips(Browse.filters(listOf(channel)), ChannelFilter.All, {}) }
        // A group called "Favorites" gets a chip besides the built-in Favorites filter, so two
        // nodes carry the text.
        rule.onAllNodesWithText("Favorites").assertCountEquals(2)
    }

    @Test fun nowAndNextListsWhatIsOnNowAndNextPerChannel() {
        var picked: NowNextRow? = null
        // One now-and-next row per lineup channel; a click hands back its row.
        show { NowNextList(lineup.map { Browse.nowNext(it, schedules[it.id].orEmpty(), now) }, zone, { picked = it }) }
        rule.onNodeWithText("Harbour Tonight").assertIsDisplayed()
        rule.onNodeWithText("Weather Desk").assertIsDisplayed()
        rule.onNodeWithText("Pre-game Show").performClick()
        assertEquals(Fixtures.sportsEast, picked?.channel)
    }

    @Test fun detailsOffersTheActionsItsProgrammeAllows() {
        val actions = mutableListOf<DetailAction>()
        show { ProgrammeDetailsPanel(Browse.details(Fixtures.harbourNews, Fixtures.harbourTonight, now, false), zone, { actions += it }) }
        listOf("Watch", "Record", "Add to Favorites").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Remind me").assertDoesNotExist()
        rule.onNodeWithText("Start over").performClick()
        // Only Start over was clicked, so it is the single action reported.
        assertEquals(listOf(DetailAction.StartOver), actions)
    }

    @Test fun searchFindsAChannelAndAProgramme() {
        // A channel with no display number joins the lineup to be found by name.
        val radio = Channel(ChannelId("t:radio"), "Harbour Radio", displayNumber = null)
        val picked = mutableListOf<Any>()
        show { SearchScreen(lineup + radio, schedules, now, zone, { picked += it }, { picked += it }) }
        rule.onNode(hasSetTextAction()).performTextInput("harbour")
        rule.onNodeWithText("Harbour Radio").assertIsDisplayed()
        // The channel row shows its number and name, separated by two spaces.
        rule.onNodeWithText("7  Harbour News").performClick()
        rule.onNodeWithText("Harbour Tonight").performClick()
        // The channel callback fired first, then the programme callback.
        assertEquals(listOf<Any>(Fixtures.harbourNews, Fixtures.harbourTonight), picked)
    }

    @Test fun sportsListsTheEvents() {
        var picked: SportsEvent? = null
        // Events are drawn from every channel's airings.
        show { SportsScreen(SportsView.events(lineup, schedules.values.flatten(), now), now, zone, { picked = it }) }
        rule.onNodeWithText("Pre-game Show").performClick()
        assertEquals(Fixtures.sportsEastPregame, picked?.airing)
    }

    @Test fun aChannelsScheduleGroupsItsDays() {
        var picked: Airing? = null
        show { ChannelScheduleScreen(Fixtures.harbourNews, schedules.getValue(Fixtures.harbourNews.id), now, zone, { picked = it }) }
        rule.onNodeWithText("Harbour Tonight").performClick()
        assertEquals(Fixtures.harbourTonight, picked)
        // The Tomorrow header lies beyond the first screen, so the list is scrolled to it.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Tomorrow"))
        rule.onNodeWithText("Tomorrow").assertIsDisplayed()
    }

    @Test fun theChannelMenusActionsCallBack() {
        val calls = mutableListOf<String>()
        show {
            ChannelMenu(
                Fixtures.harbourNews, isFavorite = true, isLocked = false,
                onWatch = { calls += "watch" }, onFavorite = { calls += "favorite" }, onDismiss = { calls += "dismiss" },
                onSchedule = { calls += "schedule" },
            )
        }
        // The channel menu offers no Record action.
        rule.onNodeWithText("Record").assertDoesNotExist()
        rule.onNodeWithText("Remove from Favorites").performClick()
        rule.onNodeWithText("Channel schedule").performClick()
        // Each menu action calls onDismiss before its own callback.
        assertEquals(listOf("dismiss", "favorite", "dismiss", "schedule"), calls)
    }
}
