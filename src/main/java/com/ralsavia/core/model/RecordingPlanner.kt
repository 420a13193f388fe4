package com.ralsavia.core.model

import java.time.Instant

/**
 * The schedule planner behind the DVR. Pure: rules + EPG + a window + a concurrent-tuner
 * cap in, a [RecordingPlan] out. It expands every rule into concrete [RecordingJob]s,
 * applies the rule's lead/trail padding, merges overlapping airings on the same channel,
 * and, when more jobs overlap than there are tuners, drops the lowest-priority ones and
 * reports them as conflicts.
 *
 * Given the same inputs it always produces the same plan, with no clocks involved.
 */
object RecordingPlanner {

    /**
     * Plan [rules] against [schedules] over `[from, to)`.
     *
     * @param maxConcurrent the most recordings allowed to overlap — think of it as the tuner
     *   count. Anything beyond this at its busiest is surfaced as a [RecordingConflict]
     *   instead of being captured.
     */
    fun plan(
        rules: List<RecordingRule>,
        schedules: Map<ChannelId, List<Airing>>,
        from: Instant,
        to: Instant,
        maxConcurrent: Int,
    ): RecordingPlan {
        // Rejecting zero or less here means every job is checked against at least one tuner.
        require(maxConcurrent > 0) { "maxConcurrent must be positive" }

        // Keeps a candidate only if its padded span meets the half-open window, so padding alone
        // can pull an airing in.
        val padded = rules
            .flatMap { rule -> candidates(rule, schedules, from, to) }
            .filter { padStart(it).isBefore(to) && padEnd(it).isAfter(from) }

        // Airings on the same channel that overlap once padded collapse into one job.
        val merged = padded
            .groupBy { it.channelId }
            .flatMap { (channelId, group) -> merge(channelId, group) }

        // Claim tuner time for the oldest rule first; ties go to the earlier job, then the id.
        val accepted = mutableListOf<Pair<RecordingJob, Instant>>()
        val conflicts = mutableListOf<RecordingConflict>()

        // A merged job ranks by the oldest rule it serves, so merging never lowers a rule's
        // priority.
        merged.map { it.toJob() to it.rules.minOf { rule -> rule.createdAt } }
            .sortedWith(
                compareBy<Pair<RecordingJob, Instant>>({ it.second }, { it.first.start }, { it.first.id })
            )
            .forEach { (job, _) ->
                val clashing = accepted.map { it.first }.filter { it.overlaps(job) }
                // Counts only already-accepted jobs running at one moment inside this job, so the
                // job fits only if that peak is below the cap. With maxConcurrent 2 and two
                // accepted jobs both live at its start, the count is 2 and it is rejected.
                val concurrent = clashing.peakConcurrencyWith(job)
                if (concurrent < maxConcurrent) {
                    accepted += job to job.start
                } else {
                    // Lists every accepted job overlapping the rejected one, not only those live
                    // at its busiest moment.
                    val blockers = clashing.sortedBy { it.start }
                    conflicts += RecordingConflict(rejected = job, blockedBy = blockers)
                }
            }

        return RecordingPlan(
            jobs = accepted.map { it.first }.sortedWith(compareBy({ it.start }, { it.id })),
            conflicts = conflicts.sortedBy { it.rejected.start },
        )
    }

    // --- expansion ------------------------------------------------------------------

    private data class Candidate(
        val rule: RecordingRule,
        val channelId: ChannelId,
        val title: String,
        val start: Instant,
        val end: Instant,
    )

    private data class Merged(
        val channelId: ChannelId,
        val title: String,
        val start: Instant,
        val end: Instant,
        val rules: List<RecordingRule>,
    )

    private fun candidates(
        rule: RecordingRule,
        schedules: Map<ChannelId, List<Airing>>,
        from: Instant,
        to: Instant,
    ): List<Candidate> = when (rule) {
        is RecordingRule.Once -> {
            // With no overlapping airing, the title falls back to "Recording".
            val airing = (schedules[rule.channelId] ?: emptyList())
                .filter { it.start.isBefore(rule.end) && rule.start.isBefore(it.end) }
                .maxByOrNull {
                    // The airing with the largest overlap supplies the title.
                    java.time.Duration.between(maxOf(it.start, rule.start), minOf(it.end, rule.end))
                }
            listOf(
                Candidate(
                    rule = rule,
                    channelId = rule.channelId,
                    title = airing?.title ?: "Recording",
                    start = rule.start,
                    end = rule.end,
                ),
            )
        }

        is RecordingRule.ForAiring -> {
            // Follow the named programme if it moved, but never lock onto a *different* one:
            // only an airing within the re-anchor window counts, and the nearest of those wins.
            val anchored = (schedules[rule.channelId] ?: emptyList())
                .filter { it.title == rule.title }
                .filter { java.time.Duration.between(rule.start, it.start).abs() < Reminders.REANCHOR_LIMIT }
                .minByOrNull { java.time.Duration.between(rule.start, it.start).abs() }
            // With no matching airing near the rule's start, the rule's own times are used
            // unchanged.
            val start = anchored?.start ?: rule.start
            val end = anchored?.end ?: rule.end
            listOf(Candidate(rule, rule.channelId, rule.title, start, end))
        }

        is RecordingRule.TimeSlot -> {
            // Walk the local calendar days covered by the window (with a day either side, so
            // a slot near midnight in another zone is never missed), at the slot's local time.
            val firstDay = from.atZone(rule.zone).toLocalDate().minusDays(1)
            val lastDay = to.atZone(rule.zone).toLocalDate().plusDays(1)
            generateSequence(firstDay) { it.plusDays(1) }
                .takeWhile { !it.isAfter(lastDay) }
                .filter { it.dayOfWeek in rule.daysOfWeek }
                .map { day ->
                    val start = day.atTime(rule.localTime).atZone(rule.zone).toInstant()
                    val title = (schedules[rule.channelId] ?: emptyList())
                        .firstOrNull { it.covers(start) }?.title ?: "Recording ${rule.localTime}"
                    Candidate(
                        rule = rule,
                        channelId = rule.channelId,
                        title = title,
                        start = start,
                        end = start + rule.duration,
                    )
                }
                .toList()
        }

        is RecordingRule.Series -> {
            // With no channel set, every channel is searched in a fixed order so the plan stays
            // deterministic.
            val channels = rule.channelId?.let { listOf(it) }
                ?: schedules.keys.sortedBy { it.value }
            channels.flatMap { channelId ->
                (schedules[channelId] ?: emptyList())
                    .filter { it.title.contains(rule.titleMatch, ignoreCase = true) }
                    .map { Candidate(rule, channelId, it.title, it.start, it.end) }
            }
        }
    }

    // --- padding and merging ---------------------------------------------------------

    /** Collapse same-channel candidates that overlap once padding is applied. */
    private fun merge(channelId: ChannelId, group: List<Candidate>): List<Merged> {
        val out = mutableListOf<Merged>()
        // Sorting by padded start lets each candidate be checked against the last merged entry
        // alone.
        for (next in group.sortedBy { padStart(it) }) {
            val last = out.lastOrNull()
            // last.end is already padded, so both sides are padded. The comparison is strict: one
            // job ending exactly where the next starts leaves two jobs.
            if (last != null && padStart(next) < last.end) {
                // Keeps the first entry's title and start; only the end and the rule list grow.
                out[out.lastIndex] = last.copy(
                    end = maxOf(last.end, padEnd(next)),
                    rules = last.rules + next.rule,
                )
            } else {
                out += Merged(channelId, next.title, padStart(next), padEnd(next), listOf(next.rule))
            }
        }
        return out
    }

    private fun padStart(candidate: Candidate): Instant = candidate.start.minus(candidate.rule.startEarly)
    private fun padEnd(candidate: Candidate): Instant = candidate.end.plus(candidate.rule.stopLate)

    private fun Merged.toJob(): RecordingJob {
        // Built from the channel and the padded start in whole seconds, e.g. channel 7 starting at
        // epoch second 3600 gives "rec:7@3600".
        val id = "rec:${channelId.value}@${start.epochSecond}"
        return RecordingJob(
            id = id,
            channelId = channelId,
            title = title,
            start = start,
            end = end,
            ruleIds = rules.sortedBy { it.createdAt }.map { it.id }.distinct(),
        )
    }

    /**
     * The most of these jobs running at once, checked at [job]'s start and at every start
     * among them that is not before it.
     */
    private fun List<RecordingJob>.peakConcurrencyWith(job: RecordingJob): Int =
        (listOf(job.start) + filter { !it.start.isBefore(job.start) }.map { it.start })
            .maxOfOrNull { at -> count { !it.start.isAfter(at) && at.isBefore(it.end) } } ?: 0
}
