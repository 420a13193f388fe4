package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.RecordingConflict
import com.ralsavia.core.model.RecordingPlanner
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.Duration
import java.time.Instant

/**
 * Stores recordings and plans them with the [RecordingPlanner] against guide data.
 */
class DvrRepository internal constructor(private val db: GuideDatabase) {

    private val _conflicts = MutableStateFlow<List<RecordingConflict>>(emptyList())

    /**
     * Reconciles the at-rest state of recordings against what is actually capturing at [now],
     * then replans the horizon of upcoming airings. Runs past-due fixups first so a missed or
     * dead recording never lingers as Scheduled.
     *
     * Returns the scheduled recordings, the ids of removed jobs and the plan's conflicts.
     */
    suspend fun replan(now: Instant, activeIds: Set<String>, horizon: Duration): DvrPlanResult {
        val dao = db.recordings()

        // --- Past-due fixups ---
        for (r in dao.all()) {
            when {
                // An end equal to now counts as past due.
                r.status == "Scheduled" && r.endEpochSec <= now.epochSecond ->
                    dao.setStatus(r.id, "Failed", "missed")
                r.status == "Recording" && r.id !in activeIds -> {
                    // No live capture for this id; only judge it once its window has closed.
                    if (r.endEpochSec <= now.epochSecond) {
                        // Reconcile from disk: a non-empty file means it completed.
                        val size = r.filePath?.let { java.io.File(it).length() } ?: 0L
                        dao.setSize(r.id, size)
                        if (size > 0) dao.setStatus(r.id, "Done", null)
                        else dao.setStatus(r.id, "Failed", "interrupted")
                    } else {
                        // Mid-window but not live: bring it back to Scheduled.
                        dao.setStatus(r.id, "Scheduled", null)
                    }
                }
            }
        }

        val rules = dao.let { db.recordingRules().all().mapNotNull(::toRule) }
        val settings = settings()
        val planEnd = now.plus(horizon)
        val guideRows = db.dvrGuide().airingsInWindow(now.epochSecond, planEnd.epochSecond)
        val airingsByChannel = guideRows.groupBy { ChannelId(it.channelId) }.mapValues { (cid, rows) ->
            rows.map {
                Airing(
                    id = it.id,
                    channelId = cid.value,
                    title = it.title,
                    start = Instant.ofEpochSecond(it.startEpochSec),
                    end = Instant.ofEpochSecond(it.endEpochSec),
                    description = it.description,
                    null,
                )
            }
        }

        val plan = RecordingPlanner.plan(rules, airingsByChannel, now, planEnd, settings.maxConcurrent)

        val nameByChannel = db.dvrGuide().channelStreams().associate { it.id to it.name }
        // Read after the fixups so this map sees their new statuses: a missed job is already
        // Failed and is not dropped below, while a mid-window job reset to Scheduled can be
        // dropped if the plan no longer wants it.
        val existingById = dao.all().associateBy { it.id }

        // Ids the fresh plan wants to keep.
        val plannedIds = plan.jobs.map { it.id }.toSet()

        // Insert new Scheduled jobs.
        for (job in plan.jobs) {
            // Any existing row with this id keeps its current status, so a planned job already
            // Recording, Done or Failed is never reinserted as Scheduled.
            if (job.id !in existingById) {
                dao.insertIfAbsent(
                    RecordingEntity(
                        id = job.id,
                        channelId = job.channelId.value,
                        channelName = nameByChannel[job.channelId.value] ?: job.channelId.value.substringAfter(':'),
                        title = job.title,
                        startEpochSec = job.start.epochSecond,
                        endEpochSec = job.end.epochSecond,
                        status = "Scheduled",
                        filePath = null,
                        sizeBytes = 0L,
                        ruleIds = job.ruleIds.joinToString(","),
                        watchedAtEpochSec = null,
                    )
                )
            }
        }

        // A Scheduled job no longer in the plan is dropped and reported.
        val orphaned = mutableListOf<String>()
        for (existing in existingById.values) {
            // Only Scheduled rows are dropped; Recording, Done and Failed rows survive replanning.
            if (existing.status == "Scheduled" && existing.id !in plannedIds) {
                dao.delete(existing.id)
                orphaned.add(existing.id)
            }
        }

        _conflicts.value = plan.conflicts

        // Read again so the result includes this pass's inserts and leaves out its deletions.
        val scheduled = dao.all()
            .filter { it.status == "Scheduled" }
            .map(::toRecording)
        return DvrPlanResult(scheduled, orphaned, plan.conflicts)
    }
}
