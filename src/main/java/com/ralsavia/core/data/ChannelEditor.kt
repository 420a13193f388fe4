package com.ralsavia.core.data

import androidx.room.withTransaction
import com.ralsavia.core.ingest.Rule
import com.ralsavia.core.ingest.RuleCodec
import com.ralsavia.core.ingest.Selector
import com.ralsavia.core.model.ChannelId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Channel and group edits. Each edit is stored as saved rules and also written to the
 * stored rows right away; the touched sources are then synced after a short debounce.
 */
class ChannelEditor(
    internal val db: GuideDatabase,
    private val syncRunner: SyncRunner,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    companion object {
        /** Hidden reason stamped on the members of a hidden group. */
        const val HIDDEN_GROUP = "Hidden group"

        /** Hidden reason stamped on channels hidden one by one. */
        const val HIDDEN_BY_YOU = "Hidden by you"

        const val UNGROUPED = "Ungrouped"

        /** Channel ids written per batched update. */
        private const val CHUNK = 500

        /** Position given to a channel's membership in a custom group. */
        private const val CUSTOM_GROUP_POSITION = 100

        /** Debounce before the background sync, letting a burst of edits coalesce. */
        private const val DEBOUNCE_MS = 2_000L
    }

    /** True while touched sources are being synced. */
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing

    /** Takes the pending source ids; an empty result ends the drain. */
    @Synchronized private fun takeDirty(): List<String> {
        // The flag is cleared in the same lock as the empty check. A markDirty racing the end of a
        // drain either adds its id before this read or sees the flag false and schedules its own
        // debounce, so no id is left unsynced.
        val ids = dirty.toList()
        dirty.clear()
        if (ids.isEmpty()) drainRunning = false
        return ids
    }

    @Synchronized private fun beginDrain() {
        _syncing.value = true
        drainRunning = true
    }

    /** Source ids touched by a write and not yet synced. */
    private val dirty: MutableSet<String> = mutableSetOf()
    private var debounceJob: Job? = null
    @Volatile private var drainRunning = false

    /** The channels and their group memberships, combined for the editor screen. */
    fun observeEditableLineup(): Flow<EditableLineup> =
        combine(db.channels().observeAll(), db.channels().observeGroups()) { channels, groups ->
            buildEditableLineup(channels, groups)
        }

    /**
     * Every saved rule, decoded for editing. Rules this build cannot read are dropped here,
     * so no edit ever matches them.
     */
    private suspend fun savedRules(): List<Saved> =
        db.viewer().allRules().mapNotNull { row ->
            RuleCodec.decode(row.json)?.let { Saved(row, it) }
        }

    /** Coalesce rapid edits into one sync after the debounce settles. */
    @Synchronized
    internal fun markDirty(sourceId: String) {
        // While a drain is running, its loop picks up this id, so no new debounce is started;
        // otherwise each edit restarts the timer, so a burst of edits leads to one sync two
        // seconds after the last one.
        dirty += sourceId
        if (drainRunning) return
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            drain()
        }
    }

    /** Queue a sync of one source. */
    fun scheduleSync(sourceId: String) {
        markDirty(sourceId)
    }

    /** Sync pending edits now, or wait for the sync already running. */
    suspend fun applyNow() {
        // Waits for the running drain to finish, whether it began after a debounce or from an
        // earlier call here.
        if (drainRunning) {
            _syncing.first { !it }
            return
        }
        // Cancels the pending debounce so the same dirty ids are not drained a second time after
        // this call.
        debounceJob?.cancel()
        drain()
    }

    private suspend fun drain() {
        beginDrain()
        try {
            while (true) {
                val ids = takeDirty()
                if (ids.isEmpty()) break
                ids.forEach {
                    try {
                        syncRunner.syncSource(it)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // One failing source must not stop the others.
                    }
                }
            }
        } finally {
            // Reset even on failure or cancellation, so later edits can schedule a drain again.
            drainRunning = false
            _syncing.value = false
        }
    }

    private class NewRule(
        val sourceId: String?,
        val rule: Rule,
    )

    /** The source id is the part of a channel id before the first ':'. */
    private fun sourceOf(id: ChannelId): String = id.value.substringBefore(':')

    /** Hide a single channel. */
    suspend fun hideChannel(id: ChannelId) {
        hideChannels(listOf(id))
    }

    /**
     * Hide a batch of channels: store a Hide rule per source and stamp the hidden reason
     * on the stored rows now.
     */
    suspend fun hideChannels(ids: List<ChannelId>) {
        // One Hide rule per source, scoped to that source's id.
        ids.groupBy { sourceOf(it) }.forEach { (src, srcIds) ->
            edit(added = listOf(NewRule(src, Rule.Hide(Selector.AnyOf(srcIds.toSet()), HIDDEN_BY_YOU))))
            srcIds.map { it.value }.chunked(CHUNK).forEach { chunk ->
                db.channels().setHiddenReason(chunk, HIDDEN_BY_YOU)
            }
            markDirty(src)
        }
    }

    /** Bring a single hidden channel back. */
    suspend fun unhideChannel(id: ChannelId) {
        unhideChannels(listOf(id))
    }

    /**
     * Bring a batch of hidden channels back. Removes the Hide rules that name them; a rule
     * that also hid other channels is narrowed so those stay hidden.
     */
    suspend fun unhideChannels(ids: List<ChannelId>) {
        ids.groupBy { sourceOf(it) }.forEach { (src, srcIds) ->
            val touched = srcIds.toSet()
            val existing = savedRules()
            val affected = existing.filter { s ->
                val r = s.rule
                r is Rule.Hide && when (val sel = r.selector) {
                    is Selector.Id -> sel.id in touched
                    is Selector.AnyOf -> sel.ids.any { it in touched }
                    else -> false
                }
            }
            val replacements = affected.mapNotNull { s ->
                val r = s.rule as Rule.Hide
                // A Selector.Id rule has no remainder and is dropped. AnyOf{a, b, c} with b
                // unhidden becomes AnyOf{a, c}, and AnyOf{b} is dropped.
                val remaining = (r.selector as? Selector.AnyOf)?.ids?.minus(touched) ?: return@mapNotNull null
                if (remaining.isEmpty()) null else NewRule(s.row.sourceId, r.copy(selector = Selector.AnyOf(remaining)))
            }
            val affectedIds = affected.map { it.row.id }.toSet()
            edit(
                shouldRemove = { it.row.id in affectedIds },
                added = replacements,
            )
            val raw = touched.map { it.value }.toSet()
            // Only the HIDDEN_BY_YOU stamp is cleared, so a channel also hidden through its group
            // stays hidden.
            db.channels().all()
                .filter { it.id in raw && it.hiddenReason == HIDDEN_BY_YOU }
                .map { it.id }
                .chunked(CHUNK)
                .forEach { chunk -> db.channels().setHiddenReason(chunk, null) }
            markDirty(src)
        }
    }

    /** Rename a channel shown in the guide. An empty name reverts to the provider's name. */
    suspend fun renameChannel(id: ChannelId, name: String) {
        val trimmed = name.trim()
        edit(
            shouldRemove = {
                val r = it.rule
                r is Rule.Rename && r.selector == Selector.Id(id)
            },
            added = if (trimmed.isEmpty()) emptyList()
            else listOf(NewRule(sourceOf(id), Rule.Rename(Selector.Id(id), trimmed))),
        )
        // An empty name falls back to the provider's name; if the row is missing, no name is
        // written.
        val shown = if (trimmed.isEmpty()) db.channels().get(id.value)?.providerName else trimmed
        if (shown != null) {
            db.channels().setName(id.value, shown)
        }
        markDirty(sourceOf(id))
    }

    /** Move a channel into a group. */
    suspend fun moveChannelToGroup(id: ChannelId, group: String) {
        val trimmed = group.trim()
        require(trimmed.isNotEmpty()) { "Group name is missing" }
        edit(
            shouldRemove = {
                val r = it.rule
                r is Rule.MoveToGroup && r.selector == Selector.Id(id)
            },
            added = listOf(NewRule(sourceOf(id), Rule.MoveToGroup(Selector.Id(id), trimmed))),
        )
        // Pin it into that group now as well.
        db.withTransaction {
            // Done in one transaction, so the channel is never seen with no group between the
            // delete and the insert.
            db.channels().deleteGroupsOfChannel(id.value)
            db.channels().insertGroups(listOf(ChannelGroupEntity(id.value, trimmed, 0)))
        }
        markDirty(sourceOf(id))
    }

    /**
     * Save the given order of channels as a ChannelOrder rule per source, replacing any
     * order rule that names one of them, and rewrite their stored positions now.
     */
    suspend fun setChannelOrder(ids: List<ChannelId>) {
        // distinct keeps one rank per channel; a repeated id would otherwise take its later index.
        ids.distinct().groupBy { sourceOf(it) }.forEach { (src, srcIds) ->
            val touched = srcIds.toSet()
            edit(
                shouldRemove = {
                    val r = it.rule
                    r is Rule.ChannelOrder && r.ids.any { id -> id in touched }
                },
                added = listOf(NewRule(src, Rule.ChannelOrder(srcIds))),
            )
            val all = db.channels().all().filter { it.sourceId == src }
            // Keyed by raw id string, to match the stored rows' ids. Ids with no stored row are
            // skipped.
            val rank = srcIds.withIndex().associate { (idx, id) -> id.value to idx }
            // The slots the ordered channels occupy now, refilled in the chosen order.
            val slots = all.indices.filter { all[it].id in rank }
            val sorted = slots.map { all[it] }.sortedBy { rank[it.id] }
            db.withTransaction {
                slots.zip(sorted).forEach { (slot, ch) ->
                    db.channels().setPosition(ch.id, all[slot].position)
                }
            }
            markDirty(src)
        }
    }

    /**
     * Order one group's channels by the given field. Name and Number become a saved
     * ChannelOrder over that group's members; ProviderOrder clears the ChannelOrder
     * rules naming them instead.
     */
    suspend fun sortGroup(group: String, by: GroupSort) {
        val members = membersOf(group)
        if (members.isEmpty()) return
        when (by) {
            GroupSort.ProviderOrder -> {
                val memberIds = members.map { ChannelId(it.id) }.toSet()
                edit(shouldRemove = {
                    val r = it.rule
                    r is Rule.ChannelOrder && r.ids.any { id -> id in memberIds }
                })
                // Stored positions are not rewritten here; only the sync brings back the
                // provider's order.
                members.map { it.sourceId }.distinct().forEach { markDirty(it) }
            }
            GroupSort.Number -> setChannelOrder(
                members.sortedWith(
                    compareBy<ChannelEntity> { it.number?.toDoubleOrNull() ?: Double.MAX_VALUE }
                        .thenBy { it.name.lowercase() },
                ).map { ChannelId(it.id) },
            )
            GroupSort.Name -> setChannelOrder(
                members.sortedBy { it.name.lowercase() }.map { ChannelId(it.id) },
            )
        }
    }

    /**
     * Hide a whole group: store a source-free InGroup rule and stamp the hidden reason on
     * every visible member now. Reversed by [showGroup].
     */
    suspend fun hideGroup(group: String) {
        // An earlier InGroup hide for the same group, matched ignoring case, is replaced so hides
        // do not stack.
        edit(
            shouldRemove = {
                val r = it.rule
                r is Rule.Hide && (r.selector as? Selector.InGroup)?.group?.equals(group, true) == true
            },
            added = listOf(NewRule(null, Rule.Hide(Selector.InGroup(group), HIDDEN_GROUP))),
        )
        val members = membersOf(group)
        members
            .filter { it.hiddenReason == null }
            .map { it.id }
            .chunked(CHUNK)
            .forEach { db.channels().setHiddenReason(it, HIDDEN_GROUP) }
        members.map { it.sourceId }.distinct().forEach { markDirty(it) }
    }

    /** Reverse [hideGroup]. Drops the InGroup rule first, then clears the stamp. */
    suspend fun showGroup(group: String) {
        edit(shouldRemove = {
            val r = it.rule
            r is Rule.Hide && (r.selector as? Selector.InGroup)?.group?.equals(group, true) == true
        })
        val sources = membersOf(group).map { it.sourceId }.distinct()
        db.channels().unhideGroup(group, HIDDEN_GROUP)
        sources.forEach { markDirty(it) }
    }

    /**
     * Rename a group and migrate group orders to the new name. Renaming a group that an
     * earlier rename produced retargets that rename instead of stacking another one.
     */
    suspend fun renameGroup(from: String, to: String) {
        val new = to.trim()
        // The check is case-sensitive, so a change of case alone still renames.
        if (new.isEmpty() || new == from) return
        // Sources are read before the rename, because afterwards no membership matches the old
        // name.
        val sources = membersOf(from).map { it.sourceId }.distinct()
        // Renames whose target is this group.
        val chained = savedRules().filter {
            val r = it.rule
            r is Rule.RenameGroup && r.to.equals(from, true)
        }
        val movers = savedRules().filter {
            val r = it.rule
            r is Rule.GroupOrder && r.groups.any { g -> g.equals(from, true) }
        }
        val added = (if (chained.isNotEmpty()) {
            // A stored rename A→B, followed by renaming B to C, is rewritten as A→C rather than
            // adding B→C.
            chained.map { NewRule(it.row.sourceId, Rule.RenameGroup((it.rule as Rule.RenameGroup).from, new)) }
        } else {
            listOf(NewRule(null, Rule.RenameGroup(from, new)))
        } + movers.map { m ->
            NewRule(m.row.sourceId, Rule.GroupOrder((m.rule as Rule.GroupOrder).groups.map { g ->
                if (g.equals(from, true)) new else g
            }))
        })
        edit(
            shouldRemove = { s -> chained.any { it.row.id == s.row.id } || movers.any { it.row.id == s.row.id } },
            added = added,
        )
        db.channels().renameGroup(from, new)
        sources.forEach { markDirty(it) }
    }

    /**
     * Reorder the groups: saved as one GroupOrder rule and committed to each channel's
     * group position now.
     */
    suspend fun setGroupOrder(groups: List<String>) {
        // Every stored GroupOrder rule is replaced, whatever groups it named.
        edit(shouldRemove = { it.rule is Rule.GroupOrder }, added = listOf(NewRule(null, Rule.GroupOrder(groups))))
        val rank = groups.withIndex().associate { (idx, g) -> g.lowercase() to idx }
        val byChannel = db.channels().allGroups().groupBy { it.channelId }
        val channels = db.channels().all()
        db.withTransaction {
            channels.forEach { ch ->
                val memberships = byChannel[ch.id].orEmpty()
                // A channel in several groups takes the best rank among them. Groups not in the
                // list, and channels with no group, get Int.MAX_VALUE and come after all listed
                // groups. With [News, Sports], a channel in Sports and Kids gets 1.
                val best = memberships.minOfOrNull { rank[it.groupName.lowercase()] ?: Int.MAX_VALUE }
                    ?: Int.MAX_VALUE
                db.channels().setGroupPosition(ch.id, best)
            }
        }
        channels.map { it.sourceId }.distinct().forEach { markDirty(it) }
    }

    /**
     * Create a custom group from chosen channels. CrossList files them into that group
     * without touching their real group.
     */
    suspend fun createCustomGroup(name: String, ids: List<ChannelId>) {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Group name is missing" }
        ids.distinct().groupBy { sourceOf(it) }.forEach { (src, srcIds) ->
            edit(added = listOf(NewRule(src, Rule.CrossList(Selector.AnyOf(srcIds.toSet()), trimmed))))
            // Adds a membership and leaves the channel's existing groups in place.
            db.channels().insertGroups(
                srcIds.map { ChannelGroupEntity(it.value, trimmed, CUSTOM_GROUP_POSITION) },
            )
            markDirty(src)
        }
    }

    /**
     * Set the prefixes and suffixes stripped from channel names for one source, or for
     * all sources when [sourceId] is null. Replaces the earlier strip rules of that scope;
     * empty lists remove them.
     */
    suspend fun stripNames(prefixes: List<String>, suffixes: List<String>, sourceId: String? = null) {
        val p = prefixes.map { it.trim() }.filter { it.isNotEmpty() }
        val s = suffixes.map { it.trim() }.filter { it.isNotEmpty() }
        edit(
            shouldRemove = { r ->
                val rule = r.rule
                r.row.sourceId == sourceId && rule is Rule.CleanNames &&
                    !(rule.prefixes.isEmpty() && rule.suffixes.isEmpty())
            },
            added = if (p.isEmpty() && s.isEmpty()) emptyList()
            else listOf(NewRule(sourceId, Rule.CleanNames(false, false, p, s))),
        )
        // A source-free rule affects every source, so all of them are queued.
        if (sourceId != null) markDirty(sourceId)
        else db.sources().all().forEach { markDirty(it.id) }
    }

    /**
     * The strip rules currently saved for a source (or, when [sourceId] is null, the
     * source-free ones), flattened to their prefixes and suffixes.
     */
    suspend fun currentStripNames(sourceId: String? = null): Pair<List<String>, List<String>> {
        // Only rules of exactly this scope are included; with a null argument, per-source rules
        // are not merged in.
        val strips = savedRules()
            .filter { it.row.sourceId == sourceId }
            .mapNotNull { it.rule as? Rule.CleanNames }
            .filter { !(it.prefixes.isEmpty() && it.suffixes.isEmpty()) }
        return strips.flatMap { it.prefixes }.distinct() to strips.flatMap { it.suffixes }.distinct()
    }

    /** Pin a channel to a guide channel: store the override and map the channel now. */
    suspend fun setEpgMapping(id: ChannelId, xmltvId: String) {
        db.viewer().putEpgOverride(EpgOverrideEntity(id.value, xmltvId))
        db.channels().setEpgChannelId(id.value, xmltvId)
        markDirty(sourceOf(id))
    }

    /**
     * Undo a guide pin. Clears the override, and the channel's mapping only if it still
     * points at the pin's target.
     */
    suspend fun clearEpgMapping(id: ChannelId) {
        val override = db.viewer().epgOverrides().firstOrNull { it.channelId == id.value }
        db.viewer().deleteEpgOverride(id.value)
        // The mapping is cleared only if it still equals the override's target, so a mapping that
        // changed since then is kept.
        if (override != null && db.channels().get(id.value)?.epgChannelId == override.epgChannelId) {
            db.channels().setEpgChannelId(id.value, null)
            markDirty(sourceOf(id))
        } else {
            markDirty(sourceOf(id))
        }
    }

    /** The guide's (xmltv id, display name) channel listing for a source. */
    suspend fun guideChannels(sourceId: String): List<Pair<String, String>> =
        db.xmltvChannels().forSource(sourceId).map { it.id to it.name }

    /** The channels whose group memberships match the group name, ignoring case. */
    private suspend fun membersOf(group: String): List<ChannelEntity> {
        val ids = db.channels().allGroups()
            .filter { it.groupName.equals(group, true) }
            .map { it.channelId }
            .toSet()
        return db.channels().all().filter { it.id in ids }
    }

    /**
     * Apply a set of rule changes in one transaction. [shouldRemove] marks stored rules to
     * delete, [added] appends new ones at the next free positions.
     */
    private suspend fun edit(
        shouldRemove: (Saved) -> Boolean = { false },
        added: List<NewRule> = emptyList(),
    ) {
        db.withTransaction {
            // Re-read inside the transaction so a concurrent edit cannot be lost.
            val removedIds = savedRules().filter(shouldRemove).map { it.row.id }
            removedIds.forEach { db.viewer().deleteRule(it) }
            var nextPosition = db.viewer().nextRulePosition()
            added.forEach { entry ->
                db.viewer().addRule(
                    RuleEntity(
                        sourceId = entry.sourceId,
                        position = nextPosition++,
                        json = RuleCodec.encode(entry.rule),
                    ),
                )
            }
        }
    }

    private class Saved(
        val row: RuleEntity,
        val rule: Rule,
    )
}
