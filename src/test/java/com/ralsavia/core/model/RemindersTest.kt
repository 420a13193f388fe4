/*
 * Tests when reminders fire, and how reminders are re-anchored to a refreshed schedule.
 */
package com.ralsavia.core.model

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RemindersTest {
    private val ch = ChannelId("t:a")
    private fun t(min: Long): Instant = Instant.parse("2026-12-09T20:00:00Z").plusSeconds(min * 60)
    /**
     * Lead time defaults to one minute, and every test reminder switches channel automatically.
     */
    private fun reminder(id: String, title: String, start: Long, lead: Long = 1) =
        Reminder(id, ch, title, t(start), leadTime = Duration.ofMinutes(lead), autoSwitch = true)
    private fun airing(id: String, title: String, from: Long) = Airing(id, ch, title, t(from), t(from + 30))

    @Test
    fun dueFiresBetweenLeadTimeAndStartAndNextIsTheSoonestStillToFire() {
        val soon = reminder("a1", "Quiz", 0)
        val later = reminder("a2", "News", 60, lead = 10)
        val gone = soon.copy(airingId = "a0", status = ReminderStatus.NoLongerListed)
        val all = listOf(later, gone, soon)

        // soon fires from t(-1) until its start. gone is never due, because it is no longer
        // listed.
        assertEquals(listOf(soon), ReminderPlanner.due(all, t(-1)))
        // next skips a reminder that is already due and returns later, whose window opens at
        // t(50). From t(50) on, nothing is left to fire.
        assertEquals(later, ReminderPlanner.next(all, t(-1)))
        assertEquals(emptyList<Reminder>(), ReminderPlanner.due(all, t(0)))
        assertNull(ReminderPlanner.next(all, t(50)))
    }

    @Test
    fun reanchorKeepsTheAiringFollowsAMoveAndDropsWhatIsGone() {
        val exact = reminder("a1", "Quiz", 0)
        val moved = reminder("a2", "Film", 100)
        val lost = reminder("a3", "Talk", 200)
        val schedules = mapOf(
            ch to listOf(
                airing("a1", "Quiz Night", 15),
                airing("b1", "Film", 100 - 120), airing("b2", "Film", 100 + 90),
                airing("b3", "Talk", 200 + 180),
            ),
        )
        val out = ReminderPlanner.reanchor(listOf(exact, moved, lost), schedules)

        // Matched by airing id, the reminder takes the new title and a start moved 15 minutes.
        assertEquals(exact.copy(title = "Quiz Night", start = t(15)), out[0])
        // With its own airing gone, the reminder takes a same-title airing 90 minutes later over
        // one 120 minutes earlier.
        assertEquals(moved.copy(airingId = "b2", start = t(190)), out[1])
        // The only Talk airing is 180 minutes later, so the reminder is marked as no longer
        // listed.
        assertEquals(lost.copy(status = ReminderStatus.NoLongerListed), out[2])
        // A listed show brings a dropped reminder back.
        assertEquals(ReminderStatus.Scheduled, ReminderPlanner.reanchor(listOf(out[2].copy(airingId = "b3")), schedules)[0].status)
    }
}
