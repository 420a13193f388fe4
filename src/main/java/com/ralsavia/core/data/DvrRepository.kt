/*
 * Persists DVR settings, recording rules, recordings, followed shows, favourite teams and
 * reminders through the GuideDatabase DAOs, and exposes most of them as Flows. Rule-creating calls
 * only store a RecordingRule; recordings rows appear when replan runs the RecordingPlanner over
 * those rules and the guide airings in its horizon, inserting new Scheduled rows and deleting
 * Scheduled rows the plan dropped. The capture side reports progress back through markStarted,
 * updateSize and markFinished, and passes the ids it is capturing into replan so stale Recording
 * rows can be settled. syncFollows turns followed shows into "follow:"-prefixed series rules and
 * reminders, and reanchorReminders moves reminders onto changed airings.
 */
package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.DvrSettings
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.FollowedShow
import com.ralsavia.core.model.Recording
import com.ralsavia.core.model.RecordingConflict
import com.ralsavia.core.model.RecordingPlanner
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.RecordingStatus
import com.ralsavia.core.model.RecordingTrash
import com.ralsavia.core.model.Reminder
import com.ralsavia.core.model.ReminderPlanner
import com.ralsavia.core.model.ReminderStatus
import com.ralsavia.core.model.Watchlist
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Stores recordings and plans them with the [RecordingPlanner] against guide data.
 */
class DvrRepository(private val db: GuideDatabase) {

    /**
     * Holds the conflicts from the most recent replan; it starts empty and each replan replaces
     * the whole list.
     */
    private val _conflicts = MutableStateFlow<List<RecordingConflict>>(emptyList())
    val conflicts: StateFlow<List<RecordingConflict>> = _conflicts

    // ── Settings ──

    suspend fun settings(): DvrSettings {
        // Each stored value is parsed as an int and falls back to the matching field of a default
        // DvrSettings when absent or not numeric; the storage root has no default and stays null
        // when unset.
        val v = db.viewer()
        val d = DvrSettings()
        return DvrSettings(
            startEarlyMinutes = v.get(KEY_EARLY)?.toIntOrNull() ?: d.startEarlyMinutes,
            stopLateMinutes = v.get(KEY_LATE)?.toIntOrNull() ?: d.stopLateMinutes,
            maxConcurrent = v.get(KEY_MAX)?.toIntOrNull() ?: d.maxConcurrent,
            storageRoot = v.get(KEY_ROOT),
        ).sanitised()
    }

    suspend fun setSettings(settings: DvrSettings) {
        // Values are sanitised before writing, so what settings() later reads back is already
        // within the sanitised form; a null storage root is written as an empty string.
        val s = settings.sanitised()
        db.viewer().put(ViewerStateEntity(KEY_EARLY, s.startEarlyMinutes.toString()))
        db.viewer().put(ViewerStateEntity(KEY_LATE, s.stopLateMinutes.toString()))
        db.viewer().put(ViewerStateEntity(KEY_MAX, s.maxConcurrent.toString()))
        db.viewer().put(ViewerStateEntity(KEY_ROOT, s.storageRoot ?: ""))
    }

    // ── Observation ──

    fun observeRules(): Flow<List<RecordingRule>> =
        db.recordingRules().observeAll().map { rows -> rows.mapNotNull { it.toRule() } }

    /** Recordings that are running or finished, not in the trash. */
    fun observeRecordings(): Flow<List<Recording>> =
        flow { db.recordings().observeAll().collect(RecordingsCollector(this, this@DvrRepository)) }

    /** Recordings still scheduled and not in the trash, earliest first. */
    fun observeScheduled(): Flow<List<Recording>> = ObserveScheduledFlow(db.recordings().observeAll(), this)

    /**
     * Rows map one to one; toReminder turns an unknown stored status into Scheduled rather than
     * dropping the row.
     */
    fun observeReminders(): Flow<List<Reminder>> =
        db.reminders().observeAll().map { rows -> rows.map { toReminder(it) } }

    /** Channel names keyed by channel id, from the DVR guide data. */
    fun observeChannelNames(): Flow<Map<ChannelId, String>> =
        db.dvrGuide().observeChannels().map { rows -> rows.associate { ChannelId(it.id) to it.name } }

    /** Total bytes used by recordings. */
    fun observeUsedBytes(): Flow<Long> = db.recordings().observeUsedBytes()

    // ── Creating rules ──

    /**
     * Records a single airing with the current start-early/stop-late settings.
     * Returns the rule id.
     */
    suspend fun recordAiring(airing: Airing, now: Instant = Instant.now()): String {
        // The current padding is copied into the rule at creation, so changing the settings later
        // does not alter this rule.
        val s = settings()
        val rule = RecordingRule.ForAiring(
            id = newId(), createdAt = now,
            channelId = airing.channelId, title = airing.title,
            start = airing.start, end = airing.end,
            startEarly = s.startEarly, stopLate = s.stopLate,
        )
        // A Cancelled row over this airing on its channel would keep replan from scheduling the
        // job again, so recording it again removes that row; a replan alone keeps it cancelled.
        db.recordings().all()
            .filter { it.status == "Cancelled" && it.channelId == airing.channelId.value }
            .filter { it.startEpochSec < airing.end.epochSecond && airing.start.epochSecond < it.endEpochSec }
            .forEach { deleteRecording(it.id) }
        // Only the rule is stored here; the matching recordings row is created by the next replan.
        saveRule(rule)
        return rule.id
    }

    /**
     * Records a series rule for this title on this channel with the current
     * start-early/stop-late settings. Returns the rule id.
     */
    suspend fun recordSeries(airing: Airing, now: Instant = Instant.now()): String {
        // The series is tied to the airing's channel and matched on its title; the planner decides
        // which later airings it picks up.
        val s = settings()
        val rule = RecordingRule.Series(
            id = newId(), createdAt = now,
            channelId = airing.channelId, titleMatch = airing.title,
            startEarly = s.startEarly, stopLate = s.stopLate,
        )
        saveRule(rule)
        return rule.id
    }

    // ---------------------------------------------------------------- rules

    /** Quick one-shot capture of a window on a channel, padded by the DVR settings. */
    suspend fun recordWindow(
        channelId: String,
        start: Instant,
        end: Instant,
        now: Instant,
    ): String {
        // The start-early and stop-late padding comes from the settings at call time, as in
        // recordAiring.
        val settings = settings()
        val rule = RecordingRule.Once(
            id = newId(),
            createdAt = now,
            channelId = ChannelId(channelId),
            start = start,
            end = end,
            startEarly = settings.startEarly,
            stopLate = settings.stopLate,
        )
        saveRule(rule)
        return rule.id
    }

    /**
     * An upsert, so saving a rule with an existing id replaces that rule in place; this is how
     * syncFollows and the record calls add rules.
     */
    suspend fun saveRule(rule: RecordingRule) {
        db.recordingRules().upsert(rule.toEntity())
    }

    /**
     * Only the rule row goes; Scheduled recordings it produced are removed on the next replan if
     * the plan no longer contains them, while running or finished recordings stay.
     */
    suspend fun deleteRule(id: String) {
        db.recordingRules().delete(id)
    }

    // ------------------------------------------------------------ lookups

    suspend fun recording(id: String): Recording? = db.recordings().get(id)?.let { toRecording(it) }

    /**
     * Returns null when the DVR guide has no stream row for the channel.
     */
    suspend fun streamUrl(channelId: ChannelId): String? = db.dvrGuide().channelStream(channelId.value)?.streamUrl

    /** Discards a scheduled item before it ever runs. */
    suspend fun cancelScheduled(id: String) {
        // Unknown ids are ignored, and only a Scheduled row changes; Recording, Done or Failed
        // rows are left as they are.
        val existing = db.recordings().get(id) ?: return
        if (existing.status == "Scheduled") {
            // The row is kept as Cancelled rather than deleted: replan inserts only ids it does
            // not already hold and its orphan pass deletes only Scheduled rows, so the job stays
            // cancelled even if the plan keeps producing it.
            db.recordings().setStatus(id, "Cancelled", null)
        }
    }

    // ----------------------------------------------------------------- trash

    fun observeTrashed(): Flow<List<Recording>> =
        db.recordings().observeTrashed().map { rows -> rows.map { toRecording(it) } }

    /** Soft delete: marks the item as deleted at [now]. */
    suspend fun trashRecording(id: String, now: Instant = Instant.now()) {
        // An unknown id returns without touching the database.
        db.recordings().get(id) ?: return
        // The epoch second of the trashing is what purgeTrash later measures expiry from.
        db.recordings().setDeleted(id, now.epochSecond)
    }

    /**
     * Clearing the deleted time takes the row out of the trash, however long ago it was trashed.
     */
    suspend fun restoreRecording(id: String) {
        db.recordings().setDeleted(id, null)
    }

    /** Hard-deletes every trashed recording immediately and returns how many there were. */
    suspend fun emptyTrash(): Int {
        // Each row goes through deleteRecording so its media file is removed as well; the returned
        // count is the number of rows listed at the start.
        val trashed = db.recordings().trashed()
        for (hit in trashed) {
            deleteRecording(hit.id)
        }
        return trashed.size
    }


    // ---- trash ----

    /** Hard-delete trashed recordings whose trash period has expired; returns the count. */
    suspend fun purgeTrash(now: Instant = Instant.now()): Int {
        // A row with no deleted time never counts as expired; for the others
        // RecordingTrash.isExpired decides from the trash time and now.
        val expired = db.recordings().trashed().filter { e ->
            e.deletedAtSec?.let { RecordingTrash.isExpired(Instant.ofEpochSecond(it), now) } == true
        }
        expired.forEach { deleteRecording(it.id) }
        return expired.size
    }

    // ---- follows ----

    fun observeFollowed(): Flow<List<FollowedShow>> =
        db.followedShows().observeAll().map { list -> list.map { toFollowed(it) } }

    /**
     * Reads a one-off snapshot, unlike observeFollowed; unknown stored modes become Flag through
     * toFollowed.
     */
    suspend fun followed(): List<FollowedShow> =
        db.followedShows().all().map { toFollowed(it) }

    suspend fun follow(
        airing: Airing,
        anyChannel: Boolean = true,
        mode: FollowMode = FollowMode.Flag,
        now: Instant = Instant.now(),
    ): FollowedShow {
        // Watchlist.follow derives the key, title, channel and mode; the upsert means following
        // the same key again replaces the row and resets its created time to now.
        val f = Watchlist.follow(airing, anyChannel, mode)
        db.followedShows().upsert(
            FollowedShowEntity(
                key = f.key, title = f.title, channelId = f.channelId?.value,
                mode = f.mode.name, createdAtSec = now.epochSecond,
            ),
        )
        // No rule or reminder is made here; syncFollows turns the stored follow into them.
        return f
    }

    suspend fun setFollowMode(key: String, mode: FollowMode) {
        // Finds the row by scanning all follows; an unknown key does nothing, and the new mode
        // takes effect on rules and reminders only at the next syncFollows.
        val cur = db.followedShows().all().firstOrNull { it.key == key } ?: return
        db.followedShows().upsert(cur.copy(mode = mode.name))
    }

    /** Remove a followed show and its "follow:" recording rule. */
    suspend fun unfollow(key: String) {
        // The follow-rule id is rebuilt from the key, matching the ids syncFollows creates;
        // reminders already added for the show are not removed here.
        db.followedShows().delete(key)
        db.recordingRules().delete("follow:$key")
    }


    /** Syncs followed shows. A record-follow becomes a series rule with the id
     *  "follow:<key>". Follow-rules whose show is no longer record-followed are
     *  deleted. Rules without a follow: id are never touched. A remind-follow
     *  gets a reminder for each matching airing that starts after [now] and
     *  within [horizon]. Returns the reminders added. */
    suspend fun syncFollows(now: Instant = Instant.now(), horizon: Duration = Duration.ofDays(7)): List<Reminder> {
        // Every record-follow maps to exactly one rule id, so a show switched from Record to
        // another mode has its rule pruned below.
        val follows = followed()
        val s = settings()

        // Mirror record-follows to series rules.
        val rulesDao = db.recordingRules()
        val wantRuleIds = follows.filter { it.mode == FollowMode.Record }
            .map { "follow:${it.key}" }.toSet()
        // Prune follow-rules the user no longer wants — any id that ISN'T ours
        // is the user's own rule, not this engine's to take away.
        rulesDao.all()
            .filter { it.id.startsWith("follow:") && it.id !in wantRuleIds }
            .forEach { rulesDao.delete(it.id) }
        // An existing follow rule is left untouched, so padding changed after creation is not
        // applied to it; the rule list is read again for each follow.
        follows.filter { it.mode == FollowMode.Record }.forEach { f ->
            val id = "follow:${f.key}"
            if (rulesDao.all().none { it.id == id }) {
                // A null channel on the follow becomes a series rule not tied to a channel.
                saveRule(
                    RecordingRule.Series(
                        id, now,
                        f.channelId, f.title,
                        s.startEarly, s.stopLate,
                    ),
                )
            }
        }

        // The rule sync above has already run, so returning early here still leaves the rules in
        // step with the follows.
        val remind = follows.filter { it.mode == FollowMode.Remind }
        if (remind.isEmpty()) return emptyList()
        val dao = db.reminders()
        // Airings that already have a reminder are skipped, so repeated syncs do not add
        // duplicates or reset existing reminders.
        val have = dao.all().map { it.airingId }.toSet()
        val names = db.dvrGuide().channelStreams().associate { it.id to it.name }
        val added = mutableListOf<Reminder>()
        db.dvrGuide()
            .airingsInWindow(now.epochSecond, now.plus(horizon).epochSecond)
            .forEach { row ->
                if (row.id in have || row.startEpochSec <= now.epochSecond) return@forEach
                // The guide row is rebuilt as an Airing so Watchlist.match can test it against the
                // remind-follows.
                val airing = Airing(
                    row.id,
                    ChannelId(row.channelId),
                    row.title,
                    Instant.ofEpochSecond(row.startEpochSec),
                    Instant.ofEpochSecond(row.endEpochSec),
                    row.description,
                )
                if (Watchlist.match(remind, airing) != null) {
                    // The channel name falls back to the part of the channel id after the first
                    // colon, so an id like "iptv:news" shows as "news", or the whole id when it
                    // has no colon; the reminder gets the default one-minute lead and no
                    // auto-switch.
                    addReminder(airing, names[row.channelId] ?: row.channelId.substringAfter(':'))
                    // The row is read back so the returned Reminder matches what was stored.
                    db.reminders().get(row.id)?.let { added += toReminder(it) }
                }
            }
        return added
    }


    // ── Follow state ──────────────────────────────────────────────────────────
    suspend fun unfollow(airing: Airing) {
        // Only the first follow that matches the airing is removed, along with its follow rule;
        // nothing happens when no follow matches.
        Watchlist.match(followed(), airing)?.let { unfollow(it.key) }
    }

    /**
     * Checks the airing against a fresh snapshot of all followed shows.
     */
    suspend fun isFollowed(airing: Airing): Boolean = Watchlist.isFollowed(followed(), airing)

    // ── Favourite teams ───────────────────────────────────────────────────────
    fun observeFavoriteTeams(): Flow<List<String>> =
        db.favoriteTeams().observeAll().map { rows -> rows.map { it.name } }

    suspend fun addFavoriteTeam(name: String) {
        // The trimmed text is kept for display while the normalised form is the key, so two
        // spellings that normalise alike share one row and the later one's display text wins.
        val display = name.trim()
        val key = Watchlist.normalise(display)
        // Names that normalise to nothing are ignored.
        if (key.isNotEmpty()) db.favoriteTeams().upsert(FavoriteTeamEntity(key, display))
    }

    suspend fun removeFavoriteTeam(name: String) {
        // The argument is normalised the same way as in addFavoriteTeam, so any spelling with the
        // same key removes the team.
        db.favoriteTeams().delete(Watchlist.normalise(name))
    }

    /**
     * Permanently deletes a recording and its media file. A failure to delete the file
     * is ignored; the row is removed either way.
     */
    suspend fun deleteRecording(id: String) {
        // Unknown ids return quietly, which lets emptyTrash, purgeTrash and recordAiring call this
        // on any id.
        val entity = db.recordings().get(id) ?: return
        // A row with no file path skips the file step; any exception from deleting the file is
        // swallowed so the row removal below still happens.
        entity.filePath?.let { path -> runCatching { File(path).delete() } }
        db.recordings().delete(id)
    }

    // ── Recording lifecycle ───────────────────────────────────────────────────
    suspend fun markStarted(id: String, filePath: String) {
        // The capture side calls this when it begins writing, setting status Recording and the
        // file path that replan later measures.
        db.recordings().setStarted(id, "Recording", filePath)
    }

    suspend fun updateSize(id: String, sizeBytes: Long) {
        db.recordings().setSize(id, sizeBytes)
    }

    suspend fun markFinished(id: String, status: RecordingStatus, error: String?, sizeBytes: Long) {
        // The size is written before the final status, so an observer that sees the final status
        // also sees the last size.
        db.recordings().setSize(id, sizeBytes)
        db.recordings().setStatus(id, status.name, error)
    }

    /**
     * Reconciles the at-rest state of recordings against what is actually capturing at [now],
     * then replans the horizon of upcoming airings. Runs past-due fixups first so a missed or
     * dead recording never lingers as Scheduled.
     *
     * Returns the scheduled recordings, the ids of removed jobs and the plan's conflicts.
     */
    suspend fun replan(now: Instant, activeIds: Set<String>, horizon: Duration = Duration.ofDays(7)): DvrPlanResult {
        // The fixups run before planning so the snapshot used below already has the corrected
        // statuses.
        val dao = db.recordings()

        // --- Past-due fixups ---
        for (r in dao.all()) {
            when {
                // A Scheduled row whose end is at or before now can no longer be captured; for
                // example an end of 21:00 with now at 21:00 is marked Failed with "missed".
                r.status == "Scheduled" && r.endEpochSec <= now.epochSecond ->
                    dao.setStatus(r.id, "Failed", "missed")
                // A Recording row whose id the caller does not report as active has no capture
                // behind it and is settled below.
                r.status == "Recording" && r.id !in activeIds -> {
                    // No live capture for this id; only judge it once its window has closed.
                    if (r.endEpochSec <= now.epochSecond) {
                        // Reconcile from disk: a non-empty file means it completed.
                        val size = r.filePath?.let { File(it).length() } ?: 0L
                        // File.length gives 0 for a missing file, so a lost or empty file marks
                        // the row Failed with "interrupted" and a file with any bytes marks it
                        // Done.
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

        // Rows that fail to parse are skipped, so one corrupt rule does not stop the others from
        // being planned.
        val rules = db.recordingRules().all().mapNotNull(::toRule)
        val settings = settings()
        val planEnd = now.plus(horizon)
        val guideRows = db.dvrGuide().airingsInWindow(now.epochSecond, planEnd.epochSecond)
        // Guide rows from now to the end of the horizon are grouped per channel as the planner
        // expects, each rebuilt as an Airing.
        val airingsByChannel = guideRows.groupBy { ChannelId(it.channelId) }.mapValues { (cid, rows) ->
            rows.map {
                Airing(
                    id = it.id,
                    channelId = cid,
                    title = it.title,
                    start = Instant.ofEpochSecond(it.startEpochSec),
                    end = Instant.ofEpochSecond(it.endEpochSec),
                    description = it.description,
                )
            }
        }

        // The planner returns the jobs to keep and any conflicts, capped at the configured
        // concurrent limit.
        val plan = RecordingPlanner.plan(rules, airingsByChannel, now, planEnd, settings.maxConcurrent)

        val nameByChannel = db.dvrGuide().channelStreams().associate { it.id to it.name }
        // The snapshot includes rows of every status, so a job whose id already exists as
        // Cancelled, Done, Failed or Recording is not inserted again.
        val existingById = dao.all().associateBy { it.id }

        // Ids the fresh plan wants to keep.
        val plannedIds = plan.jobs.map { it.id }.toSet()

        // Insert new Scheduled jobs.
        for (job in plan.jobs) {
            // Existing rows are never updated here, so a job already stored keeps its stored times
            // and title.
            if (job.id !in existingById) {
                // A job id seen for the first time becomes a Scheduled row with no file, zero size
                // and its rule ids joined with commas; channel names fall back to the part after
                // the colon, as in syncFollows.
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
                        error = null,
                    )
                )
            }
        }

        // A Scheduled job no longer in the plan is dropped and reported.
        val orphaned = mutableListOf<String>()
        // The snapshot was taken before the inserts, so newly added jobs are never considered;
        // rows put back to Scheduled by the fixups are, and are deleted if the plan no longer
        // holds them.
        for (existing in existingById.values) {
            if (existing.status == "Scheduled" && existing.id !in plannedIds) {
                dao.delete(existing.id)
                orphaned.add(existing.id)
            }
        }

        // Published before returning so observers of conflicts see the same list as the result.
        _conflicts.value = plan.conflicts

        // Read fresh so the result includes both the rows inserted above and the Scheduled rows
        // that survived.
        val scheduled = dao.all()
            .filter { it.status == "Scheduled" }
            .map(::toRecording)
        return DvrPlanResult(scheduled, orphaned, plan.conflicts)
    }

    suspend fun addReminder(airing: Airing, channelName: String, leadTime: Duration = Duration.ofMinutes(1), autoSwitch: Boolean = false) {
        // An upsert, so adding a reminder again for a stored airing overwrites that row and resets
        // its status to Scheduled.
        db.reminders().upsert(ReminderEntity(airingId = airing.id, channelId = airing.channelId.value, channelName = channelName, title = airing.title, startEpochSec = airing.start.epochSecond, leadSec = leadTime.seconds, autoSwitch = autoSwitch, status = "Scheduled"))
    }

    suspend fun deleteReminder(airingId: String) {
        db.reminders().delete(airingId)
    }

    /**
     * A one-off snapshot of all reminders, mapped the same way as observeReminders.
     */
    suspend fun reminders(): List<Reminder> = db.reminders().all().map { toReminder(it) }

    /**
     * Returns null when the channel has no stream row in the DVR guide.
     */
    suspend fun channelName(channelId: ChannelId): String? = db.dvrGuide().channelStream(channelId.value)?.name

    // Matches stored reminders against the guide from one hour ago to one week ahead and
    // rewrites the rows whose reminder moved to another airing or changed.
    suspend fun reanchorReminders(now: Instant = Instant.now()): List<Reminder> {
        // With no reminders stored, the guide is not queried at all.
        val stored = db.reminders().all()
        if (stored.isEmpty()) return emptyList()
        // The window runs from 3,600 seconds before now to 604,800 seconds (seven days) after, so
        // a reminder for an airing that began within the last hour can still be matched.
        val start = now.epochSecond - 3_600
        val end = now.epochSecond + 7L * 24 * 3_600
        val schedulesByChannel = db.dvrGuide().airingsInWindow(start, end)
            .groupBy { ChannelId(it.channelId) }
            .mapValues { (channelId, rows) ->
                rows.map { Airing(it.id, channelId, it.title, Instant.ofEpochSecond(it.startEpochSec), Instant.ofEpochSecond(it.endEpochSec), it.description) }
            }
        // Stored rows are kept alongside so the fields Reminder does not carry, such as channel
        // name, survive the rewrite.
        val source = stored.map { toReminder(it) }
        // The result is paired by position with the input, one replacement per stored reminder.
        val replacements = ReminderPlanner.reanchor(source, schedulesByChannel)
        val rowsById = stored.associateBy { it.airingId }
        source.zip(replacements).forEach { (old, replacement) ->
            val row = rowsById.getValue(old.airingId)
            // Unchanged reminders are not written again.
            if (replacement != old) {
                // When the reminder moved to another airing, the old row is deleted first so it is
                // not left behind next to the new one.
                if (replacement.airingId != old.airingId) db.reminders().delete(old.airingId)
                // The copy keeps the old channel, channel name, lead time and auto-switch, and
                // takes only airing id, title, start and status from the replacement.
                db.reminders().upsert(
                    row.copy(
                        airingId = replacement.airingId,
                        title = replacement.title,
                        startEpochSec = replacement.start.epochSecond,
                        status = replacement.status.name,
                    )
                )
            }
        }
        // Every replacement is returned, changed or not.
        return replacements
    }

    /**
     * A random UUID, so rules made by the record calls never collide with the "follow:" ids used
     * by syncFollows.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * An unknown stored status maps to Failed, so a bad row shows as failed instead of breaking
     * the list.
     */
    internal fun toRecording(e: RecordingEntity) = Recording(
        id = e.id, channelId = ChannelId(e.channelId), channelName = e.channelName, title = e.title,
        start = Instant.ofEpochSecond(e.startEpochSec), end = Instant.ofEpochSecond(e.endEpochSec),
        status = runCatching { RecordingStatus.valueOf(e.status) }.getOrDefault(RecordingStatus.Failed),
        filePath = e.filePath, sizeBytes = e.sizeBytes, error = e.error,
        deletedAt = e.deletedAtSec?.let { Instant.ofEpochSecond(it) },
    )

    /**
     * Stored modes that are not FollowMode names fall back to Flag.
     */
    internal fun toFollowed(e: FollowedShowEntity) = FollowedShow(
        key = e.key, title = e.title,
        channelId = e.channelId?.let(::ChannelId),
        mode = runCatching { FollowMode.valueOf(e.mode) }.getOrDefault(FollowMode.Flag),
    )

    /**
     * Stored statuses that are not ReminderStatus names fall back to Scheduled; lead time is kept
     * in whole seconds.
     */
    internal fun toReminder(e: ReminderEntity) = Reminder(
        airingId = e.airingId, channelId = ChannelId(e.channelId), title = e.title,
        start = Instant.ofEpochSecond(e.startEpochSec), leadTime = Duration.ofSeconds(e.leadSec),
        autoSwitch = e.autoSwitch,
        status = runCatching { ReminderStatus.valueOf(e.status) }.getOrDefault(ReminderStatus.Scheduled),
    )

    // ---- rule mapping ------------------------------------------------

    private fun RecordingRule.toEntity(): RecordingRuleEntity {
        // Fields not used by a rule kind stay null, and each branch below fills in only its own
        // columns and kind tag.
        val base = RecordingRuleEntity(
            id = id, kind = "", channelId = null, title = null, startEpochSec = null, endEpochSec = null,
            localTime = null, durationSec = null, days = null, zone = null,
            createdAtSec = createdAt.epochSecond,
            startEarlySec = startEarly.seconds, stopLateSec = stopLate.seconds,
        )
        // For a time slot the days are written as ISO day numbers joined by commas, e.g. Monday
        // and Friday as "1,5", and the zone as its id.
        return when (this) {
            is RecordingRule.Once -> base.copy(
                kind = "once", channelId = channelId.value,
                startEpochSec = start.epochSecond, endEpochSec = end.epochSecond,
            )
            is RecordingRule.ForAiring -> base.copy(
                kind = "airing", channelId = channelId.value, title = title,
                startEpochSec = start.epochSecond, endEpochSec = end.epochSecond,
            )
            is RecordingRule.Series -> base.copy(
                kind = "series", channelId = channelId?.value, title = titleMatch,
            )
            is RecordingRule.TimeSlot -> base.copy(
                kind = "timeslot", channelId = channelId.value,
                localTime = localTime.toString(), durationSec = duration.seconds,
                days = daysOfWeek.joinToString(",") { it.value.toString() }, zone = zone.id,
            )
        }
    }

    /**
     * Exposes the private mapping for callers outside the class that need to turn a row into a
     * rule.
     */
    internal fun toRule(e: RecordingRuleEntity): RecordingRule? = e.toRule()

    /** Returns null for unknown kinds and for rows that fail to parse. */
    private fun RecordingRuleEntity.toRule(): RecordingRule? = runCatching {
        // Any missing required column, with the not-null assertions below, or any failed parse of
        // time, day or zone throws inside runCatching and turns the row into null.
        val created = Instant.ofEpochSecond(createdAtSec)
        val pre = Duration.ofSeconds(startEarlySec)
        val post = Duration.ofSeconds(stopLateSec)
        // An unknown kind yields null.
        when (kind) {
            "once" -> RecordingRule.Once(
                id, created, ChannelId(channelId!!),
                Instant.ofEpochSecond(startEpochSec!!), Instant.ofEpochSecond(endEpochSec!!), pre, post,
            )
            "airing" -> RecordingRule.ForAiring(
                id, created, ChannelId(channelId!!), title!!,
                Instant.ofEpochSecond(startEpochSec!!), Instant.ofEpochSecond(endEpochSec!!), pre, post,
            )
            "series" -> RecordingRule.Series(id, created, channelId?.let(::ChannelId), title!!, pre, post)
            "timeslot" -> RecordingRule.TimeSlot(
                id, created, ChannelId(channelId!!), LocalTime.parse(localTime!!),
                Duration.ofSeconds(durationSec!!),
                days!!.split(',').filter { it.isNotBlank() }.map { DayOfWeek.of(it.trim().toInt()) }.toSet(),
                ZoneId.of(zone!!), pre, post,
            )
            else -> null
        }
    }.getOrNull()


    /**
     * Holds the keys of the viewer-state rows where the DVR settings live, and two error texts.
     */
    companion object {
        // Same text that replan stores when a Recording row's window closes with an empty or
        // missing file.
        const val ERR_INTERRUPTED = "interrupted"
        // Same text that replan stores when a Scheduled row's window ends before it started.
        const val ERR_MISSED = "missed"

        // Viewer-state keys read by settings() and written by setSettings.
        private const val KEY_EARLY = "dvr_start_early_min"
        private const val KEY_LATE = "dvr_stop_late_min"
        private const val KEY_MAX = "dvr_max_concurrent"
        private const val KEY_ROOT = "dvr_storage_root"
        private const val FOLLOW_RULE_PREFIX = "follow:"
    }
}
