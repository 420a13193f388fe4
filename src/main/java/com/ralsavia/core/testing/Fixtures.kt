/*
 * Supplies fixed test data: a clock pinned to the `now` instant, five channels in provider order,
 * sets marking the channels that fail or answer slowly, and per-channel schedules. `schedules()`
 * surrounds a few hand-written airings with generated filler. Each list starts at `dayStart` and
 * runs without gaps to 96 hours after `now`. The named airings are shared values, so callers can
 * compare against them directly.
 */
package com.ralsavia.core.testing

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.CatchupCapability
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Shared fixture data: a fixed clock, a small channel lineup and their schedules.
 */
object Fixtures {

  /** A fixed instant that schedules and clocks are measured from. */
  val now: Instant = Instant.parse("2026-12-09T01:10:00Z")

  /** The provider's zone. */
  val toronto: ZoneId = ZoneId.of("America/Toronto")

  /**
   * The clock reports only the given instant, so repeated reads in a test never drift.
   */
  fun clockAt(at: Instant = now): Clock = Clock.fixed(at, ZoneOffset.UTC)

  private const val SOURCE = "fixture"

  /** Deterministic channel id built from the channel number. */
  private fun fixtureChannelId(number: String) = ChannelId("fixture:$number")

  val harbourNews = Channel(
    id = fixtureChannelId("7"), 
    displayNumber = "7", 
    name = "Harbour News", 
    groups = listOf("CA | News"),
    catchup = CatchupCapability(windowDays = 1),
  )

  val sportsEast = Channel(
    id = fixtureChannelId("24"), 
    displayNumber = "24", 
    name = "Northline Sports East", 
    groups = listOf("Sports", "Hockey"),
    catchup = CatchupCapability(windowDays = 1),
  )

  val cityCulture = Channel(
    id = fixtureChannelId("42"), 
    displayNumber = "42", 
    name = "City Culture", 
    groups = listOf("Entertainment"),
  )

  val testChannel = Channel(
    id = fixtureChannelId("67"), 
    displayNumber = "67", 
    name = "Test Channel", 
    groups = listOf("Other"),
  )

  val sportsWest = Channel(
    id = fixtureChannelId("124"), 
    displayNumber = "124", 
    name = "Northline Sports West", 
    groups = listOf("Sports", "Hockey"),
  )

  /** What the provider returns, in provider order. */
  val lineup: List<Channel> = listOf(harbourNews, sportsEast, cityCulture, testChannel, sportsWest)

  /** Channels the fixture provider fails on. */
  val failingChannels: Set<ChannelId> = setOf(testChannel.id)

  /** Channels the fixture provider answers slowly. */
  val slowChannels: Set<ChannelId> = setOf(sportsWest.id)

  /**
   * Midnight UTC on the same day as `now`, 70 minutes before it; every generated schedule begins
   * here.
   */
  private val dayStart: Instant = Instant.parse("2026-12-09T00:00:00Z")

  /**
   * Builds new lists on each call, each ordered by start time. `cityCulture` has no key, so a map
   * lookup for it yields null.
   */
  fun schedules(): Map<ChannelId, List<Airing>> {
    val throughoutTheWeek = now.plus(Duration.ofHours(96))

    return mapOf(
      harbourNews.id to buildList {
        // For `harbourNews` this gives 00:00–00:30 and 00:30–01:00 UTC, ending exactly where
        // `harbourTonight` starts. `weatherDesk` then follows at 02:00, and hourly News Hour slots
        // continue from 02:30.
        addAll(airingsBefore(harbourNews.id, "Evening Brief", harbourTonight.start))
        add(harbourTonight)
        add(weatherDesk)
        addAll(filler(harbourNews.id, "News Hour", from = weatherDesk.end, until = throughoutTheWeek, minutes = 60))
      },
      sportsEast.id to buildList {
        addAll(airingsBefore(sportsEast.id, "Sports Desk", sportsEastPregame.start))
        add(sportsEastPregame)
        // Hockey Live runs in 150-minute blocks starting at 01:30, where the pre-game show ends.
        // The last block is cut short at `throughoutTheWeek`.
        addAll(filler(sportsEast.id, "Hockey Live", from = sportsEastPregame.end, until = throughoutTheWeek, minutes = 150))
      },
      testChannel.id to filler(testChannel.id, "Colour Bars", from = dayStart, until = throughoutTheWeek, minutes = 120),
      sportsWest.id to filler(sportsWest.id, "Sports Desk West", from = dayStart, until = throughoutTheWeek, minutes = 90),
    )
  }

  /**
   * Runs from 01:00 to 02:00 UTC, so it is on air on channel 7 at `now` (01:10).
   */
  val harbourTonight: Airing = Airing(
    id = "7-harbour-tonight", 
    channelId = harbourNews.id, 
    title = "Harbour Tonight",
    start = Instant.parse("2026-12-09T01:00:00Z"), 
    end = Instant.parse("2026-12-09T02:00:00Z"),
  )

  val weatherDesk: Airing = Airing(
    id = "7-weather-desk", 
    channelId = harbourNews.id, 
    title = "Weather Desk",
    start = Instant.parse("2026-12-09T02:00:00Z"), 
    end = Instant.parse("2026-12-09T02:30:00Z"),
  )

  /**
   * Also on air at `now`, ending 20 minutes later at 01:30.
   */
  val sportsEastPregame: Airing = Airing(
    id = "24-pregame", 
    channelId = sportsEast.id, 
    title = "Pre-game Show",
    start = Instant.parse("2026-12-09T01:00:00Z"), 
    end = Instant.parse("2026-12-09T01:30:00Z"),
  )

  /** Half-hour filler from the start of the day up to [end]. */
  private fun airingsBefore(channelId: ChannelId, title: String, end: Instant): List<Airing> =
    filler(channelId, title, from = dayStart, until = end, minutes = 30)

  /**
   * Splits [from, until) into back-to-back slots of the given length. Each start equals the
   * previous end, so the list has no gaps or overlaps. A `from` at or after `until` gives an empty
   * list.
   */
  private fun filler(channelId: ChannelId, title: String, from: Instant, until: Instant, minutes: Long): List<Airing> {
    val out = mutableListOf<Airing>()
    var at = from

    while (at.isBefore(until)) {
      // For example, a 60-minute slot starting 20 minutes before `until` ends at `until`, giving a
      // 20-minute final airing.
      val end = minOf(at.plus(Duration.ofMinutes(minutes)), until)  // clip to the end of the range
      // Ids join the channel id value with the start's epoch seconds. Starts strictly increase
      // within one call, so ids within a call are distinct.
      out.add(Airing("${channelId.value}-${at.epochSecond}", channelId, title, start = at, end = end))
      at = end
    }

    return out
  }
}
