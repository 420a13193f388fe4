/*
 * Draws a TV wizard screen that shows either one step's proposals or a final summary, depending on
 * the WizardUiState it receives. EpgWizardScreen picks StepContent or SummaryContent; StepContent
 * draws a ProposalRow for each row and SummaryContent draws a SummaryStep for each entry of the
 * report's byStep map. Every user action leaves through a callback, and these composables keep no
 * wizard state of their own beyond the FocusRequesters they remember. Each focus request runs in a
 * LaunchedEffect after composition, so the requester is attached to its button before requestFocus
 * is called.
 */
package com.ralsavia.feature.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.Decision
import com.ralsavia.core.ingest.StepChanges
import com.ralsavia.core.ingest.WizardStep

/**
 * Renders the wizard: proposal rows with accept/reject controls, a progress
 * line, and a summary with undo.
 */
@Composable
fun EpgWizardScreen(
    state: WizardUiState,
    onAnswer: (proposalId: String, accept: Boolean) -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.l),
    ) {
        // Each state kind replaces the whole body, and each branch gets only the callbacks it
        // uses: the summary never receives onAnswer or onSkip, and a step never receives onFinish.
        when (state) {
            is WizardUiState.Step -> StepContent(state, onAnswer, onSkip, onBack, onUndo)
            is WizardUiState.Summary -> SummaryContent(state, onBack, onUndo, onFinish)
        }
    }
}

/**
 * Declared on ColumnScope so the proposal list can use weight(1f) and fill the height left between
 * the header and the button row.
 */
@Composable
private fun ColumnScope.StepContent(
    state: WizardUiState.Step,
    onAnswer: (String, Boolean) -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onUndo: () -> Unit,
) {
    // Attached to the first actionable row's Accept button, or to Skip when
    // no row is actionable.
    val initialFocus = remember { FocusRequester() }
    Column(verticalArrangement = Arrangement.spacedBy(LotSpace.xs)) {
        Text(state.progress, style = LotType.label, color = LotSurface.textSecondary)
        Text(state.title, style = LotType.title, color = LotSurface.textPrimary)
        // Keep the intro to two lines.
        Text(state.intro, maxLines = 2, style = LotType.body, color = LotSurface.textSecondary)
    }

    // The message is drawn above the LazyColumn rather than in its place, so the empty list still
    // takes the weighted space and keeps the buttons at the bottom.
    if (state.rows.isEmpty()) {
        Text(
            "Nothing to change in this step.",
            style = LotType.headline,
            color = LotSurface.textPrimary,
        )
    }

    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth().focusRestorer(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        contentPadding = PaddingValues(vertical = LotSpace.xs),
    ) {
        // Rows are keyed by id, so each id must be unique within a step. Only the first actionable
        // row gets initialFocus: with rows A (not actionable), B and C (both actionable), B's
        // Accept button holds it.
        items(state.rows, key = { it.id }) { row ->
            ProposalRow(
                row,
                onAnswer,
                focus = if (row.id == state.rows.firstOrNull { it.actionable }?.id) initialFocus else null,
            )
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
        // The label follows the unanswered count: pending 3 gives "Skip step (3 unanswered)", and
        // pending 0 gives "Next", which is then also drawn as the primary button.
        val skipLabel = if (state.pending > 0) {
            "Skip step (${state.pending} unanswered)"
        } else {
            "Next"
        }
        // Skip takes the requester only when no row is actionable, so exactly one node holds
        // initialFocus under the same rule the rows use.
        LotButton(
            text = skipLabel,
            onClick = onSkip,
            modifier = if (state.rows.none { it.actionable }) Modifier.focusRequester(initialFocus) else Modifier,
            primary = state.pending == 0,
        )
        if (state.canGoBack) LotButton(text = "Back", onClick = onBack)
        if (state.canUndo) LotButton(text = "Undo", onClick = onUndo)
    }

    // Keyed on the step number only, so focus is requested once per step.
    LaunchedEffect(state.number) {
        // runCatching absorbs the failure requestFocus raises when the requester is attached to no
        // composed node, such as when the target row has not been laid out by the lazy list.
        runCatching { initialFocus.requestFocus() }
    }
}

/**
 * Draws one proposal card: a header with an optional "Suggested" pill, a title that takes the
 * remaining width, and the decision label, followed by the optional detail and evidence lines.
 * Accept and Reject buttons appear only when the row is actionable. Rows that are not actionable
 * still show their decision, but they offer no way to change it.
 */
@Composable
internal fun ProposalRow(
    row: WizardRowUi,
    onAnswer: (String, Boolean) -> Unit,
    focus: FocusRequester?,
) {
    val colors = LocalGuideColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LotSurface.surface, LotShape.card)
            .padding(horizontal = LotSpace.xl, vertical = LotSpace.l),
        verticalArrangement = Arrangement.spacedBy(LotSpace.s),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
        ) {
            if (row.suggested) {
                // The pill uses the guide's catchUp colour for its text and the same colour at 18%
                // alpha for its background.
                Text(
                    text = "Suggested",
                    style = LotType.caption,
                    color = colors.catchUp,
                    modifier = Modifier
                        .background(colors.catchUp.copy(alpha = 0.18f), LotShape.pill)
                        .padding(horizontal = LotSpace.m, vertical = 2.dp),
                )
            }
            Text(
                row.title,
                style = LotType.headline,
                color = LotSurface.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // Answered rows state their decision as text, not by colour alone.
            when (row.decision) {
                Decision.Accepted ->
                    Text("Accepted", style = LotType.label, color = LotSurface.textPrimary)
                Decision.Rejected ->
                    Text("Rejected", style = LotType.label, color = LotSurface.textSecondary)
                Decision.Pending -> Unit
            }
        }
        // A detail made only of whitespace counts as blank and is hidden.
        if (row.detail.isNotBlank()) {
            Text(row.detail, style = LotType.body, color = LotSurface.textSecondary)
        }
        if (row.evidenceText != null) {
            // With no label the line falls back to the word Evidence; for example, evidenceText
            // "x" with a null label shows "Evidence: x".
            val label = row.evidenceLabel ?: "Evidence"
            Text(
                "$label: ${row.evidenceText}",
                style = LotType.body,
                color = LotSurface.textSecondary,
            )
        }
        if (row.actionable) {
            Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
                // Accept is primary only while the row is pending. Once answered, both buttons
                // look the same and stay pressable, so another press sends a new answer through
                // onAnswer.
                LotButton(
                    text = "Accept",
                    onClick = { onAnswer(row.id, true) },
                    modifier = if (focus != null) Modifier.focusRequester(focus) else Modifier,
                    primary = row.decision == Decision.Pending,
                )
                LotButton(
                    text = "Reject",
                    onClick = { onAnswer(row.id, false) },
                )
            }
        }
    }
}

/**
 * Shows the accepted proposal count and the report's channel change total as two separate numbers,
 * followed by one card per step and the final actions.
 */
@Composable
private fun ColumnScope.SummaryContent(
    state: WizardUiState.Summary,
    onBack: () -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit,
) {
    val applyFocus = remember { FocusRequester() }
    Column(verticalArrangement = Arrangement.spacedBy(LotSpace.xs)) {
        Text("Summary", style = LotType.title, color = LotSurface.textPrimary)
        Text(
            "${state.accepted} change(s) accepted, ${state.report.total} channel change(s). " +
                "Originals are kept and every change can be undone.",
            style = LotType.body,
            color = LotSurface.textSecondary,
        )
    }

    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.m),
    ) {
        // A null step key becomes "other" for the lazy-list key, while a non-null key uses the
        // step's name.
        items(state.report.byStep.entries.toList(), key = { it.key?.name ?: "other" }) { entry ->
            SummaryStep(entry.key, entry.value)
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m)) {
        LotButton(
            text = "Apply changes",
            onClick = onFinish,
            modifier = Modifier.focusRequester(applyFocus),
            primary = true,
        )
        LotButton(text = "Back", onClick = onBack)
        if (state.canUndo) LotButton(text = "Undo", onClick = onUndo)
    }
    // Focus "Apply changes" when the summary opens.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the request runs each time the summary enters composition, including
        // after going back to a step and returning.
        runCatching { applyFocus.requestFocus() }
    }
}

/**
 * Heads the card with the step title from WizardUiState.stepTitle, or "Other rules" when the step
 * is null, followed by the step's change count.
 */
@Composable
internal fun SummaryStep(
    step: WizardStep?,
    changes: StepChanges,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LotSurface.surface, LotShape.card)
            .padding(horizontal = LotSpace.xl, vertical = LotSpace.l),
        verticalArrangement = Arrangement.spacedBy(LotSpace.xs),
    ) {
        Text(
            "${step?.let { WizardUiState.stepTitle(it) } ?: "Other rules"}: ${changes.count}",
            style = LotType.headline,
            color = LotSurface.textPrimary,
        )
        // Show at most five entries per step.
        changes.entries.take(5).forEach { entry ->
            Text(entry.explanation, style = LotType.body, color = LotSurface.textSecondary)
        }
        // The remainder is computed from count, not from entries.size. For example, count 8 shows
        // five explanations and then "and 3 more".
        if (changes.count > 5) {
            Text(
                "and ${changes.count - 5} more",
                style = LotType.body,
                color = LotSurface.textSecondary,
            )
        }
    }
}
