package com.ralsavia.core.data

import com.ralsavia.core.ingest.RuleCodec
import com.ralsavia.core.ingest.RulesImport
import com.ralsavia.core.ingest.WizardDiff
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports the EPG tool's rules file into the viewer's rule store via
 *  [WizardDiff]. */
class RulesRepository(private val db: GuideDatabase) {

    /**
     * Adds the rules in [json] that [WizardDiff] reports as new to the
     * store for [sourceId] and returns how many were added. Throws
     * [IllegalArgumentException] for a file without rules or for an
     * unknown source.
     */
    suspend fun importRules(json: String, sourceId: String?): Int = withContext(Dispatchers.IO) {
        val rules = RulesImport.parse(json)
        require(rules.isNotEmpty()) { "This isn't a rules file from the EPG tool." }
        if (sourceId != null) {
            // Validation runs before any write, so a bad file or unknown source adds nothing.
            requireNotNull(db.sources().get(sourceId)) { "Unknown source" }
        }
        val viewer = db.viewer()
        val existing = viewer.rules(sourceId ?: "")
        val fresh = WizardDiff.newRules(rules, existing.map { it.json })
        // Appends after the highest existing position; an empty store starts at 0, and positions
        // 0..4 start at 5.
        var position = (existing.maxOfOrNull { it.position } ?: -1) + 1
        fresh.forEach { persisted ->
            // New rules are appended after the existing ones, in import order.
            check(RuleCodec.decode(persisted) != null)
            viewer.addRule(RuleEntity(sourceId = sourceId, position = position++, json = persisted))
        }
        fresh.size
    }
}
