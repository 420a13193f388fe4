package com.ralsavia.core.ingest

import com.ralsavia.core.model.ChannelId

/** The accept → persist diff for the mapping wizard. */
object WizardDiff {
    /** Only rules not already present, by encoded identity. */
    fun newRules(
        accepted: List<Rule>,
        existingJson: Collection<String>,
    ): List<String> {
        val seen = existingJson.toMutableSet()
        // seen::add returns false for duplicates, dropping rules already stored or repeated in
        // accepted; first occurrence wins.
        return accepted.map(RuleCodec::encode).filter(seen::add)
    }

    /** Accepted overrides that actually change a channel's current mapping. */
    fun overrideChanges(
        accepted: Map<ChannelId, String>,
        existing: Map<String, String>,
    ): List<SavedOverride> =
        accepted.mapNotNull { (id, epg) ->
            val key = id.value
            val prev = existing[key]
            // Unchanged mappings yield nothing; prev is kept so undo can restore it, null meaning
            // none existed.
            if (prev == epg) null else SavedOverride(key, epg, prev)
        }

    /**
     * What to restore or delete to undo [saved], given the [current] mapping. Entries
     * that no longer match the saved value are left untouched.
     */
    fun undoOverrides(
        saved: List<SavedOverride>,
        current: Map<String, String>,
    ): OverrideUndo {
        val restore = mutableMapOf<String, String>()
        val delete = mutableListOf<String>()
        for (entry in saved) {
            // Entries edited since saving are skipped, so undo never overwrites a later change.
            if (current[entry.channelId] != entry.epgChannelId) continue
            val prev = entry.previous
            if (prev == null) delete.add(entry.channelId) else restore[entry.channelId] = prev
        }
        return OverrideUndo(restore, delete)
    }
}
