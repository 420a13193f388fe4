package com.ralsavia.core.data

import com.ralsavia.core.model.Airing
import com.ralsavia.core.model.ChannelId
import com.ralsavia.core.model.FollowMode
import com.ralsavia.core.model.RecordingRule
import com.ralsavia.core.model.Reminder
import com.ralsavia.core.model.Watchlist
import java.time.Duration
import java.time.Instant

class DvrRepository(private val db: GuideDatabase) {

    /** Syncs followed shows. A record-follow becomes a series rule with the id
     *  "follow:<key>". Follow-rules whose show is no longer record-followed are
     *  deleted. Rules without a follow: id are never touched. A remind-follow
     *  gets a reminder for each matching airing that starts after [now] and
     *  within [horizon]. Returns the reminders added. */
    suspend fun syncFollows(now: Instant, horizon: Duration): List<Reminder> {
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
        follows.filter { it.mode == FollowMode.Record }.forEach { f ->
            val id = "follow:${f.key}"
            // The rule list is read again for each follow, so a key that appears twice still gets
            // one rule. An existing rule is kept as it is, so changed start-early or stop-late
            // settings do not reach it.
            if (rulesDao.all().none { it.id == id }) {
                saveRule(
                    RecordingRule.Series(
                        id, now,
                        f.channelId, f.title,
                        s.startEarly, s.stopLate,
                        null,
                    ),
                )
            }
        }

        val remind = follows.filter { it.mode == FollowMode.Remind }
        // Rules are already synced by this point, so returning early skips only the reminders.
        if (remind.isEmpty()) return emptyList()
        val dao = db.reminders()
        val have = dao.all().map { it.airingId }.toSet()
        val names = db.dvrGuide().channelStreams().associate { it.id to it.name }
        val added = mutableListOf<Reminder>()
        db.dvrGuide()
            .airingsInWindow(now.epochSecond, now.plus(horizon).epochSecond)
            .forEach { row ->
                if (row.id in have || row.startEpochSec <= now.epochSecond) return@forEach
                val airing = Airing(
                    row.id,
                    ChannelId(row.channelId),
                    row.title,
                    Instant.ofEpochSecond(row.startEpochSec),
                    Instant.ofEpochSecond(row.endEpochSec),
                    row.description,
                    null,
                )
                if (Watchlist.match(remind, airing) != null) {
                    // With no stream name, the part of the channel id after ':' is used. An id
                    // without ':' is used whole.
                    addReminder(airing, names[row.channelId] ?: row.channelId.substringAfter(':'))
                    // The stored reminder is read back. If none is found, the airing is left out
                    // of the returned list.
                    db.reminders().get(row.id)?.let { added += toReminder(it) }
                }
            }
        return added
    }

}
