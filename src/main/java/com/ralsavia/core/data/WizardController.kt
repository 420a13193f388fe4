/*
 * Builds a channel-to-guide wizard session from the stored visible channels, their groups, guide
 * coverage and optional helper suggestions, then holds it in a state flow that the answer, skip,
 * back and undo calls transform. Finishing writes the new rules and EPG overrides, stores a record
 * of exactly what was written under a viewer-state key, and runs one full sync. Undoing the last
 * wizard reads that record back, deletes those rules, restores or removes the overrides, and syncs
 * again. Finish works against the channel list and source scope captured by the most recent start.
 */
package com.ralsavia.core.data

import com.ralsavia.core.ingest.ChangeReport
import com.ralsavia.core.ingest.GuideHelper
import com.ralsavia.core.ingest.GuideHelperConfig
import com.ralsavia.core.ingest.HelperSuggestion
import com.ralsavia.core.ingest.HttpUrlPostFetcher
import com.ralsavia.core.ingest.PostFetcher
import com.ralsavia.core.ingest.RuleCodec
import com.ralsavia.core.ingest.RuleEngine
import com.ralsavia.core.ingest.Wizard
import com.ralsavia.core.ingest.WizardDiff
import com.ralsavia.core.ingest.WizardProposals
import com.ralsavia.core.ingest.WizardSaveCodec
import com.ralsavia.core.ingest.WizardSaved
import com.ralsavia.core.ingest.WizardSession
import com.ralsavia.core.ingest.XmltvChannel
import com.ralsavia.core.model.CatchupCapability
import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * NB. Layer wiring only (data); no judgment logic. The wizard's
 * wire phase delegates to [SyncRunner]; finish persists rules, overrides
 * and the last-saved record.
 */
class WizardController(
    private val db: GuideDatabase,
    private val syncRunner: SyncRunner,
    private val postFetcher: PostFetcher = HttpUrlPostFetcher(),
    private val now: () -> Instant = { Instant.now() },
) {
    // Null until start runs and again after cancel; while it is null, the answer, skip, back and
    // undo calls leave it null.
    private val _session = MutableStateFlow<WizardSession?>(null)
    val session: StateFlow<WizardSession?> = _session.asStateFlow()

    // Snapshot from the last start: finish applies rules to these channels, and the scope selects
    // which stored rules are compared and which sourceId new rules get.
    private var channels: List<Channel> = emptyList()
    private var scopeSourceId: String? = null

    /**
     * If [useHelper], ask the guide helper for per-channel match
     * suggestions. The caller supplies the key via [helperKey].
     */
    suspend fun start(
        sourceId: String?,
        useHelper: Boolean,
        helperKey: String?,
        keepRegions: List<String> = emptyList(),
        contentFilter: Boolean = false,
    ): WizardSession {
        // Channels with any hiddenReason are left out of both the scoped set and the guide channel
        // list.
        val all = db.channels().all()
            .filter { it.hiddenReason == null }
        // A null sourceId keeps every visible channel.
        val entities = sourceId?.let { id -> all.filter { it.sourceId == id } } ?: all
        // Takes the flow's current value once; each channel's group names are ordered by position,
        // so positions 2 and 0 give the position-0 name first.
        val groups = db.channels().observeGroups().first()
            .groupBy { it.channelId }
            .mapValues { (_, gs) -> gs.sortedBy { it.position }.map { it.groupName } }
        // Catchup is set only when catchupDays is above zero; null or 0 yields no capability.
        val channelModels = entities.map { c ->
            Channel(
                id = ChannelId(c.id),
                name = c.name,
                displayNumber = c.number,
                groups = groups[c.id].orEmpty(),
                logoUrl = c.logoUrl,
                epgChannelId = c.epgChannelId,
                catchup = c.catchupDays?.takeIf { it > 0 }?.let { CatchupCapability(it) },
            )
        }
        val coverage = db.airings().observeCoverage().first()
        val withGuide = coverage.map { ChannelId(it.channelId) }.toSet()
        // If a channelId appears twice in coverage, associate keeps the later entry.
        val coveredUntil = coverage.associate {
            ChannelId(it.channelId) to Instant.ofEpochSecond(it.coveredUntilEpochSec)
        }
        // Guide channels come from every visible channel, not only the scoped source.
        val xmltvChannels = all
            .filter { !it.epgChannelId.isNullOrBlank() }
            .groupBy { it.epgChannelId!! }
            .map { (id, data) -> XmltvChannel(id, data.map { it.name }.distinct()) }
        // Helper failures come back as an empty map, so the wizard still builds without
        // suggestions.
        val helper = if (useHelper) helperSuggestions(channelModels, xmltvChannels, helperKey) else emptyMap()
        val built = WizardProposals.build(
            channels = channelModels,
            keepRegions = keepRegions,
            guide = xmltvChannels,
            withGuide = withGuide,
            coverageEnd = coveredUntil,
            now = now(),
            contentFilter = contentFilter,
            helperSuggestions = helper,
        )
        // Scope and channels are assigned only after the build returns, so a failing build leaves
        // the previous snapshot in place.
        scopeSourceId = sourceId
        channels = channelModels
        _session.value = built
        return built
    }

    // Each call hands the current session to its own transition inside update.
    fun answer(rowId: String, accepted: Boolean) = _session.update { it?.answer(rowId, accepted) }
    fun skip() = _session.update { it?.skip() }
    fun back() = _session.update { it?.back() }
    fun undo() = _session.update { it?.undo() }
    fun cancel() { _session.value = null }

    /**
     * Commit the accepted rules (uniqueness-checked against what's
     * stored), the accepted overrides, then wire (one sync).
     */
    suspend fun finish(): WizardFinishResult {
        // Without a session nothing is written or synced, and the result has zero counts and an
        // empty report.
        val s = _session.value ?: return WizardFinishResult(0, 0, ChangeReport(emptyMap()), null)
        val accepted = s.acceptedRules()
        val existing = db.viewer().rules(scopeSourceId ?: "")
        val storedRules = existing.mapNotNull { RuleCodec.decode(it.json) }
        // Only accepted rules whose JSON is not already stored become writes; duplicates of stored
        // rules are dropped here.
        val toAdd = WizardDiff.newRules(accepted.map { it.rule }, existing.map { it.json })
        val overrides = s.acceptedOverrides()
        val currentOverrides = db.viewer().epgOverrides().associate { it.channelId to it.epgChannelId }
        val toOverride = WizardDiff.overrideChanges(overrides, currentOverrides)

        // The report compares stored rules alone against stored plus accepted rules on the
        // snapshot, and it is built before the early return so that return still carries it.
        val before = RuleEngine.apply(channels, storedRules)
        val after = RuleEngine.apply(channels, storedRules + accepted.map { it.rule })
        val report = ChangeReport.build(before, after, accepted)

        // Nothing new means no database writes, no saved record and no sync.
        if (toAdd.isEmpty() && toOverride.isEmpty()) {
            return WizardFinishResult(0, 0, report, null)
        }
        // New positions continue after the highest stored one: stored positions 0, 1 and 4 give 5,
        // 6 and so on; with no stored rules they start at 0.
        var position = (existing.maxOfOrNull { it.position } ?: -1) + 1
        // The ids returned by addRule are kept so that undo can delete exactly these rows.
        val newRuleIds = toAdd.map { json ->
            db.viewer().addRule(RuleEntity(sourceId = scopeSourceId, position = position++, json = json))
        }
        toOverride.forEach { db.viewer().putEpgOverride(EpgOverrideEntity(it.channelId, it.epgChannelId)) }

        // Overwrites the previous record, so only the latest finished wizard can be undone.
        val saved = WizardSaved(newRuleIds, toOverride)
        db.viewer().put(ViewerStateEntity(SAVED_KEY, WizardSaveCodec.encode(saved)))

        val result = syncRunner.syncAll()
        return WizardFinishResult(newRuleIds.size, toOverride.size, report, result)
    }

    suspend fun canUndoLastWizard(): Boolean =
        WizardSaveCodec.decode(db.viewer().get(SAVED_KEY))?.let { !it.isEmpty } ?: false

    /** "Undo last wizard": exactly the last finished wizard's additions. */
    suspend fun undoLastWizard(): WizardUndoResult {
        // A null decode result means there is nothing to undo and no sync runs.
        val saved = WizardSaveCodec.decode(db.viewer().get(SAVED_KEY))
            ?: return WizardUndoResult(0, 0, null)
        if (saved.isEmpty) return WizardUndoResult(0, 0, null)
        // Rules are removed by the ids recorded at finish.
        saved.ruleIds.forEach { db.viewer().deleteRule(it) }
        // Per override: restore the prior value, or remove it if the
        // wizard itself created it.
        val current = db.viewer().epgOverrides().associate { it.channelId to it.epgChannelId }
        // Compares the recorded override changes with the current overrides to split them into
        // values to restore and channel ids to delete.
        val undo = WizardDiff.undoOverrides(saved.overrides, current)
        undo.restore.forEach { (channelId, prior) ->
            db.viewer().putEpgOverride(EpgOverrideEntity(channelId, prior))
        }
        deleteOverrides(undo.delete)
        // Overwrites the record so these ids are not undone a second time.
        db.viewer().put(ViewerStateEntity(SAVED_KEY, ""))
        val result = syncRunner.syncAll()
        // The override count is the restored ones plus the deleted ones.
        return WizardUndoResult(saved.ruleIds.size, undo.restore.size + undo.delete.size, result)
    }

    // Runs one parameter-bound DELETE per channel id on the writable database, off the caller's
    // thread.
    private suspend fun deleteOverrides(ids: List<String>) {
        if (ids.isEmpty()) return
        withContext(Dispatchers.IO) {
            val writableDb = db.openHelper.writableDatabase
            ids.forEach { writableDb.execSQL("DELETE FROM epg_overrides WHERE channelId = ?", arrayOf<Any?>(it)) }
        }
    }

    private suspend fun helperSuggestions(
        channels: List<Channel>,
        xmltv: List<XmltvChannel>,
        key: String?,
    ): Map<ChannelId, List<HelperSuggestion>> {
        // Any failure yields no suggestions, but cancellation is rethrown so the coroutine still
        // cancels.
        return try {
            val registry = db.viewer().get(REGISTRY_KEY)
            // Without a stored registry, a blank or whitespace-only key becomes null; with one,
            // the key is passed as given.
            val config = if (registry.isNullOrBlank()) {
                GuideHelperConfig(apiKey = key?.trim()?.takeIf { it.isNotEmpty() })
            } else {
                GuideHelperConfig.fromRegistry(registry, apiKey = key)
            }
            val helper = GuideHelper(config, postFetcher)
            // Builds the matching review from the scoped channels and the full guide channel list,
            // which the helper then answers.
            val review = Wizard.matching(channels, xmltv)
            // The helper fetches over HTTP, so run it on the IO dispatcher.
            withContext(Dispatchers.IO) { helper.matchSuggestions(review) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private companion object {
        /**
         * The viewer-state key shared by finish, canUndoLastWizard and undoLastWizard.
         */
        const val SAVED_KEY = "wizard_last_saved"
        const val REGISTRY_KEY = "source_registry"
        const val MAX_HELPER_CHANNELS = 20
    }
}
