/*
 * Checks Browse and SmartViews against the Fixtures lineup and schedules, read at the fixture's
 * fixed time. The tests cover the now-next row with minutes left and progress, the actions offered
 * for each airing state, the edge of each channel's catch-up window, and the order of the filter
 * list. They also check how each filter selects channels, and how smart views match names by whole
 * word or prefix, without accents and through groups or categories.
 */
package com.ralsavia.core.model

import com.ralsavia.core.testing.Fixtures
import com.ralsavia.core.testing.Fixtures.cityCulture
import com.ralsavia.core.testing.Fixtures.harbourNews
import com.ralsavia.core.testing.Fixtures.harbourTonight
import com.ralsavia.core.testing.Fixtures.now
import com.ralsavia.core.testing.Fixtures.sportsEast
import com.ralsavia.core.testing.Fixtures.sportsWest
import com.ralsavia.core.testing.Fixtures.testChannel
import com.ralsavia.core.model.DetailAction.*
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest {
    /**
     * Builds an instant at the given UTC time of day, on the fixture's day.
     */
    private fun at(time: String): Instant = Instant.parse("2026-12-09T${time}Z")

    @Test
    fun nowNextGivesTheRunningShowItsSuccessorAndTimeLeft() {
        val row = Browse.nowNext(harbourNews, Fixtures.schedules().getValue(harbourNews.id), now)
        assertEquals(harbourTonight, row.now)
        assertEquals(Fixtures.weatherDesk, row.next)
        // The minutes left and the progress are both worked out from the running show's start, end
        // and the fixture time.
        assertEquals(50L, row.minutesLeft)
        assertEquals(1f / 6, row.progress!!, 1e-6f)
    }

    @Test
    fun nowNextRoundsMinutesUpAndLooksPastAGap() {
        val later = Airing("late", harbourNews.id, "Late", at("03:00:00"), at("04:00:00"))
        // A minute and a half left counts as 2, since minutes round up.
        assertEquals(2L, Browse.nowNext(harbourNews, listOf(harbourTonight), at("01:58:30")).minutesLeft)
        // The list is not in time order, and nothing is on the air at this time, yet the next
        // airing after the gap is still found.
        val gap = Browse.nowNext(harbourNews, listOf(later, harbourTonight), at("02:15:00"))
        assertNull(gap.now)
        assertEquals(later, gap.next)
    }

    @Test
    fun detailsOfferTheActionsOfTheProgrammesState() {
        fun actions(channel: Channel, airing: Airing, fav: Boolean = false) = Browse.details(channel, airing, now, fav).actions
        // A running show on a catch-up channel also gets StartOver; on a channel without catch-up
        // it does not.
        assertEquals(listOf(Watch, StartOver, Record, Follow, AddToFavorites), actions(harbourNews, harbourTonight))
        assertEquals(listOf(Watch, Record, Follow, AddToFavorites), actions(cityCulture, harbourTonight))
        // An upcoming show offers Remind instead of Watch, and a favourite channel gets
        // RemoveFromFavorites.
        assertEquals(listOf(Remind, Record, Follow, RemoveFromFavorites), actions(harbourNews, Fixtures.weatherDesk, fav = true))
    }

    @Test
    fun catchUpReachesBackExactlyTheChannelsWindow() {
        // Builds a 30-minute airing that started the given time before the fixture's now.
        fun startedAgo(d: Duration) = now.minus(d).let { Airing("old", harbourNews.id, "Old", it, it.plusSeconds(1800)) }
        val edge = startedAgo(Duration.ofDays(1))
        val older = startedAgo(Duration.ofDays(1).plusSeconds(1))
        // An airing that started exactly one day ago can still play from the start, and one second
        // earlier it is Past, so the window's edge is inclusive.
        assertEquals(listOf(PlayFromStart, AddToFavorites), Browse.details(harbourNews, edge, now, false).actions)
        assertEquals(AiringState.Past, Browse.state(older, harbourNews, now))
        // The same airing on a channel without catch-up offers only the favourites action.
        assertEquals(listOf(AddToFavorites), Browse.details(cityCulture, edge, now, false).actions)
    }

    @Test
    fun filtersListMatchingSmartViewsAndGroupsAndApplyKeepsTheirOrder() {
        val lineup = Fixtures.lineup
        // The fixed filters come first, then the smart views that have matches, then the groups in
        // lineup order.
        assertEquals(
            listOf(
                ChannelFilter.All, ChannelFilter.Favorites, ChannelFilter.Recents,
                ChannelFilter.Smart(SmartView.Sports), ChannelFilter.Smart(SmartView.News), ChannelFilter.Smart(SmartView.Catchup),
                // "Sports" is left out: it would repeat the smart view.
                ChannelFilter.Group("CA | News"), ChannelFilter.Group("Hockey"), ChannelFilter.Group("Entertainment"), ChannelFilter.Group("Other"),
            ),
            Browse.filters(lineup),
        )
        // The favourites include an id missing from the lineup, "gone:1".
        fun apply(f: ChannelFilter) = Browse.apply(f, lineup, listOf(sportsWest.id, ChannelId("gone:1"), harbourNews.id), listOf(cityCulture.id))
        // The unknown favourite is dropped and the given order is kept.
        assertEquals(listOf(sportsWest, harbourNews), apply(ChannelFilter.Favorites))
        assertEquals(listOf(cityCulture), apply(ChannelFilter.Recents))
        assertEquals(listOf(sportsEast, sportsWest), apply(ChannelFilter.Group("Hockey")))
        // Only the catch-up channels are listed, in lineup order.
        assertEquals(listOf(harbourNews, sportsEast), apply(ChannelFilter.Smart(SmartView.Catchup)))
        // The categories map lets a channel join the News view through the extra category "Infos".
        val categories = mapOf(testChannel.id to listOf("Infos"))
        assertEquals(listOf(harbourNews, testChannel), Browse.apply(ChannelFilter.Smart(SmartView.News), lineup, emptyList(), emptyList(), categories))
    }

    @Test
    fun smartViewsMatchWholeWordsOrPrefixesWithoutAccents() {
        fun named(name: String) = Channel(ChannelId("t:1"), name, null)
        // "Sports" matches as the start of a word, but "Info" inside "Infomercial" does not count
        // as the news word.
        assertTrue(SmartViews.matches(SmartView.Sports, named("Sportsnet 360")))
        assertFalse(SmartViews.matches(SmartView.News, named("Infomercial Shop")))
        // Accents are stripped before matching, so "Cinéma" matches.
        assertTrue(SmartViews.matches(SmartView.Movies, named("Super Écran Cinéma")))
        // A group named "Family" puts the channel into the Kids view even though its name has no
        // such word.
        assertTrue(SmartViews.matches(SmartView.Kids, named("Channel 9"), listOf("Family")))
    }
}
