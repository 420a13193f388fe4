/*
 * Tests the recording planner over a fixed window, from ten hours before a reference instant to a
 * day after it, with two tuners by default. Rules become padded jobs, titled from the schedule
 * where an airing covers them. Same-channel jobs that overlap are merged. A rule that would push
 * the jobs running at one moment past the tuner count is reported as a conflict.
 */
package com.ralsavia.core.model

import com.ralsavia.core.testing.Fixtures
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingPlannerTest {
    private val a = ChannelId("t:a")
    private val b = ChannelId("t:b")
    private val c = ChannelId("t:c")

    /** Minutes after 2026-12-09 20:00Z. */
    private fun t(min: Long): Instant = Instant.parse("2026-12-09T20:00:00Z").plusSeconds(min * 60)
    /**
     * Creation times are given as epoch seconds; a larger n means a newer rule.
     */
    private fun made(n: Long): Instant = Instant.EPOCH.plusSeconds(n)
    /**
     * Airing ids are the title and the start minute joined by "@", which keeps them unique within
     * a test.
     */
    private fun airing(ch: ChannelId, title: String, from: Long, to: Long) = Airing("$title@$from", ch, title, t(from), t(to))
    private fun plan(rules: List<RecordingRule>, schedules: Map<ChannelId, List<Airing>> = emptyMap(), max: Int = 2) =
        RecordingPlanner.plan(rules, schedules, t(-600), t(1440), max)

    @Test
    fun plansPaddedJobsAndReportsWhatTheTunersCannotTake() {
        val schedules = mapOf(a to listOf(airing(a, "Match", 0, 60)))
        val p = plan(
            listOf(
                RecordingRule.Once("r1", made(1), a, t(0), t(60)),
                RecordingRule.Once("r2", made(2), b, t(0), t(60)),
                // Newest rule, earliest start: it still loses, since both older jobs run inside it.
                RecordingRule.Once("r3", made(3), c, t(-30), t(30)),
            ),
            schedules,
        )
        // Default padding starts a job two minutes early and ends it five minutes late. A job id
        // joins the channel id with the padded start in epoch seconds.
        assertEquals(listOf("rec:t:a@${t(-2).epochSecond}", "rec:t:b@${t(-2).epochSecond}"), p.jobs.map { it.id })
        val first = p.jobs.first()
        assertEquals(listOf(t(-2), t(65), "Match"), listOf(first.start, first.end, first.title))
        // Channel b has no schedule, so its job gets the generic title.
        assertEquals("Recording", p.jobs[1].title)
        // Padded, r3 runs from t(-32) to t(35) and would overlap both jobs, so it alone is
        // rejected, with both jobs listed as blocking it.
        assertEquals(1, p.conflicts.size)
        assertEquals(listOf("r3"), p.conflicts[0].rejected.ruleIds)
        assertEquals(p.jobs, p.conflicts[0].blockedBy)
    }

    @Test
    fun peakCountsOnlyJobsLiveAtTheSameMoment() {
        val none = Duration.ZERO
        val p = plan(
            listOf(
                RecordingRule.Once("r1", made(1), a, t(0), t(60), none, none),
                RecordingRule.Once("r2", made(2), b, t(90), t(150), none, none),
                RecordingRule.Once("r3", made(3), c, t(30), t(120), none, none),
            ),
        )
        // Unpadded, r1 and r3 overlap only from 30 to 60, and r3 and r2 only from 90 to 120, so at
        // most two run at once.
        assertEquals(3, p.jobs.size)
        assertTrue(p.conflicts.isEmpty())
    }

    @Test
    fun sameChannelNeighboursMergeOncePaddedButTouchingJobsStayApart() {
        val schedules = mapOf(a to listOf(airing(a, "Quiz", 0, 60), airing(a, "Quiz", 60, 120)))
        val padded = plan(listOf(RecordingRule.Series("s", made(1), a, "quiz")), schedules)
        assertEquals(1, padded.jobs.size)
        // Padded to -2..65 and 58..125, the two Quiz airings overlap and merge into one job.
        assertEquals(t(-2) to t(125), padded.jobs[0].start to padded.jobs[0].end)

        val bare = plan(listOf(RecordingRule.Series("s", made(1), a, "quiz", Duration.ZERO, Duration.ZERO)), schedules, max = 1)
        // Unpadded, the two airings meet at minute 60 without overlapping, so even one tuner takes
        // both.
        assertEquals(2, bare.jobs.size)
        assertTrue(bare.conflicts.isEmpty())
    }

    @Test
    fun seriesWithoutChannelSearchesEveryChannel() {
        val schedules = mapOf(
            b to listOf(airing(b, "Late Quiz Night", 0, 60)),
            a to listOf(airing(a, "QUIZ", 300, 360), airing(a, "News", 400, 460)),
        )
        val p = plan(listOf(RecordingRule.Series("s", made(1), null, "quiz")), schedules)
        // The search matches "quiz" in any case and anywhere in the title, and leaves News out.
        assertEquals(listOf(b, a), p.jobs.map { it.channelId })
    }

    @Test
    fun forAiringFollowsAMovedShowOnlyWithinTheReanchorLimit() {
        val rule = RecordingRule.ForAiring("f", made(1), a, "Film", t(0), t(120))
        val moved = plan(listOf(rule), mapOf(a to listOf(airing(a, "Film", 60, 180), airing(a, "Film", 170, 290))))
        // The airing 60 minutes late wins over the one 170 minutes late, and its start is padded
        // to 58.
        assertEquals(t(58), moved.jobs.single().start)

        val tooFar = plan(listOf(rule), mapOf(a to listOf(airing(a, "Film", 180, 300))))
        // An airing 180 minutes off is past the limit, so the rule keeps its own times.
        assertEquals(t(-2), tooFar.jobs.single().start)
    }

    @Test
    fun timeSlotRecordsAtLocalTimeOnItsDays() {
        // 20:00 in Toronto on Wednesday 2026-12-09 is 01:00Z on the 10th.
        val rule = RecordingRule.TimeSlot(
            "ts", made(1), a, LocalTime.of(20, 0), Duration.ofMinutes(30), setOf(DayOfWeek.WEDNESDAY), Fixtures.toronto,
        )
        val p = plan(listOf(rule))
        // The 01:00Z start, less two minutes of padding.
        assertEquals(listOf(Instant.parse("2026-12-10T00:58:00Z")), p.jobs.map { it.start })
        assertEquals("Recording 20:00", p.jobs[0].title)
    }
}
