/*
 * Turns a WizardSession into one immutable screen state: a Summary once the session is finished,
 * otherwise a Step with the current step's proposal rows and navigation flags. The from function
 * reads the session's step, decisions and pending count at call time, so the state must be rebuilt
 * after each session change. Labels, titles and intros are fixed English strings chosen by when
 * expressions.
 */
package com.ralsavia.feature.wizard

import com.ralsavia.core.ingest.ChangeReport
import com.ralsavia.core.ingest.EvidenceKind
import com.ralsavia.core.ingest.WizardSession
import com.ralsavia.core.ingest.WizardStep

/** The wizard screen's whole UI surface as one immutable value. */
sealed interface WizardUiState {

    data class Step(
        val number: Int,
        val total: Int,
        val title: String,
        val intro: String,
        val rows: List<WizardRowUi>,
        val pending: Int,
        val canGoBack: Boolean,
        val canUndo: Boolean,
    ) : WizardUiState {
        /**
         * Computed on every read from the one-based number and the total, so number 2 of total 6
         * gives "Step 2 of 6".
         */
        val progress: String get() = "Step $number of $total"
    }

    data class Summary(
        val report: ChangeReport,
        val accepted: Int,
        val canUndo: Boolean,
    ) : WizardUiState

    companion object {

        /** Freeze a session (+ its report, once finished) into UI state. */
        fun from(session: WizardSession, report: ChangeReport?): WizardUiState {
            // The finished check comes first, so a finished session never builds step rows; a null
            // report becomes an empty ChangeReport.
            if (session.finished) {
                return Summary(
                    report = report ?: ChangeReport(emptyMap()),
                    accepted = session.acceptedProposals().size,
                    canUndo = session.canUndo,
                )
            }
            // Only the current step's proposals become rows; a row is marked suggested only when
            // its evidence is Suggested, and it has no evidence label when its evidence is null.
            val rows = session.proposalsFor(session.step).map { p ->
                WizardRowUi(
                    id = p.id,
                    title = p.title,
                    detail = p.detail,
                    evidenceLabel = p.evidence?.let(::evidenceLabel),
                    evidenceText = p.evidenceText,
                    suggested = p.evidence == EvidenceKind.Suggested,
                    decision = session.decisionOf(p),
                    actionable = p.actionable,
                )
            }
            return Step(
                number = session.stepIndex + 1,
                total = session.stepCount,
                title = stepTitle(session.step),
                intro = stepIntro(session.step),
                rows = rows,
                pending = session.pendingInStep(),
                canGoBack = session.canGoBack,
                canUndo = session.canUndo,
            )
        }

        /**
         * This when has no else branch, so a new EvidenceKind value fails to compile until it gets
         * a label; the same holds for the step titles and intros below.
         */
        fun evidenceLabel(k: EvidenceKind): String = when (k) {
            EvidenceKind.SharedId -> "Shared id"
            EvidenceKind.NormalisedName -> "Same name"
            EvidenceKind.SimilarName -> "Similar name"
            EvidenceKind.Suggested -> "Suggested"
        }

        fun stepTitle(s: WizardStep): String = when (s) {
            WizardStep.LINEUP -> "Your lineup"
            WizardStep.GROUPS -> "Groups"
            WizardStep.NAMES -> "Names and logos"
            WizardStep.MATCHING -> "Guide matching"
            WizardStep.GAPS -> "Guide gaps"
            WizardStep.CONTENT_FILTER -> "Content filter"
        }

        fun stepIntro(s: WizardStep): String = when (s) {
            WizardStep.LINEUP -> "Choose which regions to keep. " +
                "Hidden channels stay in your provider lineup."
            WizardStep.GROUPS -> "Channels can appear in more than one group."
            WizardStep.NAMES -> "Tidy names and hide duplicates. Originals are kept."
            WizardStep.MATCHING -> "Pick the guide channel for each unmatched " +
                "channel. Nothing is chosen for you."
            WizardStep.GAPS -> "Channels with missing or old listings. For information only."
            WizardStep.CONTENT_FILTER -> "Optional. Hide explicit channels."
        }
    }
}
