package com.ralsavia.core.model

import com.ralsavia.core.testing.Fixtures
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class GuideDaysTest {
    private val base = Instant.parse("2026-12-09T00:00:00Z")
    private fun jump(current: Long, dir: Int, dataEndMinutes: Long) =
        GuideDayJump.nextOffset(current, dir, base, 180, base, base.plusSeconds(dataEndMinutes * 60))

    @Test
    fun dayJumpMovesADayOrFallsBackToOneWindowAtTheDataEdge() {
        assertEquals(1440L, jump(0, +1, 4 * 1440))
        // A day ahead lies past the data; one window still reaches it.
        assertEquals(1620L, jump(1440, +1, 1800))
        // A window ending exactly where the data begins does not overlap it.
        assertEquals(0L, jump(0, -1, 1800))
        assertEquals(0L, GuideDayJump.nextOffset(0, 1, base, 180, null, null))
    }

    @Test
    fun dayLabelsCountCalendarDaysInTheViewersZone() {
        val zone = Fixtures.toronto // Fixtures.now is 20:10 on 8 Dec in Toronto.
        assertEquals("Today", GuideDayJump.dayLabel(Instant.parse("2026-12-09T04:00:00Z"), Fixtures.now, zone))
        assertEquals("Tomorrow", GuideDayJump.dayLabel(Instant.parse("2026-12-09T05:00:00Z"), Fixtures.now, zone))
        assertEquals("Yesterday", GuideDayJump.dayLabel(Instant.parse("2026-12-08T04:00:00Z"), Fixtures.now, zone))
        assertEquals("Fri 11 Dec", GuideDayJump.dayLabel(Instant.parse("2026-12-11T12:00:00Z"), Fixtures.now, ZoneOffset.UTC))
    }

    @Test
    fun scheduleDaysGroupAChannelsAiringsByLocalStartDate() {
        val airings = Fixtures.schedules().getValue(Fixtures.harbourNews.id)
        val days = ScheduleDays.group(airings.reversed(), Fixtures.now, Fixtures.toronto)
        assertEquals(listOf("Today", "Tomorrow", "Thursday Dec 10", "Friday Dec 11", "Saturday Dec 12"), days.map { it.label })
        assertEquals(airings.size, days.sumOf { it.airings.size })
        // Toronto's 8 December ends at 05:00Z; the airing that starts before then and runs past it stays on the 8th.
        assertEquals(Instant.parse("2026-12-09T04:30:00Z"), days[0].airings.last().start)
        assertEquals(days[0].airings.sortedBy { it.start }, days[0].airings)
    }
}
